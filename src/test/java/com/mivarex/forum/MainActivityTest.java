package com.mivarex.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import forumstub.TestServer;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The program from its launcher: the home feed from the server, then each of the four tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheServersHomeFeedAndOpensEachTab() throws Exception {
        String server = TestServer.get().url();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.GET_ACCOUNTS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        JsonObject feed;
        try (InputStreamReader in = new InputStreamReader(new URL(server
                + "/api/mobile/index.php?version=4&module=appinformation4&page=1&pagesize=20").openStream(),
                StandardCharsets.UTF_8)) {
            feed = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("data");
        }
        String firstSubject = feed.getAsJsonArray("infomation_list").get(0).getAsJsonObject().get("subject").getAsString();
        ViewPager pager = activity.findViewById(R.id.mainViewpager);
        assertTrue("home feed shows " + firstSubject, waitFor(activity, firstSubject));

        int[] items = {R.id.vg_bbs, R.id.vg_msg, R.id.vg_profile, R.id.vg_home};
        String[] shown = {"综合交流", "评论", "我的勋章", firstSubject};
        for (int tab = 0; tab < items.length; tab++) {
            activity.findViewById(items[tab]).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertEquals((tab + 1) % 4, pager.getCurrentItem());
            assertTrue("tab " + pager.getCurrentItem() + " shows " + shown[tab], waitFor(activity, shown[tab]));
        }
    }

    /** Runs the main looper in real time until a text shown by the current tab's page contains the text, up to 10 s. */
    private static boolean waitFor(MainActivity activity, String text) throws InterruptedException {
        ViewPager pager = activity.findViewById(R.id.mainViewpager);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            View page = activity.adapter.getItem(pager.getCurrentItem()).getView();
            for (String shown : texts(page, new ArrayList<>())) {
                if (shown.contains(text)) return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private static List<String> texts(View view, List<String> into) {
        if (view == null || !view.isShown()) return into;
        if (view instanceof TextView) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }
}
