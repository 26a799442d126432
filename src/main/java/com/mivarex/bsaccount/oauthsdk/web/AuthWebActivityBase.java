/*
 * Hosts the OAuth login page in a WebView and returns its outcome both through setResult and
 * through BSCmdSenderV1 to the package named in the intent. onCreate checks the intent, configures
 * the WebView, reads url, keepCookies, target package and redirect uri extras, registers the auth
 * receiver and loads the page. AuthorizeWebViewClient watches navigation: a URL matching the
 * third-party redirect prefix is parsed by AuthWebUrlParser and, when it carries code or errCode,
 * ends the flow through setResultAndFinish. The page can ask for QQ or WeChat login through the
 * bsaAuth JavaScript object, and a WeChat code comes back through the AuthProcessor broadcast and
 * is pushed into the page. Subclasses supply the progress and error UI.
 */
package com.mivarex.bsaccount.oauthsdk.web;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.mivarex.bsaccount.oauthsdk.channel.BSCmdSenderV1;
import com.mivarex.bsaccount.oauthsdk.constants.SdkConstants;
import com.mivarex.bsaccount.oauthsdk.model.cmd.AuthCmd;
import com.mivarex.bsaccount.oauthsdk.utils.AuthPlatformUtils;
import com.mivarex.bsaccount.oauthsdk.utils.CommonUtil;
import com.mivarex.bsaccount.oauthsdk.utils.LogUtils;
import com.mivarex.bsaccount.oauthsdk.utils.ToastUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * Web page for the OAuth authorization. When the page is redirected to the
 * redirect uri of the 3rd party app, the result is sent back to that app.
 */
public abstract class AuthWebActivityBase extends Activity {

    /**
     * Page loaded by refreshWebView; read from the "url" extra in onCreate.
     */
    private String mUrl;
    /**
     * When false, session cookies are cleared on a fresh start and again when a result is sent.
     */
    private boolean mKeepCookies = false;
    /**
     * Package that sendResult addresses the AuthCmd.Resp bundle to.
     */
    private String targetPackageName;
    private WebSettings mWebSettings;
    private WebView mWebView;
    /**
     * Lets onDestroy unregister only when registerAuthReceiver has run; the early-finish path in
     * onCreate never registers.
     */
    private boolean mAuthReceiverRegistered = false;

    public static int RESULT_SUCCESS = Activity.RESULT_OK;
    public static int RESULT_CANCEL = Activity.RESULT_CANCELED;
    /**
     * 1 is distinct from RESULT_OK (-1) and RESULT_CANCELED (0); sendResult maps any code other
     * than cancel or success with a bundle to errCode -4.
     */
    public static int RESULT_FAIL = 1;

    // 小米帐号服务地址
    private final String XIAOMI_OAUTH2_HOST = "https://account.xiaomi.com";
    // 登录URL
    private final String XIAOMI_LOGIN_URL = XIAOMI_OAUTH2_HOST + "/pass/serviceLogin";
    // 小米的domain
    private final String XIAOMI_DOMAIN = "xiaomi.com";
    // 前一次加载的URL
    private String lastLoadedUrl;
    // 最后一次重载的URL
    private String reLoadedUrl;

    protected abstract void onShowErrorUI();

    protected abstract void onHideErrorUI();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Failing the check finishes before any WebView or receiver exists, so onDestroy then sees
        // mWebView null and the receiver flag false.
        if (!new ParcelableAttackGuardian().safeCheck(this)) {
            finish();
            return;
        }

        mWebView = new WebView(this);

        // 使用广角模式，就可以根据分辨率设置页面大小
         mWebSettings = mWebView.getSettings();
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setUseWideViewPort(true);

        // Allow mixed content
        mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // 使用javascript，WebView默认不支持javascript
        mWebSettings.setJavaScriptEnabled(true);

        // 设置缩放
        mWebSettings.setBuiltInZoomControls(true);
        mWebSettings.setDisplayZoomControls(false);

        // Enable remote debugging via chrome inspect in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Append the standard user agent.
        appendPassportUserAgent();

        // 接受url参数
        Intent intent = getIntent();
        mUrl = intent.getStringExtra("url");
        mKeepCookies = intent.getBooleanExtra("keepCookies", false);
        targetPackageName = intent.getStringExtra("_bsa_cmd_appPackage");

        // 传入的KEEP_COOKIES为false，才会执行清除cookies
        if (savedInstanceState == null) {
            removeCookiesIfNeeded();
        }

        String redirectUrlOf3rdPartyApp = intent.getStringExtra("_bsapi_authcmd_req_redirect_uri");
        // remove query, fragment part of the redirect uri to identify the exact one
        redirectUrlOf3rdPartyApp = CommonUtil.getUrlWithoutParams(redirectUrlOf3rdPartyApp);
        Log.i("AuthWebActivityBase", "redirectUrlOf3rdPartyApp: " + redirectUrlOf3rdPartyApp);
        // The stripped redirect is what shouldOverrideUrlLoading compares against, so the full
        // callback URL with its query still matches by prefix.
        mWebView.setWebViewClient(new AuthorizeWebViewClient(redirectUrlOf3rdPartyApp));

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                onUpdateProgress(newProgress);
            }
        });

        // Exposes BSAAuth to page scripts as window.bsaAuth, the entry point for QQ and WeChat
        // login.
        mWebView.addJavascriptInterface(new BSAAuth(), "bsaAuth");
        CookieManager.getInstance().setAcceptCookie(true);

        // Registered before loading so a WeChat code broadcast can reach the page at any point in
        // the flow.
        registerAuthReceiver();
        // 使用方法重载页面，因为可能需要重写
        refreshWebView(false);
    }

    protected abstract void onShowProgress();

    protected abstract void onHideProgress();

    protected abstract void onUpdateProgress(int newProgress);

    @Override
    protected void onDestroy() {

        // The WebView is destroyed and cleared here; every later page callback checks mWebView for
        // null.
        if (mWebView != null) {
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }

        if (mAuthReceiverRegistered) {
            unregisterReceiver(authReceiver);
            mAuthReceiverRegistered = false;
        }

        AuthPlatformUtils.getInstance().logoutQQ(this);
        AuthPlatformUtils.getInstance().unregisterWechat(this);

        super.onDestroy();
    }

    /**
     * 添加Passport标准UA
     */
    private void appendPassportUserAgent() {
        // An empty default user agent is left as it is rather than replaced by the suffix alone.
        String userAgent = mWebSettings.getUserAgentString();
        if (!TextUtils.isEmpty(userAgent)) {
            StringBuilder sb = new StringBuilder();
            sb.append(userAgent);
            sb.append(" Passport/OAuthSDK/1.7");
            sb.append(" bs/OAuthSDK/VersionCode/5");
            mWebSettings.setUserAgentString(sb.toString());
        }
    }

    private StringBuilder mStringBuilder = new StringBuilder();

    /**
     * Drives the progress and error hooks and catches the navigation to the third-party redirect
     * uri.
     */
    class AuthorizeWebViewClient extends WebViewClient {

        private final String mRedirectUrlOf3rdPartyApp;

        AuthorizeWebViewClient(String redirectUrlOf3rdPartyApp) {
            mRedirectUrlOf3rdPartyApp = redirectUrlOf3rdPartyApp;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            onHideProgress();
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // 重载当前页面（仅针对XIAOMI_LOGIN_URL的情况，且同一URL只处理一次）
            if (!TextUtils.equals(reLoadedUrl, url) && reloadXiaomiLoginUrl(url)) {
                reLoadedUrl = url;
                view.reload();
            }

            // Updated after the check, so reloadXiaomiLoginUrl compares the new URL with the page
            // loaded before it.
            lastLoadedUrl = url;
            onShowProgress();

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The error UI stays until refreshWebView calls onHideErrorUI.
            onShowErrorUI();

            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            onShowErrorUI();

            super.onReceivedSslError(view, handler, error);
        }

        /**
         * For Android N and beyond.
         *
         * @param view    the WebView which calls back the method
         * @param request the WebResourceRequest which calls back the method
         * @return whether the WebView should cancel this url loading request
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            String url = request.getUrl().toString();
            // !!! Attention. should be ignore case !!!
            if(mRedirectUrlOf3rdPartyApp != null && !url.toLowerCase().startsWith(mRedirectUrlOf3rdPartyApp.toLowerCase())){
                return super.shouldOverrideUrlLoading(view, request);
            }

            mStringBuilder.append(url + "\n");

            Bundle bundle;
            // Null unless the query contains code or errCode; in that case the navigation goes
            // ahead as usual.
            bundle = AuthWebUrlParser.parse(url);
            if (bundle != null) {
                Log.i("AuthWebActivityBase", "success bundle keys: " + bundle.keySet());
                setResultAndFinish(RESULT_SUCCESS, bundle);
                // Returning true keeps the WebView from loading the redirect while the activity
                // finishes.
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    /**
     * True only when url contains XIAOMI_LOGIN_URL, the previous page was outside XIAOMI_DOMAIN,
     * and the cookies for XIAOMI_OAUTH2_HOST contain passToken or oauth2.0_serviceToken; empty url
     * or no previous page gives false.
     */
    private boolean reloadXiaomiLoginUrl(String url) {

        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(lastLoadedUrl)) {
            return false;
        }
        String cookie = CookieManager.getInstance().getCookie(XIAOMI_OAUTH2_HOST);
        // 前一次跳转未加载xiaomi.com域，且本次跳转需要重新加载serviceLogin页面，且已经在CookieManager里保存了passToken或oauth2.0_serviceToken
        return url.contains(XIAOMI_LOGIN_URL) && !lastLoadedUrl.contains(XIAOMI_DOMAIN) && cookie != null && (cookie.contains("passToken") || cookie.contains("oauth2.0_serviceToken"));
    }

    protected final WebView getWebView() {
        return mWebView;
    }

    /**
     * With immediately false the hide is posted to the main looper, so it runs after the current
     * message has finished.
     */
    protected final void refreshWebView(boolean immediately) {
        mWebView.loadUrl(mUrl);

        if (immediately) {
            onHideErrorUI();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onHideErrorUI();
                }
            });
        }
    }

    /**
     * 关闭WebView
     */
    private void setResultAndFinish(int resultCode, Bundle bundle) {
        Intent intent = new Intent();
        if (bundle != null) intent.putExtras(bundle);

        setResult(resultCode, intent);

        sendResult(resultCode, bundle);
        removeCookiesIfNeeded();

        finish();
    }

    /**
     * Maps the outcome to AuthCmd.Resp: cancel gives errCode -1; success with a bundle {code=abc,
     * state=s} gives token abc, state s and errCode 0, since errCode defaults to "0"; anything
     * else gives -4.
     */
    private void sendResult(int resultCode, Bundle bundle) {
        Bundle returnBundle = new Bundle();
        if (resultCode == RESULT_CANCEL) {
            AuthCmd.Resp resp = new AuthCmd.Resp();
            resp.errCode = -1;
            resp.toBundle(returnBundle);
        } else if (resultCode == RESULT_SUCCESS && bundle != null) {
            AuthCmd.Resp resp = new AuthCmd.Resp();
            resp.token = bundle.getString("code");
            resp.state = bundle.getString("state");
            resp.errCode = Integer.parseInt(bundle.getString("errCode", "0"));
            resp.toBundle(returnBundle);
        } else {
            AuthCmd.Resp resp = new AuthCmd.Resp();
            resp.errCode = -4;
            resp.toBundle(returnBundle);
        }

        BSCmdSenderV1.Params params = new BSCmdSenderV1.Params();
        params.targetPkgName = targetPackageName;
        params.bundle = returnBundle;
        BSCmdSenderV1.send(this, params);
    }

    private void removeCookiesIfNeeded() {
        if (!mKeepCookies) {
            // Removes only session cookies; persistent cookies stay. The null argument means no
            // completion callback.
            CookieManager.getInstance().removeSessionCookies(null);
        }
    }

    /**
     * Methods are called by page scripts on a WebView background thread, so each one moves its
     * work to the UI thread with runOnUiThread.
     */
    private class BSAAuth {
        @JavascriptInterface
        public void getQQAccessToken() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtils.logInfo("getQQAccessToken");
                    if (!authViaQQ()) {
                        onQQAuthError();
                    }
                }
            });
        }

        @JavascriptInterface
        public void getWechatAuthCode() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtils.logInfo("getWechatAuthCode");
                    if (!authViaWechat()) {
                        onWechatAuthError();
                    }
                }
            });
        }
    }

    // 处理app内快捷登录模块

    private boolean authViaQQ() {
        boolean authResult;
        if (!AuthPlatformUtils.getInstance().isQQInstalled(this)) {
            authResult = false;
            ToastUtils.showShort(this, SdkConstants.INFO_INSTALL_APP_FIRST);
        } else {
            authResult = AuthPlatformUtils.getInstance().loginQQ(this, qqLoginListener);
        }
        return authResult;
    }

    /**
     * Returns whatever sendAuthToWechat reports; the code itself arrives later through
     * authReceiver.
     */
    private boolean authViaWechat() {

        boolean authResult;
        if (!AuthPlatformUtils.getInstance().isWXAppInstalled(this)) {
            authResult = false;
            ToastUtils.showShort(this, SdkConstants.INFO_INSTALL_APP_FIRST);
        } else {
            authResult = AuthPlatformUtils.getInstance().sendAuthToWechat(this);
        }
        return authResult;
    }

    /**
     * Skipped once the WebView is gone or the activity is finishing; otherwise it runs the page's
     * QQAuthorizationFailed function.
     */
    private void onQQAuthError() {
        if (mWebView == null || isFinishing()) {
            return;
        }
        LogUtils.logInfo("onQQAuthError");
        mWebView.loadUrl("javascript:QQAuthorizationFailed()");
    }

    private void onWechatAuthError() {
        if (mWebView == null || isFinishing()) {
            return;
        }
        LogUtils.logInfo("onWechatAuthError");
        mWebView.loadUrl("javascript:WeChatAuthorizationFailed()");
    }

    private void passWechatCodeToWeb(String authCode) {
        if (mWebView == null || isFinishing()) {
            return;
        }
        LogUtils.logInfo("passWechatCodeToWeb");
        // the code comes from a broadcast, so it is quoted as a JS string literal
        mWebView.evaluateJavascript("returnWechatAuthCode(" + JSONObject.quote(String.valueOf(authCode)) + ")", null);
    }

    // QQ登录结果不在此处理
    private IUiListener qqLoginListener = new IUiListener() {

        @Override
        public void onComplete(Object response) {
        }

        @Override
        public void onError(UiError uiError) {
        }

        @Override
        public void onCancel() {
        }
    };

    /**
     * Only broadcasts tagged with the WeChat platform are acted on; others are logged and ignored.
     */
    private BroadcastReceiver authReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String platform = intent.getStringExtra(AuthProcessor.KEY_AUTH_PLATFORM);
            boolean authSuccess = intent.getBooleanExtra(AuthProcessor.KEY_AUTH_SUCCESS, false);
            LogUtils.logInfo("receive auth platform: " + platform + ", authSuccess: " + authSuccess);
            if (TextUtils.equals(platform, AuthProcessor.AUTH_PLATFORM_WECHAT)) {
                // for wechat
                if (authSuccess) {
                    String code = intent.getStringExtra(AuthProcessor.KEY_AUTH_CODE);
                    passWechatCodeToWeb(code);
                } else {
                    onWechatAuthError();
                    // The page is told of the failure first, then the user sees a short toast.
                    ToastUtils.showShort(context, "授权失败");
                }
            }
        }
    };

    private void registerAuthReceiver(){
        IntentFilter filter = new IntentFilter(AuthProcessor.ACTION_BROADCAST_OAUTH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED on API 33+ admits only broadcasts from this app, matching the
            // package set by AuthProcessor.
            registerReceiver(authReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(authReceiver, filter);
        }
        mAuthReceiverRegistered = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // QQ login / api request codes
        if (requestCode == 11101 || requestCode == 10102) {
            // Forwards the QQ SDK's activity result so the QQ SDK can finish handling its login
            // result.
            Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // 若当前有上一个页面就先回退上一个页面
        if (mWebView.canGoBack()){
            mWebView.goBack();
            return;
        }
        setResultAndFinish(RESULT_CANCEL, null);
    }
}
