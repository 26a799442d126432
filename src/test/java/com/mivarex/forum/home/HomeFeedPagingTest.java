/*
 * Checks that the home feed appends its second page when the user drags up at the end of the list,
 * and that a poll is titled as one. The first test reads the server's feed directly to learn the
 * subjects on either side of the page boundary. It then builds MainActivity, scrolls the thread
 * list to its end and sends a synthetic upward drag to the refresh layout. It expects the list to
 * grow past page 1, both boundary subjects to appear in order, and the footer's no-more text to
 * show. The second test finds a thread in the feed whose special field is 1 and taps its row by
 * the poll prefix plus subject.
 */
package com.mivarex.forum.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.mivarex.forum.AppTestRunner;
import com.mivarex.forum.MainActivity;
import com.mivarex.forum.R;
import com.mivarex.forum.Screens;
import com.mivarex.forum.data.source.remote.ForumRemoteDataSource;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The home feed loads its next page when the user pulls the list up at its end (more than a page of threads). */
@RunWith(AppTestRunner.class)
public class HomeFeedPagingTest {

    @Test
    public void pullingUpAtTheEndAppendsTheNextPage() throws Exception {
        Screens.signIn(1);
        // Tops up the server's feed to 25 threads, counting from what the first 100 already hold,
        // so a page size of 20 gives one full page and a second page of 5. For example, 18
        // existing threads give posts for n = 18 to 24. blockingFirst makes each post finish
        // before the next starts, and with 25 or more threads already present nothing is posted.
        for (int n = feed(1, 100).size(); n < 25; n++) { // a page of 20 and a shorter last page
            ForumRemoteDataSource.getInstance(RuntimeEnvironment.getApplication())
                    .postToServer(String.format("翻页 %02d", n), 10, "第 " + n + " 帖", new HashMap<>()).blockingFirst();
        }
        // The page size here matches the 20 used in the loop, so the last row of this page and the
        // first of page 2 are the two sides of the boundary the list must cross.
        JsonArray page1 = feed(1, 20);
        String lastOfPage1 = page1.get(page1.size() - 1).getAsJsonObject().get("subject").getAsString();
        String firstOfPage2 = feed(2, 20).get(0).getAsJsonObject().get("subject").getAsString();
        Screens.grantPermissions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Uses at least rather than equal, because the adapter may hold more rows than the server
        // page.
        assertTrue("page 1 shown", Screens.waitUntil(() -> activity.findViewById(R.id.threadRV) != null
                && ((RecyclerView) activity.findViewById(R.id.threadRV)).getAdapter().getItemCount() >= page1.size()));
        RecyclerView list = activity.findViewById(R.id.threadRV);

        // Jumps to the last adapter position; the two-second idle lets the scroll and layout
        // settle before the row text is read.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue("the end of page 1 shows " + lastOfPage1, Screens.waitForText(() -> list, lastOfPage1));
        // Scrolling alone is not what the test relies on to load more: the drag is dispatched to
        // the refresh layout that wraps the list.
        pullUp(activity.findViewById(R.id.refreshLayout));

        // A count above page 1's size is the evidence that rows were appended rather than
        // replaced.
        assertTrue("page 2 appended", Screens.waitUntil(() -> list.getAdapter().getItemCount() > page1.size()));
        // Scrolls 300 px further so the appended rows are laid out and their text can be found.
        list.scrollBy(0, 300);
        assertTrue("page 2 shows " + firstOfPage2, Screens.waitForText(() -> list, firstOfPage2));
        List<String> shown = Screens.texts(list);
        // Both indices come from the texts currently on screen. A missing last subject gives -1
        // and fails the first clause; otherwise it must come before page 2's first subject.
        assertTrue(shown.toString(), indexOf(shown, lastOfPage1) >= 0 && indexOf(shown, lastOfPage1) < indexOf(shown, firstOfPage2));
        // The expected footer text is read from the refresh library's classic footer resources, so
        // it follows the device locale rather than a literal.
        String noMore = activity.getString(com.scwang.smart.refresh.footer.classics.R.string.srl_footer_nothing);
        assertTrue("the last page ends with " + noMore, Screens.waitForText(() -> activity.findViewById(R.id.refreshLayout), noMore));
    }

    @Test
    public void aPollInTheFeedIsTitledAsAPoll() throws Exception {
        // Keeps the subject of the last thread marked special == 1 among the first 100; it stays
        // null if there is none.
        String subject = null;
        for (JsonElement t : feed(1, 100)) {
            if (t.getAsJsonObject().get("special").getAsInt() == 1) subject = t.getAsJsonObject().get("subject").getAsString();
        }
        Screens.grantPermissions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The row's title is expected to be the poll prefix string joined directly to the subject,
        // with nothing between them.
        Screens.tap(() -> activity.findViewById(R.id.threadRV), activity.getString(R.string.poll_title_prefix) + subject);
    }

    /** A finger drawn up across the layout, step by step, then lifted. */
    private static void pullUp(View layout) {
        // One down time is shared by every event, so the layout treats down, moves and up as a
        // single gesture.
        long down = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // Starts at 80% of the height; 20 moves of 20 px end 400 px higher, which is where the up
        // event is sent.
        float y = layout.getHeight() * 0.8f;
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 20; step++) {
            // Advances the main looper by about one frame between moves, so the drag has real
            // elapsed time and queued work runs between events.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            layout.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y - step * 20, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y - 400, 0));
    }

    private static int indexOf(List<String> shown, String subject) {
        // Matches by containment because a row's text may hold more than the subject. It returns
        // the first matching index, or -1 when none matches.
        for (int i = 0; i < shown.size(); i++) if (shown.get(i).contains(subject)) return i;
        return -1;
    }

    /** A page of the server's home feed. */
    private static JsonArray feed(int page, int pageSize) throws Exception {
        // The page is 1-based as the tests call it, and the threads are read from the response's
        // infomation_list array.
        return Screens.api("appinformation4&page=" + page + "&pagesize=" + pageSize).getAsJsonArray("infomation_list");
    }
}
