/*
 * Finds, through the stub server's API, the first home-feed thread that has a post with replies.
 * It then walks the UI as a user would: home feed, thread, tapped comment, reply editor. Each
 * screen is built by Robolectric from the intent the previous screen started, so the taps must
 * come in this order. After sending a reply, the test checks two things: the comment screen shows
 * the new text, and the server's reply list holds it under the signed-in uid.
 */
package com.mivarex.forum.detail;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivarex.forum.AppTestRunner;
import com.mivarex.forum.MainActivity;
import com.mivarex.forum.R;
import com.mivarex.forum.Screens;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** A comment tapped in a thread from the home feed: its replies, and a reply sent from its screen. */
@RunWith(AppTestRunner.class)
public class CommentDetailTest {

    @Test
    public void showsACommentsRepliesAndSendsAReply() throws Exception {
        JsonObject thread = null;
        JsonObject comment = null;
        // The feed is read as one page of up to 100 items. Every thread in it is opened on the
        // server, but comment == null keeps only the first post found with replies.
        for (JsonElement t : Screens.api("appinformation4&page=1&pagesize=100").getAsJsonArray("infomation_list")) {
            for (JsonElement p : Screens.api("viewthread4&tid=" + t.getAsJsonObject().get("tid")).getAsJsonArray("postlist")) {
                if (comment == null && p.getAsJsonObject().getAsJsonArray("replies").size() > 0) {
                    thread = t.getAsJsonObject();
                    comment = p.getAsJsonObject();
                }
            }
        }
        int uid = 4;
        Screens.grantPermissions();
        Screens.signIn(uid);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The thread is tapped by its subject text in the home tab's view. The next started
        // activity is then the thread detail.
        Screens.tap(() -> main.adapter.getItem(0).getView(), thread.get("subject").getAsString());
        ThreadDetailActivity detail = Robolectric.buildActivity(ThreadDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The comment is found by its message text in the thread screen, and tapping it starts the
        // comment screen.
        Screens.tap(() -> detail.getWindow().getDecorView(), comment.get("message").getAsString());
        CommentDetailActivity screen = Robolectric.buildActivity(CommentDetailActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        View root = screen.getWindow().getDecorView();
        // Every reply the server holds for this comment must appear on the comment screen.
        for (JsonElement reply : comment.getAsJsonArray("replies")) {
            assertTrue(Screens.waitForText(() -> root, reply.getAsJsonObject().get("message").getAsString()));
        }

        screen.findViewById(R.id.replyActionFL).performClick();
        ThreadResponseActivity editor = Robolectric.buildActivity(ThreadResponseActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        // The timestamp makes the reply text unique, so the checks cannot match a reply left on
        // the same server by an earlier run.
        String text = "谢谢解答 " + System.currentTimeMillis();
        ((EditText) editor.findViewById(R.id.commentET)).setText(text);
        editor.findViewById(R.id.commentBtnIV).performClick();
        // root is the comment screen's view, so the reply must show up there after the editor
        // sends it.
        assertTrue(Screens.waitForText(() -> root, text));
        boolean held = false;
        // On the server side, some reply to the comment's pid must have both the sent text and uid
        // 4 as its author.
        for (JsonElement reply : Screens.api("post_getreply3&pid=" + comment.get("pid")).getAsJsonArray("replies")) {
            held |= reply.getAsJsonObject().get("message").getAsString().equals(text)
                    && reply.getAsJsonObject().get("authorid").getAsInt() == uid;
        }
        assertTrue(held);
    }
}
