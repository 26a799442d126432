/*
 * Signs a user in, then runs MainActivity through two eight-minute spans of main-looper time,
 * reading the user's credits from the stub server. The first span must add exactly one credit; the
 * second, after the activity is left and resumed, must add none.
 */
package com.mivarex.forum.statistical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.mivarex.forum.AppTestRunner;
import com.mivarex.forum.MainActivity;
import com.mivarex.forum.Screens;
import java.io.IOException;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The daily online-time task: eight minutes in the app, credited by the server once a day. */
@RunWith(AppTestRunner.class)
public class OnlineTimeTaskTest {
    private static final int UID = 2;

    @Test
    public void eightMinutesInTheAppAreCreditedOnceADay() throws Exception {
        Screens.grantPermissions();
        Screens.signIn(UID);
        int before = credits();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Advances the looper's clock eight minutes at once, running the app's delayed tasks. The
        // credit request then goes out on a real thread, hence the real-time wait below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(8));
        assertTrue("credited after eight minutes", Screens.waitUntil(() -> credits() == before + 1));

        // The app left and opened again the same day, eight more minutes in it.
        main.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(8));
        // Still before + 1: the second span earns nothing on the same day.
        assertEquals(before + 1, credits());
    }

    private static int credits() {
        try {
            return Screens.serverData("/appapi2/index.php?module=user_detail&uid=" + UID, null)
                    .getAsJsonObject("profile").get("credits").getAsInt();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
