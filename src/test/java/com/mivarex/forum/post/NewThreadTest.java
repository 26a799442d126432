/*
 * Posts new threads through the editor against the test server. The first test picks the first
 * forum that has categories from the server's forum index, then opens the editor from the bottom
 * bar. It chooses the forum and category on the category screen and passes that screen's result
 * back to the editor. It fills the title and first text row, returns a copied image as the gallery
 * pick result, and submits. It then finds the new tid in the forum's thread list and checks the
 * subject, the text and one image. The second test starts the camera, recreates the editor before
 * the result arrives, and expects one image to be added.
 */
package com.mivarex.forum.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivarex.forum.AppTestRunner;
import com.mivarex.forum.MainActivity;
import com.mivarex.forum.R;
import com.mivarex.forum.Screens;
import com.mivarex.forum.fullEditor.SortRichEditor;
import forumstub.TestServer;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** A new thread from the bottom bar's post button: a forum's category, a title, a text and a picked image. */
@RunWith(AppTestRunner.class)
public class NewThreadTest {

    @Test
    public void postsAThreadWithAnImageThatItsForumLists() throws Exception {
        Screens.grantPermissions();
        Screens.signIn(2);
        JsonObject forum = null;
        // The null check keeps the first forum whose classlist is non-empty, ignoring any later
        // ones.
        for (JsonElement f : Screens.api("forumindex").getAsJsonArray("forumlist")) {
            if (forum == null && f.getAsJsonObject().getAsJsonArray("classlist").size() > 0) forum = f.getAsJsonObject();
        }
        String forumName = forum.get("name").getAsString();
        // The first category of that forum is the one tapped below.
        String category = forum.getAsJsonArray("classlist").get(0).getAsJsonObject().get("name").getAsString();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screens.waitUntil(() -> main.findViewById(R.id.vg_navi).isShown()));
        main.findViewById(R.id.vg_create_thread).performClick();
        PostThreadsActivity editor = Robolectric.buildActivity(PostThreadsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        editor.findViewById(R.id.id_block_category_imageButton).performClick();
        // The intent is kept so the category screen's result can be delivered under the same
        // request.
        Intent pickCategory = shadowOf(editor).getNextStartedActivity();
        PostCategoryActivity categories = Robolectric.buildActivity(PostCategoryActivity.class, pickCategory).setup().get();
        // Retries until the forum list has loaded; tapping a forum opens a dialog listing its
        // categories.
        assertTrue(Screens.waitUntil(() -> Screens.tapRow(categories.getWindow().getDecorView(), forumName)));
        assertTrue(Screens.waitUntil(() -> Screens.tapRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), category)));
        // Reads the result code and intent that the category screen set, and hands them back to
        // the editor.
        ShadowActivity picked = shadowOf(categories);
        shadowOf(editor).receiveResult(pickCategory, picked.getResultCode(), picked.getResultIntent());
        // The sub-title joins the forum and category with a hyphen, so forum A and category B give
        // A-B.
        assertEquals(forumName + "-" + category, ((EditText) editor.findViewById(R.id.id_post_sub_title)).getText().toString());

        String subject = "第一次发帖，请多指教";
        ((EditText) editor.findViewById(R.id.id_post_title)).setText(subject);
        // The rich editor's first child holds the rows, and its first row is the text field for
        // the body.
        ViewGroup rows = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.id_input_box)).getChildAt(0);
        ((EditText) rows.getChildAt(0)).setText("这是我的第一张截图");
        editor.findViewById(R.id.id_gallery).performClick();
        Intent pickImage = shadowOf(editor).getNextStartedActivity();
        // The gallery button is expected to start an ACTION_PICK request.
        assertEquals(Intent.ACTION_PICK, pickImage.getAction());
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "screenshot.png");
        // Copies an image from the server stub's resources into the cache dir; REPLACE_EXISTING
        // lets a rerun overwrite the file.
        try (InputStream in = TestServer.class.getResourceAsStream("images/photo.png")) {
            Files.copy(in, image.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        shadowOf(editor).receiveResult(pickImage, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        editor.findViewById(R.id.id_post_go).performClick();
        // Posting finishes the editor once the server has accepted the thread.
        assertTrue(Screens.waitUntil(editor::isFinishing));
        // The editor then starts a screen for the new thread; its topic_tid extra is read with 0
        // as the default when missing.
        long tid = shadowOf(editor).getNextStartedActivity().getLongExtra("topic_tid", 0);
        JsonObject listed = null;
        // Lists the chosen forum's threads without a session; listed stays null unless a thread
        // with this tid appears.
        for (JsonElement t : Screens.serverData("/appapi2/index.php?module=forumdisplay1&fid=" + forum.get("fid").getAsInt(),
                null).getAsJsonArray("threadlist")) {
            if (t.getAsJsonObject().get("tid").getAsLong() == tid) listed = t.getAsJsonObject();
        }
        assertEquals(subject, listed.get("subject").getAsString());
        assertTrue(listed.get("message").getAsString().contains("这是我的第一张截图"));
        assertEquals(1, listed.getAsJsonArray("images").size());
    }

    @Test
    public void photoTakenWhileTheEditorWasRecreatedIsAdded() {
        Screens.grantPermissions();
        // No user is signed in here; only the camera path and the restored state are exercised.
        ActivityController<PostThreadsActivity> editor = Robolectric.buildActivity(PostThreadsActivity.class).setup();
        editor.get().findViewById(R.id.id_camera).performClick();
        Intent camera = shadowOf(editor.get()).getNextStartedActivity();
        // The editor is recreated after starting the camera and before the result arrives.
        editor.recreate(); // the system let the editor go while the camera app was in front
        // The result intent is empty, so the image count below depends on what the editor kept
        // across recreation.
        shadowOf(editor.get()).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertEquals(1, ((SortRichEditor) editor.get().findViewById(R.id.id_input_box)).getImageCount());
    }
}
