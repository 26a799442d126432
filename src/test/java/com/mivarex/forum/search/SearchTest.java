/*
 * Checks search end to end against the stub server. The expected thread subject and forum name are
 * first looked up in the server's own data. Then the home tab's search button opens
 * SearchActivity, the word is searched, and both names must show. A second SearchActivity built
 * from the same intent must then list the word under its history heading.
 */
package com.mivarex.forum.search;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import com.google.gson.JsonElement;
import com.mivarex.forum.AppTestRunner;
import com.mivarex.forum.MainActivity;
import com.mivarex.forum.R;
import com.mivarex.forum.Screens;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Search from the home tab: a word's threads and related forum, and the word kept in the history. */
@RunWith(AppTestRunner.class)
public class SearchTest {

    @Test
    public void findsAWordsThreadsAndForumAndKeepsTheWord() throws Exception {
        String word = "攻略";
        String forum = null;
        String thread = null;
        // Keeps the last forum whose name contains the word. If none does, forum stays null and
        // the later String.contains(null) throws, so the stub data must hold a match.
        for (JsonElement f : Screens.api("forumindex").getAsJsonArray("forumlist")) {
            if (f.getAsJsonObject().get("name").getAsString().contains(word)) forum = f.getAsJsonObject().get("name").getAsString();
        }
        // Does the same for thread subjects, over one page of up to 100 items.
        for (JsonElement t : Screens.api("appinformation4&page=1&pagesize=100").getAsJsonArray("infomation_list")) {
            if (t.getAsJsonObject().get("subject").getAsString().contains(word)) thread = t.getAsJsonObject().get("subject").getAsString();
        }
        Screens.grantPermissions();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home tab's fragment has no view until the main looper has run its creation, so the
        // test waits for it.
        assertTrue(Screens.waitUntil(() -> main.adapter.getItem(0).getView() != null));
        main.adapter.getItem(0).getView().findViewById(R.id.searchButtonIV).performClick();
        // Robolectric records the Intent the tap started instead of launching it, so the test
        // builds SearchActivity from that Intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started).setup().get();
        ((EditText) search.findViewById(R.id.searchET)).setText(word);
        search.findViewById(R.id.searchButtonTV).performClick();
        View root = search.getWindow().getDecorView();
        assertTrue(Screens.waitForText(() -> root, thread));
        assertTrue(Screens.waitForText(() -> root, forum));

        // Nothing is typed into this fresh activity, so the word can appear only as the history
        // the first search kept.
        SearchActivity again = Robolectric.buildActivity(SearchActivity.class, started).setup().get();
        assertTrue(Screens.waitForText(() -> again.getWindow().getDecorView(), again.getString(R.string.search_history)));
        assertTrue(Screens.texts(again.getWindow().getDecorView()).contains(word));
    }
}
