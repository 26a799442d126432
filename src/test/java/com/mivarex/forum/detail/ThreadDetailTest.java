/*
 * Picks a poll thread from the home feed through the stub server's API. It signs in as uid 3 and
 * drives the detail screen: a like, a favourite from the toolbar menu, and a vote on the first
 * poll option. After each action it waits for the screen to change. It then asks the server,
 * through holds, whether that user's list now contains the thread. A second test opens the detail
 * screen from a deep link whose topic id is not a number, and expects the deleted-thread message.
 */
package com.mivarex.forum.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivarex.forum.AppTestRunner;
import com.mivarex.forum.MainActivity;
import com.mivarex.forum.R;
import com.mivarex.forum.Screens;
import forumstub.TestServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** A poll thread from the home feed: a like, a favourite and a vote of a signed-in user, each held by the server. */
@RunWith(AppTestRunner.class)
public class ThreadDetailTest {

    @Test
    public void likesFavouritesAndVotesOnAThreadFromTheHomeFeed() throws Exception {
        JsonObject poll = null;
        for (JsonElement t : Screens.api("appinformation4&page=1&pagesize=100").getAsJsonArray("infomation_list")) {
            // special 1 selects a poll thread. If the page holds several, the last one wins.
            if (t.getAsJsonObject().get("special").getAsInt() == 1) poll = t.getAsJsonObject();
        }
        long tid = poll.get("tid").getAsLong();
        // The first option's text confirms the poll has rendered, and it is also how the option
        // row is found later.
        String option = Screens.api("viewthread4&tid=" + tid).getAsJsonObject("thread").getAsJsonObject("special_poll")
                .getAsJsonArray("polloptions").get(0).getAsJsonObject().get("polloption").getAsString();
        int uid = 3;
        Screens.grantPermissions();
        Screens.signIn(uid);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.tap(() -> main.adapter.getItem(0).getView(), poll.get("subject").getAsString());
        ThreadDetailActivity detail = Robolectric.buildActivity(ThreadDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        View root = detail.getWindow().getDecorView();
        assertTrue(Screens.waitForText(() -> root, option));

        TextView likes = detail.findViewById(R.id.likeTV);
        String before = likes.getText().toString();
        detail.findViewById(R.id.likeAnimView).performClick();
        // The like counter's text must differ from its value before the tap before the server is
        // queried.
        assertTrue(Screens.waitUntil(() -> !likes.getText().toString().equals(before)));
        assertTrue(holds("space_thread&type=praise&uid=" + uid, tid));

        MenuItem favourite = ((Toolbar) detail.findViewById(R.id.detailToolbar)).getMenu().findItem(R.id.menu_favor);
        // The menu item is passed straight to onOptionsItemSelected rather than tapped. Its title
        // turning into the delete-favourite string shows that the favourite was stored.
        detail.onOptionsItemSelected(favourite);
        assertTrue(Screens.waitUntil(() -> favourite.getTitle().toString().equals(detail.getString(R.string.menu_delete_favor))));
        assertTrue(holds("favorite_list&uid=" + uid, tid));

        ((View) Screens.shown(root, option).getParent()).findViewById(R.id.option).performClick();
        root.findViewById(R.id.vote).performClick();
        // The poll_submited text on screen marks the vote as sent. After that, the server's voted
        // list must hold the thread.
        assertTrue(Screens.waitForText(() -> root, detail.getString(R.string.poll_submited)));
        assertTrue(holds("votepolled&uid=" + uid, tid));
    }

    @Test
    public void aLinkWhoseTopicIdIsNoNumberOpensTheScreenSayingTheThreadIsGone() throws Exception {
        // This test only needs the stub server running. No user signs in.
        TestServer.get();
        Screens.grantPermissions();
        ThreadDetailActivity detail = Robolectric.buildActivity(ThreadDetailActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("forum://details?topic_tid=abc"))).setup().get();
        assertTrue(Screens.waitForText(() -> detail.getWindow().getDecorView(), detail.getString(R.string.load_delete_title)));
    }

    /** Whether the server's thread list holds the thread. */
    private static boolean holds(String list, long tid) throws Exception {
        // Every list queried here keeps its items under list, and each item has a tid.
        for (JsonElement t : Screens.api(list).getAsJsonArray("list")) {
            if (t.getAsJsonObject().get("tid").getAsLong() == tid) return true;
        }
        return false;
    }
}
