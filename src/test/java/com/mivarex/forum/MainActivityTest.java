/*
 * Drives MainActivity under Robolectric against the stub server. The first test reads the home
 * feed straight from the server to learn the subject the first tab must show. It then taps each
 * bottom item in turn, checking the pager page, a text on that page, and the analytics packet sent
 * for the home item. Other tests cover the camera permission dialog when nothing is granted, the
 * relative-time string, and a MedalsDialog across a recreate. Checks poll through
 * Screens.waitUntil, which runs the main looper in real time while the server answers on other
 * threads.
 */
package com.mivarex.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import androidx.viewpager.widget.ViewPager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import forumstub.AnalyticsApi;
import forumstub.TestServer;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.stream.StreamSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The program from its launcher: the home feed from the server, then each of the four tabs. */
@RunWith(AppTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheServersHomeFeedAndOpensEachTab() throws Exception {
        String server = TestServer.get().url();
        Screens.grantPermissions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        JsonObject feed;
        try (InputStreamReader in = new InputStreamReader(new URL(server
                + "/api/mobile/index.php?version=4&module=appinformation4&page=1&pagesize=20").openStream(),
                StandardCharsets.UTF_8)) {
            feed = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("data");
        }
        // The first subject of page 1 is the one the home tab must show.
        String firstSubject = feed.getAsJsonArray("infomation_list").get(0).getAsJsonObject().get("subject").getAsString();
        ViewPager pager = activity.findViewById(R.id.mainViewpager);
        assertTrue("home feed shows " + firstSubject, Screens.waitForText(() -> page(activity), firstSubject));

        // From the home page, the items go to pages 1, 2, 3, then (3 + 1) % 4 = 0 for home, which
        // the assert below computes.
        int[] items = {R.id.vg_bbs, R.id.vg_msg, R.id.vg_profile, R.id.vg_home};
        // Each text is expected on the page of the item at the same index; home shows the feed's
        // first subject again.
        String[] shown = {"综合交流", "评论", "我的勋章", firstSubject};
        for (int tab = 0; tab < items.length; tab++) {
            activity.findViewById(items[tab]).performClick();
            // Gives the page change 400 ms of looper time before checking the pager.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertEquals((tab + 1) % 4, pager.getCurrentItem());
            assertTrue("tab " + pager.getCurrentItem() + " shows " + shown[tab],
                    Screens.waitForText(() -> page(activity), shown[tab]));
        }
        // The home item, tapped last, reports its own page to the analytics host.
        assertTrue("home click event", Screens.waitUntil(() -> AnalyticsApi.packets().stream()
                .flatMap(packet -> StreamSupport.stream(packet.getAsJsonArray("events").spliterator(), false))
                .map(event -> event.getAsJsonObject().get("content"))
                .anyMatch(content -> content != null && new String(Base64.getDecoder().decode(content.getAsString()),
                        StandardCharsets.UTF_8).equals("{\"icon_url\":\"forum/homefragment\"}"))));
    }

    @Test
    public void firstStartExplainsTheCameraPermission() throws Exception {
        // No permissions are granted here, so the first start must show the camera rationale in
        // the latest dialog.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("isShowAdd", false)).setup().get();
        assertTrue(Screens.waitForText(() -> ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(R.string.permission_camera_message)));
    }

    @Test
    public void aPostOfNinetyMinutesAgoShowsTwoHours() {
        // 90 * 60 = 5400 seconds before now, in epoch seconds, must read as two hours ago.
        assertEquals("2小时前", Util.Companion.getTimeString(System.currentTimeMillis() / 1000 - 90 * 60));
    }

    @Test
    public void aMedalDialogRecreatedWithoutItsMedalCloses() throws Exception {
        Screens.grantPermissions();
        int uid = 4; // no other case likes this user's posts: a first like lights a medal
        // Takes the first thread by that user among 100 feed items; get() throws if there is none.
        JsonObject thread = StreamSupport.stream(Screens.api("appinformation4&page=1&pagesize=100")
                .getAsJsonArray("infomation_list").spliterator(), false).map(JsonElement::getAsJsonObject)
                .filter(t -> t.get("authorid").getAsInt() == uid).findFirst().get();
        // User 1 likes the thread, then the author signs in, so the author's app sees the new
        // medal on start.
        Screens.signIn(1);
        // blockingFirst waits until the like has been answered before switching users.
        App.Companion.getForumRepository().likePost(thread.get("tid").getAsLong(), thread.get("pid").getAsLong()).blockingFirst();
        Screens.signIn(uid);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("isShowAdd", false)).setup();
        // The dialog must be both added under its tag and showing before the rotation.
        assertTrue(Screens.waitUntil(() -> controller.get().getSupportFragmentManager().findFragmentByTag("MedalsDialog") != null
                && ShadowDialog.getLatestDialog().isShowing()));

        controller.recreate(); // a rotation
        // Idling lets the recreated activity restore its fragments before they are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no medal dialog without its medal", controller.get().getSupportFragmentManager().getFragments().stream()
                .noneMatch(fragment -> fragment instanceof MedalsDialog && ((MedalsDialog) fragment).getMedal() == null));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The page of the tab shown now. */
    private static View page(MainActivity activity) {
        // Looked up on each call, since the current page changes with every tap; the fragment's
        // view may still be null, which Screens.texts treats as no text.
        ViewPager pager = activity.findViewById(R.id.mainViewpager);
        return activity.adapter.getItem(pager.getCurrentItem()).getView();
    }
}
