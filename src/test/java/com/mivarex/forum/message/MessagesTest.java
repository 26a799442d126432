/*
 * Exercises the message centre of a signed-in user against the test server. The first test reads
 * the newest comment notice and like notice through the server API, then checks that the two
 * message tabs show that comment's author and the liker. It marks all notices read from the menu
 * and polls the server's counts until they sum to zero. It then taps the first comment's avatar,
 * goes on to the private-message screen, and sends a message that must appear in the conversation
 * and in the server's message list. The second test opens a reply dialog from a comment row,
 * recreates the activity, and expects no ReplyFragment to be restored and the old dialog to be
 * closed.
 */
package com.mivarex.forum.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivarex.forum.AppTestRunner;
import com.mivarex.forum.MainActivity;
import com.mivarex.forum.R;
import com.mivarex.forum.Screens;
import com.mivarex.forum.detail.UserDetailActivity;
import java.io.IOException;
import java.io.UncheckedIOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The messages tab of a signed-in user: comment and like notices, mark all read, then a private message. */
@RunWith(AppTestRunner.class)
public class MessagesTest {
    /**
     * Set only by the first test and read by unread() for its server query; the second test never
     * assigns it.
     */
    private String token;

    @Test
    public void noticesAreShownAndMarkedReadAndAMessageIsSent() throws Exception {
        Screens.grantPermissions();
        token = Screens.signIn(2).getToken();
        // Takes the first post of the first page. Its author is expected in the comment tab, and
        // its authorid is used below as the private-message partner.
        JsonObject comment = Screens.serverData("/appapi2/index.php?module=notice_comment3&page=1&pagesize=10", token)
                .getAsJsonArray("postlist").get(0).getAsJsonObject();
        String liker = Screens.serverData("/appapi2/index.php?module=notice_praise2&page=1&pagesize=10", token)
                .getAsJsonArray("list").get(0).getAsJsonObject().getAsJsonObject("praiser").get("username").getAsString();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screens.waitUntil(() -> main.findViewById(R.id.vg_navi).isShown()));
        main.findViewById(R.id.vg_msg).performClick();
        // Item 2 of the main pager's adapter is the message centre, and each tab lives among its
        // child fragments.
        Fragment center = main.adapter.getItem(2);
        // page() returns null until the tab fragment exists, and waitForText keeps polling the
        // supplier until the author's name shows.
        assertTrue(Screens.waitForText(() -> page(center, RepliedCommentedMessageListFragment.class), comment.get("author").getAsString()));
        ((TabLayout) center.getView().findViewById(R.id.tabLayout)).getTabAt(1).select();
        assertTrue(Screens.waitForText(() -> page(center, LikedMessageListFragment.class), liker));

        // Requires unread notices before marking, so the later zero can only come from the menu
        // action.
        assertTrue(unread() > 0);
        assertTrue(Screens.waitUntil(() -> main.findViewById(R.id.menu_mark_all_read) != null));
        main.findViewById(R.id.menu_mark_all_read).performClick();
        // Polls the server rather than the screen, since the read state must be saved remotely.
        assertTrue(Screens.waitUntil(() -> unread() == 0));

        RecyclerView comments = page(center, RepliedCommentedMessageListFragment.class).findViewById(R.id.listRV);
        // Takes the avatar of the first visible comment row, which the test expects to belong to
        // the author read above.
        comments.getChildAt(0).findViewById(R.id.postItemAvatar).performClick();
        // Robolectric records the started intent instead of launching it, so the next screen is
        // built from that intent.
        UserDetailActivity user = Robolectric.buildActivity(UserDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(Screens.waitUntil(() -> user.findViewById(R.id.menu_pm) != null));
        user.findViewById(R.id.menu_pm).performClick();
        ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class,
                shadowOf(user).getNextStartedActivity()).setup().get();
        String text = "周末一起组队吗？";
        ((EditText) conversation.findViewById(R.id.bottomBarET)).setText(text);
        conversation.findViewById(R.id.sendBtnIV).performClick();
        assertTrue(Screens.waitForText(() -> conversation.findViewById(R.id.listRV), text));
        // After a send the input field is expected to be cleared.
        assertEquals("", ((EditText) conversation.findViewById(R.id.bottomBarET)).getText().toString());
        boolean held = false;
        // Fetches up to 100 messages with the comment's author; held is ORed over all of them, so
        // any one exact match is enough.
        for (JsonElement m : Screens.serverData("/appapi2/index.php?module=pm_list1&page=1&pagesize=100&touid="
                + comment.get("authorid").getAsLong(), token).getAsJsonArray("list")) {
            held |= text.equals(m.getAsJsonObject().get("message").getAsString());
        }
        assertTrue(held);
    }

    @Test
    public void theReplyDialogClosesWhenTheScreenIsRecreated() throws Exception {
        Screens.grantPermissions();
        Screens.signIn(2);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertTrue(Screens.waitUntil(() -> main.findViewById(R.id.vg_navi).isShown()));
        main.findViewById(R.id.vg_msg).performClick();
        Fragment center = main.adapter.getItem(2);
        assertTrue(Screens.waitUntil(() -> page(center, RepliedCommentedMessageListFragment.class) != null));
        RecyclerView comments = page(center, RepliedCommentedMessageListFragment.class).findViewById(R.id.listRV);
        assertTrue(Screens.waitUntil(() -> comments.getChildCount() > 0));
        comments.getChildAt(0).findViewById(R.id.replyBtnTV).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The reply dialog is looked up in the message centre's child fragment manager under the
        // tag replyFrag.
        assertTrue(center.getChildFragmentManager().findFragmentByTag("replyFrag") instanceof ReplyFragment);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // recreate destroys the activity and builds a new one from its saved state, the path a
        // rotation takes.
        controller.recreate(); // a rotation
        shadowOf(Looper.getMainLooper()).idle();
        // Flattens the child fragments of every restored top-level fragment, so a ReplyFragment
        // nested anywhere one level down fails the check.
        assertTrue("no reply dialog without its post", controller.get().getSupportFragmentManager().getFragments().stream()
                .flatMap(page -> page.getChildFragmentManager().getFragments().stream())
                .noneMatch(fragment -> fragment instanceof ReplyFragment));
        // The latest dialog is still the one opened before recreation, so it must no longer be
        // showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The view of the message centre's tab that the fragment of the type shows. */
    private static View page(Fragment center, Class<? extends Fragment> type) {
        // Returns null before the centre is attached, because getChildFragmentManager throws on a
        // fragment that is not attached; polling callers then simply try again.
        if (!center.isAdded()) return null;
        for (Fragment tab : center.getChildFragmentManager().getFragments()) {
            // Returns the first child fragment of the given type; its view can still be null if
            // the fragment has not created it yet.
            if (type.isInstance(tab)) return tab.getView();
        }
        return null;
    }

    /** The signed-in user's unread system, comment and like notices, as the server counts them. */
    private int unread() {
        try {
            // A page size of 1 is enough because only the noticecounts object is read.
            JsonObject counts = Screens.serverData("/api/mobile/index.php?version=4&module=appinformation4&page=1&pagesize=1", token)
                    .getAsJsonObject("noticecounts");
            // Sums the three kinds, so counts of 2, 1 and 0 give 3, and only all three at zero
            // give 0.
            return counts.get("system").getAsInt() + counts.get("post").getAsInt() + counts.get("praise").getAsInt();
        } catch (IOException e) {
            // Rethrows unchecked so the method can be called inside the lambdas passed to
            // waitUntil.
            throw new UncheckedIOException(e);
        }
    }
}
