/*
 * Opens the task centre from the home tab, and another site's page in the in-app browser, and
 * checks what the JavaScript bridge on each WebView hands out. The task centre's bridge must
 * return the signed-in user's token. It must also start the profile screen when its page asks. A
 * page from another site must get an empty token, both in the in-app browser and after the task
 * centre itself loads that page. The webView helper finds the platform WebView inside a page
 * holder, so that Robolectric's shadow can return the interface registered under its namespace.
 */
package com.mivarex.forum.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.mivarex.forum.App;
import com.mivarex.forum.AppTestRunner;
import com.mivarex.forum.MainActivity;
import com.mivarex.forum.R;
import com.mivarex.forum.Screens;
import com.mivarex.forum.data.UserInfo;
import com.mivarex.forum.my.MyInfoActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The task centre from the home tab's task icon, and the bridge its page calls. */
@RunWith(AppTestRunner.class)
public class TaskCenterTest {

    @Test
    public void thePageGetsTheUsersTokenAndStartsTheProfile() throws Exception {
        Screens.grantPermissions();
        UserInfo user = Screens.signIn(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The icon answers once the home page has loaded.
        assertTrue(Screens.waitUntil(() -> main.findViewById(R.id.taskCenterButton) != null
                && main.findViewById(R.id.taskCenterButton).hasOnClickListeners()));
        // The click starts the task centre. Robolectric only records the intent, so the activity
        // is then built from that intent.
        main.findViewById(R.id.taskCenterButton).performClick();
        TaskCenterActivity taskCenter = Robolectric.buildActivity(TaskCenterActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(taskCenter.getString(R.string.taskCenter),
                ((TextView) taskCenter.findViewById(R.id.webTitleTv)).getText().toString());

        // The bridge is looked up on the shadow by the namespace constant, as the page's script
        // would see it.
        WebView page = webView(taskCenter.findViewById(R.id.webviewHolder));
        TaskCenterActivity.AndroidForJsInterface bridge = (TaskCenterActivity.AndroidForJsInterface)
                shadowOf(page).getJavascriptInterface(TaskCenterActivity.ANDROID_FOR_JS_NAME_SPACE);
        // The bridge method is called directly, as the page's script would call it, and must
        // return the token saved by signIn.
        assertEquals(user.getToken(), bridge.getToken());
        // The flag alone decides the target here, and the test checks only which activity gets
        // started.
        bridge.jsStartActivity(TaskCenterActivity.JS_FLAG_GO_TO_PERSONAL_INFO_PAGE, 0);
        assertEquals(MyInfoActivity.class.getName(),
                shadowOf(taskCenter).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anotherSitesPageGetsNoToken() throws Exception {
        Screens.grantPermissions();
        Screens.signIn(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // a link in a post to another site opens in the in-app browser
        App.Companion.getNavigator().handleUrlRoute(main, "https://example.org/page");
        InternalBrowser browser = Robolectric.buildActivity(InternalBrowser.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        InternalBrowser.AndroidForJsInterface browserBridge = (InternalBrowser.AndroidForJsInterface)
                shadowOf(webView(browser.findViewById(R.id.webviewHolder)))
                        .getJavascriptInterface(InternalBrowser.ANDROID_FOR_JS_NAME_SPACE);
        // The browser's bridge answers with an empty string, not null, even though a user is
        // signed in.
        assertEquals("", browserBridge.getToken());

        // the task centre's page follows a link to another site
        App.Companion.getNavigator().gotoTaskCenter(main, 0);
        TaskCenterActivity taskCenter = Robolectric.buildActivity(TaskCenterActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ViewGroup holder = taskCenter.findViewById(R.id.webviewHolder);
        TaskCenterActivity.AndroidForJsInterface bridge = (TaskCenterActivity.AndroidForJsInterface)
                shadowOf(webView(holder)).getJavascriptInterface(TaskCenterActivity.ANDROID_FOR_JS_NAME_SPACE);
        ((Html5WebView) holder.getChildAt(0)).loadUrl("https://example.org/page");
        assertEquals("", bridge.getToken());
    }

    /** The platform WebView below the view (the page's web view holds one). */
    private static WebView webView(View view) {
        // The search is depth-first, and the first WebView found is returned. It returns null for
        // a view that is neither a WebView nor a group holding one.
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
