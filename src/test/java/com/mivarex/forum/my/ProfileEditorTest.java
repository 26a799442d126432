/*
 * Drives the profile editor for seeded user 3, reached from the my tab, and checks every change on
 * the server. The first test renames the user through the input dialog and waits for both the new
 * field text and the saved toast. It then replaces the avatar by feeding a generated JPEG back as
 * the picker's result, checking the crop intent's input URI, and writing a smaller JPEG at the
 * crop's output URI before returning it. It expects the server's avatar URL to change and to serve
 * a decodable image, then restores the seed name. The second test opens the gender dialog,
 * recreates the editor, and checks that no MultiSelectDialog is restored and that the row opens a
 * new one.
 */
package com.mivarex.forum.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonObject;
import com.mivarex.forum.App;
import com.mivarex.forum.AppTestRunner;
import com.mivarex.forum.MainActivity;
import com.mivarex.forum.R;
import com.mivarex.forum.Screens;
import com.mivarex.forum.data.UserInfo;
import com.mivarex.forum.widget.dialog.MultiSelectDialog;
import com.yalantis.ucrop.UCrop;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile editor from the my tab: a new nickname, and a new avatar through the picker and the crop. */
@RunWith(AppTestRunner.class)
public class ProfileEditorTest {
    /**
     * Used by both signIn and serverUser, so the server checks read the same account the app
     * signed in.
     */
    private static final int UID = 3;

    @Test
    public void changesTheNicknameAndTheAvatarOnTheServer() throws Exception {
        UserInfo user = Screens.signIn(UID);
        MyInfoActivity info = openEditor(user).get();
        TextView nickname = info.findViewById(R.id.tv_nickname);
        // Waits until the field shows the current name before editing, so the later change is not
        // confused with the first load.
        assertTrue(Screens.waitUntil(() -> user.getUsername().equals(nickname.getText().toString())));

        // Appending a character makes the new name differ from the old one.
        String newName = user.getUsername() + "改";
        info.findViewById(R.id.vg_nickname).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The nickname row has just opened this dialog, so it is the latest one.
        Dialog editor = ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.et_input)).setText(newName);
        editor.findViewById(R.id.btn_positive).performClick();
        String saved = info.getString(R.string.hint_info_submit_success);
        // Both conditions must hold in the same poll: the field shows the new name and the latest
        // toast is the success text.
        assertTrue(Screens.waitUntil(() -> newName.equals(nickname.getText().toString()) && saved.equals(Screens.latestToast())));
        assertEquals(newName, serverUser().get("username").getAsString());
        // Clears toasts so the later wait for the same success text can only pass on the avatar's
        // save.
        ShadowToast.reset();

        String avatarBefore = avatar();
        info.findViewById(R.id.vg_avatar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView options = ShadowDialog.getLatestDialog().findViewById(R.id.rv_options);
        // Clicks the option row at the position of the choose-picture text within the option
        // texts, which assumes those texts follow child order.
        options.getChildAt(Screens.texts(options).indexOf(info.getString(R.string.choose_picture))).performClick();
        // Robolectric records the request instead of opening a picker; the result is delivered by
        // hand below.
        ShadowActivity.IntentForResult picker = shadowOf(info).getNextStartedActivityForResult();
        File picked = writeImage(new File(info.getCacheDir(), "picked.jpg"), 600);
        // Returns the picked file's URI as the result data, the shape a gallery pick returns.
        shadowOf(info).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Handling the pick result starts the crop request, whose extras carry the input and
        // output URIs.
        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Uri.fromFile(picked), crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // No crop screen runs, so the test itself writes a smaller 150 px image at the output path
        // the crop request named.
        writeImage(new File(cropped.getPath()), 150);
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        assertTrue(Screens.waitUntil(() -> saved.equals(Screens.latestToast())));
        // A new server URL shows the upload replaced the avatar.
        assertNotEquals(avatarBefore, avatar());
        // ImageIO.read returns null for data it cannot decode, so this proves the URL serves an
        // image.
        assertNotNull("the server holds the new avatar as an image", ImageIO.read(new URL(avatar())));

        // The seed's name again, for the other tests on this server.
        App.Companion.getForumRepository().updateUsername(user.getUsername()).blockingFirst();
    }

    @Test
    public void theGenderDialogClosesWhenTheEditorIsRecreated() throws Exception {
        UserInfo user = Screens.signIn(UID);
        // The controller is kept so the same editor can be recreated later.
        ActivityController<MyInfoActivity> editor = openEditor(user);
        assertTrue(Screens.waitForText(() -> editor.get().findViewById(R.id.vg_nickname), user.getUsername()));
        editor.get().findViewById(R.id.vg_gender).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // recreate destroys the editor and builds a new one from its saved state, the path a
        // rotation takes.
        editor.recreate(); // a rotation
        shadowOf(Looper.getMainLooper()).idle();
        MyInfoActivity info = editor.get();
        // The gender dialog is a MultiSelectDialog fragment, and the test expects none among the
        // recreated editor's fragments.
        assertTrue("no gender dialog without its bean",
                info.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof MultiSelectDialog));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After recreation the row must still work: it shows the name again, and a tap opens a new
        // dialog.
        assertTrue(Screens.waitForText(() -> info.findViewById(R.id.vg_nickname), user.getUsername()));
        info.findViewById(R.id.vg_gender).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The profile editor, opened as a user does: the my tab, then the row with the user's name. */
    private static ActivityController<MyInfoActivity> openEditor(UserInfo user) throws Exception {
        Screens.grantPermissions();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.vg_profile).performClick();
        // Item 3 of the main pager's adapter is the my page.
        MyFragment my = (MyFragment) main.adapter.getItem(3);
        assertTrue(Screens.waitForText(my::getView, user.getUsername()));
        // Taps the list row that holds the username, which starts the editor; that recorded intent
        // then builds the returned controller.
        assertTrue(Screens.tapRow(my.getListView(), user.getUsername()));
        return Robolectric.buildActivity(MyInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private static JsonObject serverUser() throws IOException {
        // A null token reads the user's public details without a session.
        return Screens.serverData("/appapi2/index.php?module=user_detail&uid=" + UID, null);
    }

    private static String avatar() throws IOException {
        return serverUser().getAsJsonObject("profile").get("avatar").getAsString();
    }

    private static File writeImage(File file, int size) throws IOException {
        // An RGB image with no alpha channel, which the JPEG writer accepts.
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        // Draws a filled circle half the side wide at the centre, so the file is not a single flat
        // colour.
        image.getGraphics().fillOval(size / 4, size / 4, size / 2, size / 2);
        ImageIO.write(image, "jpg", file);
        return file;
    }
}
