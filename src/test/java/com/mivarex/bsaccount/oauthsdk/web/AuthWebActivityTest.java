/*
 * Tests the account SDK's web sign-in under Robolectric against the stub server. A request command
 * sent through the API starts AuthWebActivity, which loads the login page. A redirect of that page
 * to the redirect URI then comes back as an intent to the app's EntryActivity, which handleIntent
 * turns into an AuthCmd.Resp for the handler. sendAuthReq and redirectTo carry the two halves, and
 * each test calls them in that order. The last test drives the app's own sign-in from MainActivity
 * and checks that only the redirect, not a broadcast from another package, logs the user in.
 */
package com.mivarex.bsaccount.oauthsdk.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import com.mivarex.bsaccount.oauthsdk.model.BSApiConfig;
import com.mivarex.bsaccount.oauthsdk.model.BaseReqCmd;
import com.mivarex.bsaccount.oauthsdk.model.BaseRespCmd;
import com.mivarex.bsaccount.oauthsdk.model.cmd.AuthCmd;
import com.mivarex.bsaccount.oauthsdk.openapi.BSAccountApiFactory;
import com.mivarex.bsaccount.oauthsdk.openapi.IBSAPI;
import com.mivarex.bsaccount.oauthsdk.openapi.IBSAPICmdHandler;
import com.mivarex.forum.App;
import com.mivarex.forum.MainActivity;
import com.mivarex.forum.Screens;
import com.mivarex.forum.Util;
import com.mivarex.forum.bsapi.EntryActivity;
import com.mivarex.forum.data.UserInfo;
import forumstub.LoginCodes;
import forumstub.TestServer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kotlin.Unit;
import org.junit.Before;
import org.junit.Test;
import com.mivarex.forum.AppTestRunner;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Web sign-in: the SDK opens the account login page and hands the page's redirect back to the app. */
@RunWith(AppTestRunner.class)
public class AuthWebActivityTest {
    /**
     * The request names this redirect; the login page's query must carry it back unchanged, and
     * the error test builds its redirect on it.
     */
    private static final String REDIRECT_URI = "http://bbs.forum.example/bsaccount";

    private Application app;
    private IBSAPI api;
    /**
     * Filled by handler.onResp in call order; tests read index 0, so a test in which no response
     * arrived fails there with an index error.
     */
    private final List<BaseRespCmd> responses = new ArrayList<>();
    /**
     * Only answers matter here, so requests handed to onReq are dropped.
     */
    private final IBSAPICmdHandler handler = new IBSAPICmdHandler() {
        @Override public void onReq(BaseReqCmd req) { }
        @Override public void onResp(BaseRespCmd resp) { responses.add(resp); }
    };

    @Before
    public void createApi() {
        // TestServer.get() is called for its effect before the API is created; its result is not
        // used here.
        TestServer.get();
        app = RuntimeEnvironment.getApplication();
        // no account app on the device: the factory gives the web channel
        api = BSAccountApiFactory.createApi(new BSApiConfig.Builder().setAppId("2882303761517").setContext(app).build());
        // Registers the same app id the config carries; the login page's client_id must match it.
        api.regApp("2882303761517");
    }

    private AuthWebActivity sendAuthReq() {
        AuthCmd.Req req = new AuthCmd.Req();
        // The scope is space-separated and must reach the login page's query as is.
        req.scope = "1 3";
        req.state = "s42";
        req.redirect_uri = REDIRECT_URI;
        // sendReqCmd returns true once it started an activity, which the application's shadow
        // records for getNextStartedActivity.
        assertTrue(api.sendReqCmd(req));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthWebActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs the activity to resumed, and idling the main looper lets work it posted run
        // before tests read the WebView.
        AuthWebActivity activity = Robolectric.buildActivity(AuthWebActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** What the WebView client is told when the page redirects to this URL. */
    private Intent redirectTo(AuthWebActivity activity, String url) {
        WebView webView = activity.getWebView();
        // Fakes a main-frame GET redirect; true means the activity takes the URL itself instead of
        // letting the WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return true; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        }));
        // After taking the redirect, the activity finishes and starts EntryActivity with the
        // answer, which is returned for handleIntent.
        assertTrue(activity.isFinishing());
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals("com.mivarex.forum.bsapi.EntryActivity", answer.getComponent().getClassName());
        return answer;
    }

    @Test
    public void authReqOpensLoginPage() {
        AuthWebActivity activity = sendAuthReq();

        Uri loaded = Uri.parse(shadowOf(activity.getWebView()).getLastLoadedUrl());
        // clearQuery leaves only scheme, host and path to compare; the query parameters are
        // checked one by one below.
        assertEquals(TestServer.get().url() + "/account/sdk/login", loaded.buildUpon().clearQuery().build().toString());
        assertEquals("2882303761517", loaded.getQueryParameter("client_id"));
        assertEquals("code", loaded.getQueryParameter("response_type"));
        assertEquals("1 3", loaded.getQueryParameter("scope"));
        assertEquals("s42", loaded.getQueryParameter("state"));
        assertEquals(REDIRECT_URI, loaded.getQueryParameter("redirect_uri"));
        // The request sets no skip_confirm, so "false" is what the SDK sends when none is given.
        assertEquals("false", loaded.getQueryParameter("skip_confirm"));
    }

    @Test
    public void loginPageRedirectReturnsCodeToHandler() throws Exception {
        AuthWebActivity activity = sendAuthReq();
        // Fetches the login page outside the WebView with redirects off, so the 302's Location,
        // the redirect URI with a code, can be fed to redirectTo as the page would send it.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(activity.getWebView()).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String location = page.getHeaderField("Location");

        assertTrue(api.handleIntent(redirectTo(activity, location), handler));

        AuthCmd.Resp resp = (AuthCmd.Resp) responses.get(0);
        assertEquals(BaseRespCmd.ErrCode.CODE_AUTH_OK, resp.errCode);
        // The response's token is exactly the code parameter of that Location, and it must not be
        // empty.
        assertEquals(Uri.parse(location).getQueryParameter("code"), resp.token);
        assertTrue(resp.token.length() > 0);
        assertEquals("s42", resp.state);
    }

    @Test
    public void errorRedirectArrivesAsErrorResponse() {
        AuthWebActivity activity = sendAuthReq();

        // An errCode of -5 in the redirect arrives as CODE_AUTH_DENIED with no token.
        assertTrue(api.handleIntent(redirectTo(activity, REDIRECT_URI + "?errCode=-5&state=s42"), handler));

        AuthCmd.Resp resp = (AuthCmd.Resp) responses.get(0);
        assertEquals(BaseRespCmd.ErrCode.CODE_AUTH_DENIED, resp.errCode);
        assertNull(resp.token);
    }

    @Test
    public void onlyTheAccountSdksAnswerThroughTheAppSignsIn() throws Exception {
        // Permissions are granted first, as on a device where the user already allowed them.
        Screens.grantPermissions();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<UserInfo> signedIn = new ArrayList<>();
        // The callback collects each signed-in user; the end of the test expects exactly one.
        Util.Companion.useBSAccount(main, user -> { signedIn.add(user); return Unit.INSTANCE; });

        // another installed app sends the token broadcast, with a code good for the forum's sign-in
        PackageInfo otherApp = new PackageInfo();
        otherApp.packageName = "org.example.other";
        shadowOf(app.getPackageManager()).installPackage(otherApp);
        // The broadcast comes from another package's context and carries a valid code for user 1.
        app.createPackageContext(otherApp.packageName, 0).sendBroadcast(
                new Intent(Util.Companion.getGET_TOKEN_BCR()).putExtra("my_token", LoginCodes.issue(1)));
        // waitUntil gives false only after its full 10 s, so this check waits that long while the
        // app must stay logged out.
        assertFalse(Screens.waitUntil(() -> App.Companion.getForumRepository().isLoggedIn()));

        // the login page's redirect, handed to the app's EntryActivity, signs in
        AuthWebActivity login = Robolectric.buildActivity(AuthWebActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Same 302 trick as above: the Location header is the redirect the WebView would get.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(login.getWebView()).getLastLoadedUrl())
                .openConnection();
        page.setInstanceFollowRedirects(false);
        // Building EntryActivity with the redirect intent is what signs in.
        Robolectric.buildActivity(EntryActivity.class, redirectTo(login, page.getHeaderField("Location"))).setup();
        // Both the repository's login state and a single callback must hold before the wait ends.
        assertTrue(Screens.waitUntil(() -> App.Companion.getForumRepository().isLoggedIn() && signedIn.size() == 1));
    }
}
