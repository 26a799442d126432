/*
 * Sends an authorization request to a web login activity inside the host app, and checks the
 * result intents that come back. sendReqCmd turns a request command into a Bundle. It rewrites
 * that bundle into OAuth query parameters, builds a login URL from them, and hands the bundle to
 * BSCmdSenderV1 aimed at the configured activity class. handleIntent is the return path: it
 * recomputes a checksum from the intent's content, SDK version and package, and passes type-1
 * results to the handler as an AuthCmd.Resp. The register, unregister, send and handle methods all
 * throw IllegalStateException once detached is set.
 */
package com.mivarex.bsaccount.oauthsdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.mivarex.bsaccount.oauthsdk.channel.BSCmdSenderV1;
import com.mivarex.bsaccount.oauthsdk.channel.broadcastor.ChecksumGenerator;
import com.mivarex.bsaccount.oauthsdk.model.BSApiConfig;
import com.mivarex.bsaccount.oauthsdk.model.BaseReqCmd;
import com.mivarex.bsaccount.oauthsdk.model.BaseRespCmd;
import com.mivarex.bsaccount.oauthsdk.model.cmd.AuthCmd;
import com.mivarex.bsaccount.oauthsdk.web.AuthWebActivityBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

class BaseBsApiImplWebV1 implements IBSAPI {
    private static final String TAG = "BSA.SDK.ApiImplWeb";
    protected String appId;
    protected boolean checkSignature = false;
    protected Context context;
    /**
     * When true, the register, unregister, send and handle methods throw IllegalStateException;
     * handleIntent catches its own throw and returns false.
     */
    protected boolean detached = false;
    /**
     * Copied into each request bundle under "keepCookies" by checkAuthInfo.
     */
    private boolean keepCookies = false;

    /**
     * Its class name is the target class of every sent request; a null value makes sendReqCmd
     * throw when it calls getName.
     */
    private Class<? extends AuthWebActivityBase> authWebActivityClazz;

    /**
     * Copies the config fields as they are, without null checks on the values.
     */
    BaseBsApiImplWebV1(BSApiConfig bsApiConfig) {
        this.context = bsApiConfig.context;
        this.appId = bsApiConfig.appId;
        this.checkSignature = bsApiConfig.checkSig;
        this.authWebActivityClazz = bsApiConfig.authorizeActivityClazz;
        this.keepCookies = bsApiConfig.keepCookies;
    }

    /**
     * Puts the default locale under "_locale" only when the key is absent and the string is
     * non-empty. Its one caller passes the fresh bundle built by replaceAuthCmdReqParams, which
     * never holds that key.
     */
    private void addLocaleIfNeeded(Bundle bundle) {
        if (bundle != null && !bundle.containsKey("_locale")) {
            String localeStr = getLocaleString(Locale.getDefault());
            if (!TextUtils.isEmpty(localeStr)) {
                bundle.putString("_locale", localeStr);
            }
        }

    }

    /**
     * Changes the caller's bundle: it adds the full login URL and the keepCookies flag next to the
     * raw request keys, so it must run before the bundle is sent.
     */
    private void checkAuthInfo(Bundle bundle) {
        String url = getUrl(bundle);
        bundle.putString("url", url);
        bundle.putBoolean("keepCookies", keepCookies);
        Log.i(TAG, "url\uff1a" + url);
    }

    /**
     * Returns true only when both arrays are non-null, non-empty, the same length and equal at
     * every index. A missing checksum extra therefore fails, and {1,2} against {1,3} fails at
     * index 1.
     */
    private boolean checkSumConsistent(byte[] first, byte[] second) {
        int index;
        if (first != null && first.length != 0 && second != null && second.length != 0) {
            if (first.length != second.length) {
                Log.e("BSA.SDK.ApiImplWeb", "checkSumConsistent fail, length is different");
                return false;
            } else {
                byte[] bytes = first;
                int length = first.length;
                index = 0;

                while (index < length) {
                    byte current = bytes[index];
                    if (current == second[index]) {
                        ++index;
                    } else {
                        return false;
                    }
                }

                return true;
            }
        } else {
            Log.e("BSA.SDK.ApiImplWeb", "checkSumConsistent fail, invalid arguments");
            return false;
        }
    }

    /**
     * Joins language and country with an underscore when a country is present. For example, a
     * Chinese locale for China gives "zh_CN", and a language-only "en" locale stays "en".
     */
    private String getLocaleString(Locale locale) {
        if (locale == null) {
            return null;
        } else {
            String language = locale.getLanguage();
            String country = locale.getCountry();
            if (!TextUtils.isEmpty(country)) {
                language = String.format("%s_%s", language, country);
            }

            return language;
        }
    }

    /**
     * The system property host.bsaccount can override the default host. Every occurrence of the
     * default host inside the login URL is swapped for it before "?" and the encoded query are
     * appended.
     */
    private String getUrl(Bundle bundle) {
        String host = System.getProperty("host.bsaccount", BSApiConstants.AUTHORIZE_HOST_BASE);
        return BSApiConstants.ACCOUNT_SDK_LOGIN.replace(BSApiConstants.AUTHORIZE_HOST_BASE, host) + "?" + this.parseBundle(bundle);
    }

    /**
     * Only keys from replaceAuthCmdReqParams reach the query. Entries with an empty key or an
     * empty value are dropped, and the rest are form-encoded in UTF-8 as key=value pairs joined by
     * "&". A null bundle yields "", so the URL would end in a bare "?".
     */
    private String parseBundle(Bundle bundle) {

        if (bundle == null) {
            return "";
        } else {

            bundle = replaceAuthCmdReqParams(bundle);
            List<NameValuePair> params = new ArrayList<>();
            Iterator<String> iterator = bundle.keySet().iterator();

            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = bundle.getString(key);
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    params.add(new BasicNameValuePair(key, value));
                }
            }
            return URLEncodedUtils.format(params, "UTF-8");
        }
    }

    /**
     * Builds a new bundle instead of editing the input. client_id, response_type=code and
     * sdk_version are always set; scope, state and redirect_uri are copied only when non-empty.
     * skip_confirm is always present as "true" or "false" and falls back to "false" when its key
     * is missing. Example: scope "user_info" with skip set gives client_id, response_type=code,
     * sdk_version, scope=user_info, skip_confirm=true and _locale, for instance en_US.
     */
    private Bundle replaceAuthCmdReqParams(Bundle bundle) {
        Bundle newBundle = new Bundle();
        newBundle.putString("client_id", appId);
        newBundle.putString("response_type", "code");
        newBundle.putString("sdk_version", "5_1.7");

        if (!TextUtils.isEmpty(bundle.getString("_bsapi_authcmd_req_scope"))) {
            newBundle.putString("scope", bundle.getString("_bsapi_authcmd_req_scope"));
        }

        if (!TextUtils.isEmpty(bundle.getString("_bsapi_authcmd_req_state"))) {
            newBundle.putString("state", bundle.getString("_bsapi_authcmd_req_state"));
        }

        if (!TextUtils.isEmpty(bundle.getString("_bsapi_authcmd_req_redirect_uri"))) {
            newBundle.putString("redirect_uri", bundle.getString("_bsapi_authcmd_req_redirect_uri"));
        }

        newBundle.putString("skip_confirm", String.valueOf(bundle.getBoolean("bsapi_authcmd_req_skip_confirm")));

        addLocaleIfNeeded(newBundle);
        return newBundle;
    }

    @Override
    public boolean handleIntent(Intent intent, IBSAPICmdHandler handler) {
        try {
            if (this.detached) {
                throw new IllegalStateException("handleIntent fail, BSACMDImpl has been detached");
            } else {
                String content = intent.getStringExtra("_bsa_cmd_content");
                int sdkVersion = intent.getIntExtra("_bsa_cmd_sdkVersion", 0);
                String appPackage = intent.getStringExtra("_bsa_cmd_appPackage");
                if (appPackage != null && appPackage.length() != 0) {
                    byte[] checksum = intent.getByteArrayExtra("_bsa_cmd_checksum");
                    // The checksum is regenerated from the same three extras the intent carries,
                    // with sdkVersion falling back to 0 when absent, and must match the sent bytes
                    // exactly.
                    if (this.checkSumConsistent(checksum, ChecksumGenerator.gen(content, sdkVersion, appPackage))) {
                        int cmdType = intent.getIntExtra("_bsapi_cmd_type", 0);
                        Log.i("BSA.SDK.ApiImplWeb", "handleIntent, cmd = " + cmdType);
                        // Only command type 1, an auth response, is handled; a missing type reads
                        // as 0 and is rejected.
                        if (cmdType != 1) {
                            Log.e("BSA.SDK.ApiImplWeb", "unknown cmd = " + cmdType);
                            return false;
                        } else {

                            // The whole extras bundle goes to AuthCmd.Resp.
                            handler.onResp(new AuthCmd.Resp(intent.getExtras()));
                            return true;
                        }
                    } else {
                        Log.e("BSA.SDK.ApiImplWeb", "checksum fail");
                        return false;
                    }
                } else {
                    Log.e("BSA.SDK.ApiImplWeb", "invalid argument");
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("BSA.SDK.ApiImplWeb", "handleIntent fail, ex = " + e.getMessage());

            return false;
        }
    }

    @Override
    public boolean regApp(String appId) {
        // Delegates with a timeout of 0.
        return this.regApp(appId, 0L);
    }

    @Override
    public boolean sendReqCmd(BaseReqCmd cmd) {
        if (this.detached) {
            throw new IllegalStateException("sendReq fail, MsgImpl has been detached");
        } else if (cmd.checkArgs()) {
            Log.i("BSA.SDK.ApiImplWeb", "sendReq, req type = " + cmd.getType());
            Bundle bundle = new Bundle();
            cmd.toBundle(bundle);
            switch (cmd.getType()) {
                case 1:
                    checkAuthInfo(bundle);
                    BSCmdSenderV1.Params params = new BSCmdSenderV1.Params();
                    params.bundle = bundle;
                    // The request goes to this app's own package and the configured web activity,
                    // not to another app.
                    params.content = "bsa://sendreq?appid=" + this.appId;
                    params.targetPkgName = this.context.getPackageName();
                    params.targetClassName = authWebActivityClazz.getName();

                    return BSCmdSenderV1.send(this.context, params);
                default:
                    return false;
            }
        }

        Log.e("BSA.SDK.ApiImplWeb", "sendReqCmd checkArgs fail");
        return false;
    }

    @Override
    public boolean sendRespCmd(BaseRespCmd baseRespCmd) {
        return false;
    }

    @Override
    public void unregApp() {
        if (this.detached) {
            throw new IllegalStateException("unregisterApp fail, MsgImpl has been detached");
        } else {
            Log.d("BSA.SDK.ApiImplWeb", "unregisterApp, appId = " + this.appId);
            if (this.appId != null && this.appId.length() != 0) {

                Log.d("BSA.SDK.ApiImplWeb", "unregister app " + this.context.getPackageName());
            } else {
                Log.e("BSA.SDK.ApiImplWeb", "unregisterApp fail, appId is empty");
            }
        }
    }

    @Override
    public boolean isBSAccountInstalled() {
        return false;
    }

    @Override
    public boolean regApp(String appId, long timeout) {
        if (this.detached) {
            throw new IllegalStateException("registerApp fail, MsgImpl has been detached");
        } else {

            Log.d("BSA.SDK.ApiImplWeb", "registerApp");
            if (appId != null) {
                this.appId = appId;
            }

            Log.d("BSA.SDK.ApiImplWeb", "register app " + this.context.getPackageName());

            return true;
        }
    }
}
