// Stand-in for the Xiaomi account sign-in SDK (com.xiaomi.account.openauth), a sign-in service that is not rebuilt
// here. startGetAccessToken and fastOAuth authorize at once as the stand-in's one Xiaomi account (miuid 880001, the
// forum seed's user 4), with an access token and mac key the stand-in makes up (no real key or account);
// callOpenApi answers that account's profile for /user/profile and a cancel for any other path.
package com.xiaomi.account.openauth;

import android.app.Activity;
import android.content.Context;

import java.util.UUID;

public class XiaomiOAuthorize {
    private static final long ACCOUNT_USER_ID = 880001;
    private static final String ACCOUNT_NICK = "小米老用户";

    public XiaomiOAuthorize setAppId(long appId) {
        return this;
    }

    public XiaomiOAuthorize setRedirectUrl(String redirectUrl) {
        return this;
    }

    public XiaomiOAuthorize setScope(int[] scope) {
        return this;
    }

    public XiaomiOAuthorize setSkipConfirm(boolean skipConfirm) {
        return this;
    }

    public XiaomiOAuthFuture<XiaomiOAuthResults> fastOAuth(Activity activity, String responseType) {
        return startGetAccessToken(activity);
    }

    public XiaomiOAuthFuture<XiaomiOAuthResults> startGetAccessToken(Activity activity) {
        String accessToken = UUID.randomUUID().toString();
        String macKey = UUID.randomUUID().toString().replace("-", "");
        return new XiaomiOAuthFuture<XiaomiOAuthResults>(new XiaomiOAuthResults() {
            public boolean hasError() {
                return false;
            }

            public int getErrorCode() {
                return 0;
            }

            public String getErrorMessage() {
                return null;
            }

            public String getAccessToken() {
                return accessToken;
            }

            public String getMacKey() {
                return macKey;
            }

            public String getMacAlgorithm() {
                return "HmacSHA1";
            }
        });
    }

    public XiaomiOAuthFuture<String> callOpenApi(Context context, long appId, String path, String accessToken,
                                                 String macKey, String macAlgorithm) {
        if (!"/user/profile".equals(path)) return new XiaomiOAuthFuture<>(null);
        return new XiaomiOAuthFuture<>("{\"result\":\"ok\",\"code\":0,\"description\":\"\",\"data\":{\"userId\":"
                + ACCOUNT_USER_ID + ",\"miliaoNick\":\"" + ACCOUNT_NICK + "\"}}");
    }
}
