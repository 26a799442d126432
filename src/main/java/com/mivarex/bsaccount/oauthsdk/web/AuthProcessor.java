/*
 * Turns a WeChat SDK authorization response into an in-app broadcast that the auth web page
 * listens for. handleRespFromWechat accepts only a SendAuth.Resp whose transaction equals
 * TRANSACTION_BSA_OAUTH and hands it to handleAuthRespFromWechat. That method broadcasts
 * ACTION_BROADCAST_OAUTH carrying the success flag, code, state and platform under the KEY_
 * constants, which AuthWebActivityBase's receiver reads back.
 */
package com.mivarex.bsaccount.oauthsdk.web;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class AuthProcessor {

    /**
     * Transaction of auth requests sent by the sdk.
     * */
    public static final String TRANSACTION_BSA_OAUTH = "auth_from_bsa_oauth";

    /**
     * Action of the broadcast built in handleAuthRespFromWechat; AuthWebActivityBase registers its
     * receiver with an IntentFilter on this exact string.
     */
    public static final String ACTION_BROADCAST_OAUTH = "com.mivarex.action.broadcast.oauth";

    public static final String KEY_AUTH_SUCCESS = "auth_success";
    public static final String KEY_AUTH_PLATFORM = "auth_platform";

    // parameters
    public static final String KEY_AUTH_CODE = "code";
    public static final String KEY_STATE = "state";

    // Platform represents for oauth action
    public static final String AUTH_PLATFORM_WECHAT = "wechat";


    /**
     * Returns true only when the response was broadcast; null arguments, other response types or
     * another transaction give false and send nothing.
     */
    public static boolean handleRespFromWechat(Context context, BaseResp baseResp) {
        if (context == null || baseResp == null) {
            Log.e("AuthProcessor", "param error");
            return false;
        }
        if (baseResp instanceof SendAuth.Resp
                && TextUtils.equals(baseResp.transaction, TRANSACTION_BSA_OAUTH)) {
            return handleAuthRespFromWechat(context, (SendAuth.Resp) baseResp);
        }

        return false;
    }

    private static boolean handleAuthRespFromWechat(Context context, SendAuth.Resp resp) {

        Intent intent = new Intent(ACTION_BROADCAST_OAUTH);
        // Limiting the broadcast to the caller's own package pairs with the not-exported receiver
        // registration, so only this app's receiver gets the code.
        intent.setPackage(context.getPackageName());
        // Stored as a boolean: true only for ERR_OK, so a cancel or denial both arrive as false.
        intent.putExtra(KEY_AUTH_SUCCESS, resp.errCode == BaseResp.ErrCode.ERR_OK);
        intent.putExtra(KEY_AUTH_CODE, resp.code);
        intent.putExtra(KEY_STATE, resp.state);
        intent.putExtra(KEY_AUTH_PLATFORM, AuthProcessor.AUTH_PLATFORM_WECHAT);
        context.sendBroadcast(intent);
        return true;
    }

}
