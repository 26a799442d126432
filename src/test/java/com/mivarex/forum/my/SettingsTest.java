/*
 * Covers two rows of the my tab's settings. After signing in user 3, the test scrolls the my
 * page's preference list to its end, taps the settings row and builds SettingActivity from the
 * recorded intent. It gives the activity manager a task list with the settings screen on top, taps
 * check-update, builds the upgrade activity from the intent that starts, and waits for its dialog
 * to show RELEASE. Logging out must then finish the settings screen, and the my tab must show the
 * default username.
 */
package com.mivarex.forum.my;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.view.View;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.mivarex.appupdate.feature.upgrade.VersionUpgradeActivity;
import com.mivarex.forum.AppTestRunner;
import com.mivarex.forum.MainActivity;
import com.mivarex.forum.R;
import com.mivarex.forum.Screens;
import java.util.Collections;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The my tab's settings: the version row finds the update server's release; log out shows the signed-out tab. */
@RunWith(AppTestRunner.class)
public class SettingsTest {
    /** The release the stub's update server holds (forumstub.UpdateApi). */
    private static final String RELEASE = "1.4.5";

    @Test
    public void versionRowFindsTheReleaseAndLogOutSignsOut() throws Exception {
        Screens.grantPermissions();
        String name = Screens.signIn(3).getUsername();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screens.waitUntil(() -> main.findViewById(R.id.vg_navi).isShown()));
        main.findViewById(R.id.vg_profile).performClick();
        // Re-reads the page's view on every call, so polls after logout see the view as it is
        // then.
        Supplier<View> my = () -> main.adapter.getItem(3).getView();
        assertTrue(Screens.waitForText(my, name));
        // The my page is a PreferenceFragmentCompat, and its rows are the items of this
        // RecyclerView.
        RecyclerView rows = ((PreferenceFragmentCompat) main.adapter.getItem(3)).getListView();
        // Scrolls to the last row so the settings row is bound and has a view to tap.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        // Retries the tap until the settings row exists.
        assertTrue(Screens.waitUntil(() -> Screens.tapRow(rows, main.getString(R.string.my_setting))));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // The device: the forum app's settings in the foreground, which the update SDK asks before it shows its dialog.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        // A single running task whose top activity is the settings screen is what the update code
        // reads as the app being in front.
        top.topActivity = settings.getComponentName();
        shadowOf(settings.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));
        assertTrue(Screens.tapRow(settings.getWindow().getDecorView(), settings.getString(R.string.my_check_update)));
        // A one-slot array lets the polling lambda store the intent, since a lambda cannot assign
        // a local variable.
        Intent[] upgrade = new Intent[1];
        assertTrue(Screens.waitUntil(() -> (upgrade[0] = shadowOf(settings).getNextStartedActivity()) != null));
        // Building the upgrade activity is what brings up its dialog.
        Robolectric.buildActivity(VersionUpgradeActivity.class, upgrade[0]).setup();
        assertTrue(Screens.waitForText(() -> ShadowDialog.getLatestDialog().getWindow().getDecorView(), RELEASE));

        settings.findViewById(R.id.logoutButton).performClick();
        assertTrue(settings.isFinishing());
        // Scrolls back to the top, where the user brief with the name is.
        rows.scrollToPosition(0);
        assertTrue(Screens.waitForText(my, main.getString(R.string.username_default)));
    }
}
