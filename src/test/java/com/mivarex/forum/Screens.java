package com.mivarex.forum;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.mivarex.forum.data.UserInfo;
import com.mivarex.forum.data.source.remote.ForumRemoteDataSource;
import forumstub.LoginCodes;
import forumstub.TestServer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import org.robolectric.RuntimeEnvironment;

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

    /** The data of the stub server's answer to a GET of the path, asked with the token (or none). */
    public static com.google.gson.JsonObject serverData(String path, String token) throws java.io.IOException {
        java.net.URLConnection connection = new java.net.URL(TestServer.get().url() + path).openConnection();
        if (token != null) connection.setRequestProperty("token", token);
        try (java.io.Reader in = new java.io.InputStreamReader(connection.getInputStream(), java.nio.charset.StandardCharsets.UTF_8)) {
            return com.google.gson.JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("data");
        }
    }

    /** Taps the row of a list (RecyclerView or AdapterView) below the view that shows the text; false if none does. */
    public static boolean tapRow(View root, String text) {
        for (View view = shownText(root, text); view != null && view != root; view = (View) view.getParent()) {
            if (view.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                return list.performItemClick(view, position, list.getItemIdAtPosition(position));
            }
            if (view.getParent() instanceof androidx.recyclerview.widget.RecyclerView) return view.performClick();
        }
        return false;
    }

    private static View shownText(View view, String text) {
        if (view == null || !view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shownText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
