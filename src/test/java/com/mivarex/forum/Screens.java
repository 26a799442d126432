package com.mivarex.forum;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivarex.forum.data.UserInfo;
import com.mivarex.forum.data.source.remote.ForumRemoteDataSource;
import forumstub.LoginCodes;
import forumstub.TestServer;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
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

    /** The data of the stub server's forum API for a module and its parameters, e.g. "forumindex", asked anonymously. */
    public static JsonObject api(String query) throws IOException {
        return serverData("/api/mobile/index.php?version=4&module=" + query, null);
    }

    /** The data of the stub server's answer to a GET of the path, asked with the token (or none). */
    public static JsonObject serverData(String path, String token) throws IOException {
        URLConnection connection = new URL(TestServer.get().url() + path).openConnection();
        if (token != null) connection.setRequestProperty("token", token);
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("data");
        }
    }

    /**
     * Taps the shown text below the view (looked up anew each time) as a user does: on its nearest clickable view,
     * scrolling the lists below the view until the text shows, up to 10 s.
     */
    public static void tap(Supplier<View> root, String text) throws InterruptedException {
        View[] found = new View[1];
        boolean shows = waitUntil(() -> {
            found[0] = shown(root.get(), text);
            if (found[0] == null) scrollDown(root.get());
            return found[0] != null;
        });
        if (!shows) throw new AssertionError("nothing shows " + text);
        View view = found[0];
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    /** The first shown TextView below the view whose text contains the text, or null. */
    public static TextView shown(View view, String text) {
        if (view == null || !view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = shown(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Scrolls the first list below the view that can go further down by half its height; false if none can. */
    private static boolean scrollDown(View view) {
        if (view == null || !view.isShown()) return false;
        if (view instanceof RecyclerView && view.canScrollVertically(1)) {
            view.scrollBy(0, view.getHeight() / 2);
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (scrollDown(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    /** Taps the row of a list (RecyclerView or AdapterView) below the view that shows the text; false if none does. */
    public static boolean tapRow(View root, String text) {
        for (View view = shown(root, text); view != null && view != root; view = (View) view.getParent()) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                return list.performItemClick(view, position, list.getItemIdAtPosition(position));
            }
            if (view.getParent() instanceof RecyclerView) return view.performClick();
        }
        return false;
    }

    /** The text of the latest toast: the system's, or the message in the view of utilcode's ToastUtils. */
    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        View message = toast == null || toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
        return message instanceof TextView ? ((TextView) message).getText().toString() : ShadowToast.getTextOfLatestToast();
    }
}
