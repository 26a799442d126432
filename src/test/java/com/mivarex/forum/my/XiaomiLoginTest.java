/*
 * Starts the app against the test server with no user signed in, opens the my tab and waits for
 * the signed-out label. The test taps the row holding that label and waits for the brief to show
 * the seed's forum user linked to the test account. It then checks that the repository reports a
 * signed-in state.
 */
package com.mivarex.forum.my;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.mivarex.forum.App;
import com.mivarex.forum.AppTestRunner;
import com.mivarex.forum.MainActivity;
import com.mivarex.forum.R;
import com.mivarex.forum.Screens;
import forumstub.TestServer;
import java.time.Duration;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Signed out, without the account apps: the my tab's login row signs in with the Xiaomi account. */
@RunWith(AppTestRunner.class)
public class XiaomiLoginTest {

    @Test
    public void loginRowSignsInTheXiaomiAccountsForumUser() throws Exception {
        // Only the server is obtained here, and signIn is never called, so the app opens signed
        // out.
        TestServer.get();
        Screens.grantPermissions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.vg_profile).performClick();
        // Gives the tab switch 400 ms of main-looper time before the page is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ViewPager pager = activity.findViewById(R.id.mainViewpager);
        // Re-reads the fragment of the current pager item on every call, so polling follows
        // whichever page is showing.
        Supplier<View> page = () -> activity.adapter.getItem(pager.getCurrentItem()).getView();
        assertTrue("signed out", Screens.waitForText(page, "点击登录"));

        // The row holding the signed-out label is the login row; tapping it starts the sign-in.
        assertTrue(Screens.tapRow(page.get(), "点击登录"));

        // the seed's forum user of miuid 880001, the stand-in's Xiaomi account
        assertTrue("the brief shows the signed-in user " + Screens.texts(page.get()), Screens.waitUntil(() ->
                "小米老用户".equals(((TextView) page.get().findViewById(R.id.username)).getText().toString())));
        // Besides the screen, the app's repository must report the session.
        assertTrue(App.Companion.getForumRepository().isLoggedIn());
    }
}
