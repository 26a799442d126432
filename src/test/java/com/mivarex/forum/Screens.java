package com.mivarex.forum;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivarex.forum.data.UserInfo;
import com.mivarex.forum.data.source.remote.ForumRemoteDataSource;
import forumstub.LoginCodes;
import forumstub.TestServer;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Test helpers for the app's screens under Robolectric, with the stub server answering on real threads. */
public final class Screens {
    private Screens() {
    }

    /** A user who granted the permissions the app asks for at its first start. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.GET_ACCOUNTS);
    }

    /**
     * Signs the stub server's user in as the app does after the account SDK's answer (Util.getuseBSAccount): a
     * one-time code of the login page, redeemed by bs_login, the user saved.
     */
    public static UserInfo signIn(int uid) {
        TestServer.get();
        UserInfo user = App.Companion.getForumRepository().getloginViaMivaRex(LoginCodes.issue(uid)).blockingFirst();
        ForumRemoteDataSource.getInstance(RuntimeEnvironment.getApplication())
                .saveAccountUserInfo(RuntimeEnvironment.getApplication(), user);
        return user;
    }

    /** Runs the main looper in real time (20 ms steps) until the condition holds, up to 10 s. */
    public static boolean waitUntil(Supplier<Boolean> condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.get()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Waits until a text shown below the view (looked up anew each time) contains the text. */
    public static boolean waitForText(Supplier<View> root, String text) throws InterruptedException {
        return waitUntil(() -> texts(root.get()).stream().anyMatch(shown -> shown.contains(text)));
    }

    /** The texts of the shown TextViews below the view, in view-tree order. */
    public static List<String> texts(View view) {
        return texts(view, new ArrayList<>());
    }

    private static List<String> texts(View view, List<String> into) {
        if (view == null || !view.isShown()) return into;
        if (view instanceof TextView) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    /** The data of the stub server's answer to a GET of the path and query, e.g. a user's user_detail. */
    public static JsonObject serverData(String pathAndQuery) throws IOException {
        try (InputStreamReader in = new InputStreamReader(new URL(TestServer.get().url() + pathAndQuery).openStream(),
                StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("data");
        }
    }

    /** The text of the latest toast: the system's, or the message in the view of utilcode's ToastUtils. */
    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        View message = toast == null || toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
        return message instanceof TextView ? ((TextView) message).getText().toString() : ShadowToast.getTextOfLatestToast();
    }
}
