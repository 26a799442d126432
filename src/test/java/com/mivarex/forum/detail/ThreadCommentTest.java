/*
 * Posts a comment with two gallery images on the first home-feed thread, then follows it to the
 * server and back into the thread. The steps depend on one another. A card must show before it is
 * clicked, and the post list must fill before the bottom bar opens the editor. The gallery must be
 * registered with the package manager before the add-image buttons are pressed. The images are
 * content URIs whose data the shadow content resolver reads from JPEG files written into the
 * cache. After sending, the test reads the thread from the stub API by dateline and scrolls the
 * post list to its end to find the comment on screen.
 */
package com.mivarex.forum.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivarex.forum.AppTestRunner;
import com.mivarex.forum.MainActivity;
import com.mivarex.forum.R;
import com.mivarex.forum.Screens;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Commenting on a thread from its bottom bar, with images from the gallery picker. */
@RunWith(AppTestRunner.class)
public class ThreadCommentTest {

    @Test
    public void commentWithTwoImagesFromTheBottomBarIsPostedAndShown() throws Exception {
        Screens.grantPermissions();
        Screens.signIn(2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue("home feed", Screens.waitUntil(() -> card(main.findViewById(R.id.threadRV)) != null));
        card(main.findViewById(R.id.threadRV)).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        // The tid comes from the intent the card started, so the server can later be asked for
        // this exact thread. A 0 means the extra was absent.
        long tid = opened.getLongExtra("topic_tid", 0);
        ThreadDetailActivity detail = Robolectric.buildActivity(ThreadDetailActivity.class, opened).setup().get();

        RecyclerView posts = detail.findViewById(R.id.detailPostList);
        // The bottom bar is only used after the post list has items, that is, once the thread has
        // loaded.
        assertTrue("thread loaded", Screens.waitUntil(() -> posts.getAdapter().getItemCount() > 0));
        detail.findViewById(R.id.postActionFL).performClick();
        ThreadResponseActivity response = Robolectric.buildActivity(ThreadResponseActivity.class,
                shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();

        // nanoTime makes the text unique, so the server search below can match only this comment.
        String text = "两张截图 " + System.nanoTime();
        ((EditText) response.findViewById(R.id.commentET)).setText(text);
        // The gallery as the host has it: it answers the pick with the chosen images.
        ComponentName gallery = new ComponentName("com.miui.gallery", "com.miui.gallery.picker.PickGalleryActivity");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(gallery);
        IntentFilter picks = new IntentFilter(Intent.ACTION_PICK);
        picks.addDataType("image/*");
        packages.addIntentFilterForActivity(gallery, picks);
        response.findViewById(R.id.addImagesBtn).performClick();
        response.findViewById(R.id.addViaGalleryBtn).performClick();
        ArrayList<Uri> picked = new ArrayList<>();
        // The two images have different ids and colours, so they are two distinct URIs with
        // distinct data.
        picked.add(image(response, 1, Color.RED));
        picked.add(image(response, 2, Color.BLUE));
        // This is the pick intent started by the gallery button. The answer to it carries the URIs
        // under pick-result-data.
        Intent pick = shadowOf(response).getNextStartedActivityForResult().intent;
        shadowOf(response).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("pick-result-data", picked));
        // Idling the main looper lets the result be handled, so both images are attached before
        // send is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        response.findViewById(R.id.commentBtnIV).performClick();
        // The editor finishing is taken as the sign that the send completed.
        assertTrue("sent", Screens.waitUntil(response::isFinishing));

        JsonObject comment = null;
        // Posts are listed by dateline. If several messages contain the text, the last match is
        // kept.
        for (JsonElement p : Screens.api("viewthread4&order=dateline&tid=" + tid).getAsJsonArray("postlist")) {
            if (p.getAsJsonObject().get("message").getAsString().contains(text)) comment = p.getAsJsonObject();
        }
        assertNotNull("the server holds the comment", comment);
        assertEquals(0, comment.get("rpid").getAsLong());
        JsonArray images = comment.getAsJsonArray("imagelist");
        assertEquals(2, images.size());
        for (JsonElement url : images) {
            // Each image URL is opened against the server and must report image/jpeg. The URL
            // itself is the failure message.
            assertEquals(url.getAsString(), "image/jpeg", new URL(url.getAsString()).openConnection().getContentType());
        }

        // The new comment is the last item, so the list is scrolled there before its text is
        // looked for.
        posts.scrollToPosition(posts.getAdapter().getItemCount() - 1);
        assertTrue("the thread shows the comment", Screens.waitForText(() -> posts, text));
    }

    /** The first thread card of the home feed. */
    private static View card(RecyclerView feed) {
        // A feed child counts as a thread card only if it holds a replies view. The method returns
        // null while the feed is missing or has no card, so waitUntil keeps polling.
        if (feed == null) return null;
        for (int i = 0; i < feed.getChildCount(); i++) {
            View child = feed.getChildAt(i);
            if (child.findViewById(R.id.repliesTV) != null) return child;
        }
        return null;
    }

    /**
     * An image as the gallery gives it: a media content URI, its data from a file written into the app's cache
     * directory. (Robolectric's file descriptors have no dup, which ExifInterface needs, so the URI is not a file's.)
     */
    private static Uri image(Activity activity, int id, int color) throws Exception {
        File file = File.createTempFile("picked", ".jpg", activity.getCacheDir());
        // This makes a 64 by 48 bitmap in one colour, stored as a JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri uri = Uri.parse("content://media/external/images/media/" + id);
        // Each open of the URI gets a fresh stream on the same file. The checked exception is
        // rethrown unchecked because the supplier may not throw it.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }
}
