/*
 * Implements IBSAPI by talking directly to the installed BSA app. Registration and unregistration
 * go out as Castor broadcasts. Requests are bundled with a token read from the app's content
 * provider and sent to its entry activity through BSCmdSenderV1. Replies arrive as intents, which
 * handleIntent verifies by checksum before turning them into AuthCmd responses. Every outgoing
 * call first checks the BSA package signature through BSApiImplComm, and the appId set at
 * construction can be replaced by regApp for all later calls.
 */
package com.mivarex.bsaccount.oauthsdk.openapi;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.mivarex.bsaccount.oauthsdk.channel.BSCmdSenderV1;
import com.mivarex.bsaccount.oauthsdk.channel.broadcastor.Castor;
import com.mivarex.bsaccount.oauthsdk.channel.broadcastor.ChecksumGenerator;
import com.mivarex.bsaccount.oauthsdk.model.BaseReqCmd;
import com.mivarex.bsaccount.oauthsdk.model.BaseRespCmd;
import com.mivarex.bsaccount.oauthsdk.model.cmd.AuthCmd;

class BaseBSApiImplV1 implements IBSAPI {
    protected Context context;
    protected String appId;
    /**
     * Passed through to every signature check; the constructor always overwrites this default.
     */
    protected boolean checkSignature = false;
    /**
     * Once true, handleIntent, regApp, sendReqCmd and unregApp throw IllegalStateException;
     * handleIntent catches its own throw and returns false instead.
     */
    protected boolean detached = false;

    BaseBSApiImplV1(Context context, String appId, boolean checkSignature) {
        Log.d("BSA.SDK.ApiImplV1", "<---init- app, checkSignature = " + checkSignature);
        this.context = context;
        this.appId = appId;
        this.checkSignature = checkSignature;
    }

    /**
     * Compares byte by byte, and a null or empty array on either side counts as a mismatch, so a
     * missing checksum extra never passes. Example: {1,2} against {1,2,3} fails on length, and
     * {1,2} against {1,3} fails at index 1.
     */
    private boolean checkSumConsistent(byte[] checksum1, byte[] checksum2) {
        if (checksum1 != null && checksum1.length != 0 && checksum2 != null && checksum2.length != 0) {
            if (checksum1.length != checksum2.length) {
                Log.e("BSA.SDK.ApiImplV1", "checkSumConsistent fail, length is different");
                return false;
            } else {
                int i = 0;

                for (int len = checksum1.length; i < len; ++i) {
                    if (checksum1[i] != checksum2[i]) {
                        return false;
                    }
                }

                return true;
            }
        } else {
            Log.e("BSA.SDK.ApiImplV1", "checkSumConsistent fail, invalid arguments");
            return false;
        }
    }

    /**
     * Queries the BSA provider with the appId and a fixed second selection argument. Returns
     * column 0 of the first row, or null when there is no cursor or no rows.
     */
    private String getTokenFromBSA(Context context) {
        Log.i("BSA.SDK.ApiImplV1", "getTokenFromBSA");
        String token = null;
        Uri uri = Uri.parse("content://com.mivarex.bsaccount.sdk.comm.provider/genTokenForSdk");
        String[] selectionArgs = new String[]{appId, "334j3k3"};
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, null, null, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            token = cursor.getString(0);
            Log.i("BSA.SDK.ApiImplV1", "getTokenFromBSA token received: " + (token != null));
            cursor.close();
            return token;
        }
        // Reached only when the cursor is null or empty; it is still closed here so that both
        // paths release it.
        if (cursor != null) {
            cursor.close();
        }
        return token;
    }

    @Override
    public boolean handleIntent(Intent data, IBSAPICmdHandler handler) {
        // Any exception here, including the detached IllegalStateException thrown below, is logged
        // and reported as false.
        try {
            if (!BSApiImplComm.isIntentFromBSA(data, "com.mivarex.bsa.openapi.token")) {
                Log.i("BSA.SDK.ApiImplV1", "handleIntent fail, intent not from bsa msg");
                return false;
            } else if (this.detached) {
                throw new IllegalStateException("handleIntent fail, BSACMDImpl has been detached");
            } else {
                String content = data.getStringExtra("_bsa_cmd_content");
                int sdkVersion = data.getIntExtra("_bsa_cmd_sdkVersion", 0);
                String appPackage = data.getStringExtra("_bsa_cmd_appPackage");
                // An absent or empty sender package is rejected before the checksum is computed.
                if (appPackage != null && appPackage.length() != 0) {
                    byte[] checksum = data.getByteArrayExtra("_bsa_cmd_checksum");
                    // The checksum is recomputed from the same content, sdkVersion and appPackage
                    // extras, so the intent passes only if the sender hashed exactly these three
                    // values with the same generator.
                    byte[] genChecksum = ChecksumGenerator.gen(content, sdkVersion, appPackage);
                    if (!this.checkSumConsistent(checksum, genChecksum)) {
                        Log.e("BSA.SDK.ApiImplV1", "checksum fail");
                        return false;
                    } else {
                        // A missing type reads as 0 and falls to the default branch; only type 1
                        // is handled, as an AuthCmd.Resp built from all of the intent's extras.
                        int cmd = data.getIntExtra("_bsapi_cmd_type", 0);
                        Log.i("BSA.SDK.ApiImplV1", "handleIntent, cmd = " + cmd);
                        switch (cmd) {
                            case 1:
                                AuthCmd.Resp resp = new AuthCmd.Resp(data.getExtras());
                                handler.onResp(resp);
                                return true;
                            default:
                                Log.e("BSA.SDK.ApiImplV1", "unknown cmd = " + cmd);
                                return false;
                        }
                    }
                } else {
                    Log.e("BSA.SDK.ApiImplV1", "invalid argument");
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("BSA.SDK.ApiImplV1", "handleIntent fail, ex = " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean isBSAccountInstalled() {
        return false;
    }

    @Override
    public boolean regApp(String appId) {
        // Delegates with contentType 0.
        return this.regApp(appId, 0L);
    }

    @Override
    public boolean regApp(String appId, long contentType) {
        if (this.detached) {
            throw new IllegalStateException("registerApp fail, MsgImpl has been detached");
        }
        if (BSApiImplComm.validateAppSignatureForPackage(this.context, "com.mivarex.bsaccount", this.checkSignature)) {

            Log.d("BSA.SDK.ApiImplV1", "registerApp");
            // A null argument keeps the current appId; a non-null one replaces it for later
            // sendReqCmd and unregApp calls as well.
            if (appId != null) {
                this.appId = appId;
            }

            Log.d("BSA.SDK.ApiImplV1", "register app " + this.context.getPackageName());
            Castor.Msg msg = new Castor.Msg();
            msg.targetPackage = "com.mivarex.bsaccount";
            msg.action = "com.mivarex.bsaccount.openapi.Intent.ACTION_HANDLE_APP_REGISTER";
            msg.content = "bsa://registerapp?appid=" + this.appId;
            msg.supportContentType = contentType;
            // The broadcast result is the return value, so true means only that Castor sent the
            // message.
            return Castor.send(this.context, msg);
        } else {
            Log.e("BSA.SDK.ApiImplV1", "register app failed for bsa app signature check failed");
            return false;
        }
    }

    @Override
    public boolean sendReqCmd(BaseReqCmd req) {
        if (this.detached) {
            throw new IllegalStateException("sendReq fail, MsgImpl has been detached");
        }
        if (!BSApiImplComm.validateAppSignatureForPackage(this.context, "com.mivarex.bsaccount", this.checkSignature)) {
            Log.e("BSA.SDK.ApiImplV1", "sendReq failed for bsa app signature check failed");
            return false;
        }
        // Arguments are validated before any bundle or token work is done.
        if (req.checkArgs()) {
            Log.i("BSA.SDK.ApiImplV1", "sendReq, req type = " + req.getType());
            Bundle data = new Bundle();
            req.toBundle(data);
            // The provider may yield null, and that null token is passed on to the sender
            // unchanged.
            String token = this.getTokenFromBSA(this.context);
            BSCmdSenderV1.Params params = new BSCmdSenderV1.Params();
            params.bundle = data;
            // Carries the appId as it stands after any regApp replacement.
            params.content = "bsa://sendreq?appid=" + this.appId;
            params.targetPkgName = "com.mivarex.bsaccount";
            params.targetClassName = "com.mivarex.bsaccount.stub.EntryActivity";
            params.token = token;
            return BSCmdSenderV1.send(this.context, params);
        } else {
            Log.e("BSA.SDK.ApiImplV1", "sendReqCmd checkArgs fail");
            return false;
        }
    }

    @Override
    public boolean sendRespCmd(BaseRespCmd resp) {
        return false;
    }

    @Override
    public void unregApp() {
        if (this.detached) {
            throw new IllegalStateException("unregisterApp fail, MsgImpl has been detached");
        }

        if (BSApiImplComm.validateAppSignatureForPackage(this.context, "com.mivarex.bsaccount", this.checkSignature)) {
            Log.d("BSA.SDK.ApiImplV1", "unregisterApp, appId = " + this.appId);
            // Nothing is sent for a null or empty appId. Because unregApp returns nothing and
            // Castor.send's result is ignored, failures show up only in the log.
            if (this.appId != null && this.appId.length() != 0) {
                Log.d("BSA.SDK.ApiImplV1", "unregister app " + this.context.getPackageName());
                Castor.Msg msg = new Castor.Msg();
                msg.targetPackage = "com.mivarex.bsaccount";
                msg.action = "com.mivarex.bsaccount.openapi.Intent.ACTION_HANDLE_APP_UNREGISTER";
                msg.content = "bsa://unregisterapp?appid=" + this.appId;
                Castor.send(this.context, msg);
            } else {
                Log.e("BSA.SDK.ApiImplV1", "unregisterApp fail, appId is empty");
            }
        } else {
            Log.e("BSA.SDK.ApiImplV1", "unregister app failed for bsa app signature check failed");
        }
    }
}
