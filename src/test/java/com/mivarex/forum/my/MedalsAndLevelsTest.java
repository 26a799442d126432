/*
 * Opens two screens from the my tab of MainActivity the way a user does, and compares their text
 * with values the test computes. openFromMyTab waits for the signed-in username, climbs from a
 * given view to its list row, taps that row, and builds the activity the tap started. The medal
 * test expects the medal wall header to be the medals_unlocked format filled with UserInfo's
 * count. The experience test reads the user's group title, opens the profile and taps its level
 * row, then expects the experience screen to show that title and the next group. The next group is
 * worked out from the bundled seed JSON.
 */
package com.mivarex.forum.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivarex.forum.AppTestRunner;
import com.mivarex.forum.MainActivity;
import com.mivarex.forum.R;
import com.mivarex.forum.Screens;
import com.mivarex.forum.data.UserInfo;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The my tab's medal wall and the profile's experience screen, each opened from the row the user taps. */
@RunWith(AppTestRunner.class)
public class MedalsAndLevelsTest {

    @Test
    public void medalWallHeaderCountsTheLitMedals() throws Exception {
        UserInfo user = Screens.signIn(1);
        MedalWallActivity wall = openFromMyTab(user, R.id.medal_wall_view, MedalWallActivity.class);

        // The server's own count of the medals the user holds (3 for user 1: two common, one rare).
        String header = wall.getString(R.string.medals_unlocked, user.getMedalsUnlocked());
        // Waits only for the header view to exist; its text is then compared to the expected
        // format exactly.
        assertTrue("the wall loads", Screens.waitUntil(() -> wall.findViewById(R.id.tv_medal_unlocked) != null));
        assertEquals(header, ((TextView) wall.findViewById(R.id.tv_medal_unlocked)).getText().toString());
    }

    @Test
    public void experienceScreenShowsTheLevelAndTheNextOne() throws Exception {
        UserInfo user = Screens.signIn(2);
        MyInfoActivity info = openFromMyTab(user, R.id.username, MyInfoActivity.class);
        // The expected level is the group name from the signed-in user's profile.
        String level = user.getProfile().getGroupname();
        assertTrue("the profile shows " + level, Screens.waitForText(() -> info.findViewById(R.id.vg_level), level));
        info.findViewById(R.id.vg_level).performClick();
        // The level row's click starts the experience screen, which is built here from the
        // recorded intent.
        UserExActivity experience = Robolectric.buildActivity(UserExActivity.class, shadowOf(info).getNextStartedActivity())
                .setup().get();

        assertTrue("the experience screen loads",
                Screens.waitUntil(() -> experience.findViewById(R.id.userExCurrentGroupLevelTv) != null));
        assertEquals(level, text(experience, R.id.userExCurrentGroupLevelTv));
        // The next level comes from the seed file, not from the app, so a wrong lookup in the app
        // shows as a mismatch.
        assertEquals(nextGroup(level), text(experience, R.id.userExNextGroupLevelTv));
    }

    /**
     * Opens the main screen's my tab and, once it shows the signed-in user, taps the row holding the view; builds the
     * screen that starts.
     */
    private static <T extends Activity> T openFromMyTab(UserInfo user, int inRow, Class<T> screen) throws InterruptedException {
        Screens.grantPermissions();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.vg_profile).performClick();
        assertTrue("the my tab shows " + user.getUsername(),
                Screens.waitForText(() -> main.findViewById(R.id.mainViewpager), user.getUsername()));
        View row = main.findViewById(inRow);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
        // Takes the intent the row's click recorded on the main activity; the screen is then built
        // and set up from it.
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The seed's member group that starts where the named one ends. */
    private static String nextGroup(String title) throws Exception {
        JsonObject seed;
        // The leading slash resolves the path from the classpath root; the seed is read as UTF-8
        // because group titles are compared as strings.
        try (Reader in = new InputStreamReader(MedalsAndLevelsTest.class.getResourceAsStream("/forumstub/forum-seed.json"),
                StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        }
        // Stays -1 until a group with the given title is found; if several match, the last one
        // wins.
        long upTo = -1;
        for (JsonElement g : seed.getAsJsonArray("usergroups")) {
            JsonObject group = g.getAsJsonObject();
            if (group.get("grouptitle").getAsString().equals(title)) upTo = group.get("creditslower").getAsLong();
        }
        for (JsonElement g : seed.getAsJsonArray("usergroups")) {
            JsonObject group = g.getAsJsonObject();
            // The next group is the one whose creditshigher equals the current group's
            // creditslower. For example, a current creditslower of 200 selects the group with
            // creditshigher 200.
            if (group.get("creditshigher").getAsLong() == upTo) return group.get("grouptitle").getAsString();
        }
        // Also reached when the title is not in the seed, since no group is expected to have
        // creditshigher -1.
        throw new AssertionError("no group after " + title);
    }
}
