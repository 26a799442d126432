/*
 * From the home feed, opens the first thread's detail, uses the toolbar share item, and picks copy
 * link in ShareDialog. It then checks that the clipboard holds the thread's shareurl as the server
 * reports it, that the copied toast shows, and that the dialog finishes. Robolectric only records
 * started activities, so each screen is built by hand from the intent the previous one started.
 */
package com.mivarex.forum.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.mivarex.forum.AppTestRunner;
import com.mivarex.forum.MainActivity;
import com.mivarex.forum.R;
import com.mivarex.forum.Screens;
import com.mivarex.forum.detail.ThreadDetailActivity;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** A thread's share item, then the share dialog's copy link. */
@RunWith(AppTestRunner.class)
public class ShareDialogTest {

    @Test
    public void copyLinkPutsTheThreadsUrlOnTheClipboard() throws Exception {
        Screens.grantPermissions();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Supplier<RecyclerView> feed = () -> main.findViewById(R.id.threadRV);
        // Waits until the feed has laid out at least one row to tap.
        assertTrue(Screens.waitUntil(() -> feed.get() != null && feed.get().getChildCount() > 0));
        feed.get().getChildAt(0).performClick();
        // The started intent carries topic_tid, used below to ask the server for the expected URL.
        Intent opened = shadowOf(main).getNextStartedActivity();
        ThreadDetailActivity detail = Robolectric.buildActivity(ThreadDetailActivity.class, opened).setup().get();
        Toolbar toolbar = detail.findViewById(R.id.detailToolbar);
        // The share item is tapped only once the menu has enabled it.
        assertTrue(Screens.waitUntil(() -> toolbar.getMenu().findItem(R.id.menu_share).isEnabled()));
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_share, 0));

        ShareDialog share = Robolectric.buildActivity(ShareDialog.class, shadowOf(detail).getNextStartedActivity())
                .setup().get();
        GridView targets = share.findViewById(R.id.grid_share_list);
        // The copy-link position is found by its label among the grid's shown texts, which matches
        // the child index when each cell shows one text.
        int copy = Screens.texts(targets).indexOf(share.getString(R.string.share_item_desc_copy_link));
        // The position doubles as the item id passed to the click.
        targets.performItemClick(targets.getChildAt(copy), copy, copy);

        // The expected URL comes from the server's viewthread4 answer for the same tid, not from
        // the app.
        String url = Screens.serverData("/appapi2/index.php?module=viewthread4&tid=" + opened.getLongExtra("topic_tid", 0),
                null).getAsJsonObject("thread").get("shareurl").getAsString();
        ClipboardManager clipboard = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(share.getString(R.string.copied), Screens.latestToast());
        assertTrue(share.isFinishing());
    }
}
