/*
 * Reads the first home-feed thread and its author's most recent thread straight from the stub
 * server. It then opens that thread from the home tab and taps the avatar in the post list's first
 * row. The user page started from there must show both the author's name and that thread's
 * subject.
 */
package com.mivarex.forum.detail;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonObject;
import com.mivarex.forum.AppTestRunner;
import com.mivarex.forum.MainActivity;
import com.mivarex.forum.R;
import com.mivarex.forum.Screens;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** A user's page: the author's avatar in a thread tapped, the page with the author's threads. */
@RunWith(AppTestRunner.class)
public class UserPageTest {

    @Test
    public void anAvatarInAThreadOpensItsAuthorsThreads() throws Exception {
        Screens.grantPermissions();
        JsonObject card = Screens.api("appinformation4&page=1&pagesize=20")
                .getAsJsonArray("infomation_list").get(0).getAsJsonObject();
        long author = card.get("authorid").getAsLong();
        // The space_thread request asks for page 1 with 5 per page. Only the first item's subject
        // is used as the expected text.
        String latestOfAuthor = Screens.serverData("/appapi2/index.php?module=space_thread&type=thread&page=1&pagesize=5&uid="
                + author, null).getAsJsonArray("list").get(0).getAsJsonObject().get("subject").getAsString();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // tapRow is retried by waitUntil until the home feed shows the row with the card's
        // subject.
        assertTrue(Screens.waitUntil(() -> Screens.tapRow(main.adapter.getItem(0).getView(), card.get("subject").getAsString())));
        ThreadDetailActivity thread = Robolectric.buildActivity(ThreadDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView posts = thread.findViewById(R.id.detailPostList);
        assertTrue(Screens.waitUntil(() -> posts.getChildCount() > 0));
        // The avatar tapped is the one in the first visible row of the post list. The page must
        // then show the feed card's author.
        posts.getChildAt(0).findViewById(R.id.avatarIV).performClick();

        UserDetailActivity page = Robolectric.buildActivity(UserDetailActivity.class,
                shadowOf(thread).getNextStartedActivity()).setup().get();
        View shown = page.getWindow().getDecorView();
        assertTrue(Screens.waitForText(() -> shown, card.get("author").getAsString()));
        assertTrue(Screens.waitForText(() -> shown, latestOfAuthor));
    }
}
