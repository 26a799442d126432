/*
 * The first test takes the first forum of the first category from the forum index. It reads that
 * forum's sticky threads and its threads ordered by heats from the API. Then it opens the forum
 * from the forums tab grid and checks the description, the first sticky subject and the first
 * thread subject on screen. Next it presses the post button, picks the last category in the
 * dialog, and expects the editor's subtitle to be the forum name, a dash, then the category name.
 * The second test looks for a forum with one to ten threads and opens it directly by extra. It
 * then expects the list footer's no-more text.
 */
package com.mivarex.forum.forums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivarex.forum.AppTestRunner;
import com.mivarex.forum.MainActivity;
import com.mivarex.forum.R;
import com.mivarex.forum.Screens;
import com.mivarex.forum.post.PostThreadsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A forum from the forums tab: its header, sticky thread and threads; the post button opens the editor for a category. */
@RunWith(AppTestRunner.class)
public class ForumScreenTest {

    @Test
    public void showsAForumAndOpensTheEditorForThePickedCategory() throws Exception {
        // The forums of a catlist entry are plain fids here, so getAsInt reads the id directly.
        int fid = Screens.api("forumindex").getAsJsonArray("catlist").get(0).getAsJsonObject()
                .getAsJsonArray("forums").get(0).getAsInt();
        JsonObject sticky = Screens.api("threadstick&fid=" + fid);
        JsonObject forum = sticky.getAsJsonObject("forum");
        JsonArray threads = Screens.api("forumdisplay1&order=heats&fid=" + fid).getAsJsonArray("threadlist");
        Screens.grantPermissions();
        Screens.signIn(2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.vg_bbs).performClick();
        // The forums tab is item 1 of the main adapter. Its view must show the forum name before
        // the grid is clicked.
        assertTrue(Screens.waitForText(() -> main.adapter.getItem(1).getView(), forum.get("name").getAsString()));
        GridView grid = main.adapter.getItem(1).getView().findViewById(R.id.forumListGV);
        // Clicking the grid's first cell at position 0 starts the forum screen, which is built
        // from the recorded intent.
        grid.performItemClick(grid.getChildAt(0), 0, 0);

        ForumsActivity screen = Robolectric.buildActivity(ForumsActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        View root = screen.getWindow().getDecorView();
        // The description is shown through the forum_desc format string, so the expected text is
        // built with the same string.
        assertTrue(Screens.waitForText(() -> root, screen.getString(R.string.forum_desc, forum.get("description").getAsString())));
        assertTrue(Screens.waitForText(() -> root, sticky.getAsJsonArray("threadlist").get(0).getAsJsonObject().get("subject").getAsString()));
        assertTrue(Screens.waitForText(() -> root, threads.get(0).getAsJsonObject().get("subject").getAsString()));

        screen.findViewById(R.id.menu_post).performClick();
        // The post button shows an AlertDialog listing the forum's categories. The test waits
        // until that dialog is the latest one shown.
        assertTrue(Screens.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        ListView categories = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int last = forum.getAsJsonArray("classlist").size() - 1;
        // last is the index of the final classlist entry, and it is passed as both position and
        // id. For three categories, last is 2.
        categories.performItemClick(categories.getChildAt(last), last, last);
        PostThreadsActivity editor = Robolectric.buildActivity(PostThreadsActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals(forum.get("name").getAsString() + "-" + forum.getAsJsonArray("classlist").get(last).getAsJsonObject().get("name").getAsString(),
                ((EditText) editor.findViewById(R.id.id_post_sub_title)).getText().toString());
    }

    @Test
    public void aForumWithOnePageOfThreadsSaysThereAreNoMore() throws Exception {
        int fid = 0;
        for (JsonElement category : Screens.api("forumindex").getAsJsonArray("catlist")) {
            for (JsonElement f : category.getAsJsonObject().getAsJsonArray("forums")) {
                int total = Screens.api("forumdisplay1&order=heats&fid=" + f.getAsInt()).get("totalnum").getAsInt();
                // fid == 0 keeps the first forum that matches. A total from 1 to 10 is taken as
                // one page of threads, so the footer should reach its no-more state.
                if (fid == 0 && total > 0 && total <= 10) fid = f.getAsInt();
            }
        }
        Screens.grantPermissions();
        ForumsActivity screen = Robolectric.buildActivity(ForumsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ForumsActivity.class).putExtra(ForumsActivity.EXTRA_KEY_BOARD_ID, fid)).setup().get();
        // The expected text is the refresh library's classic footer string for no more data, read
        // from that library's own resources.
        String noMore = screen.getString(com.scwang.smart.refresh.footer.classics.R.string.srl_footer_nothing);
        assertTrue(Screens.waitForText(() -> screen.getWindow().getDecorView(), noMore));
    }
}
