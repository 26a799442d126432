/*
 * Starts an activity in another app's package and hands it a command through intent extras. Params
 * is a mutable holder that send reads and may change: an empty targetClassName is overwritten on
 * the caller's object. send rejects a null context or Params and an empty package, fills in a
 * default entry class, copies the caller's bundle, then adds the SDK version, the caller's
 * package, the content, a checksum and the token.
 */
package com.mivarex.bsaccount.oauthsdk.channel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.mivarex.bsaccount.oauthsdk.channel.broadcastor.ChecksumGenerator;
import com.mivarex.bsaccount.oauthsdk.utils.CommonUtil;

public class BSCmdSenderV1
{
    public static final String MM_ENTRY_PACKAGE_NAME = "com.mivarex.bsaccount";
    public static final String MM_MSG_ENTRY_CLASS_NAME = "com.mivarex.bsaccount.stub.WXEntryActivity";
    /**
     * Suffix that send appends to targetPkgName when no class is given, so package "a.b" yields
     * "a.b.bsapi.EntryActivity".
     */
    public static final String DEFAULT_ENTRY_CLASS_NAME = ".bsapi.EntryActivity";

    public static class Params
    {
        public static final int INVALID_FLAGS = -1;

        public String targetPkgName;
        public String targetClassName;
        public String content;
        public int flags;
        public Bundle bundle;
        public String token;

        public Params()
        {
            // Starts at INVALID_FLAGS.
            this.flags = -1;
        }

        public String toString()
        {
            StringBuilder localStringBuilder = new StringBuilder();
            // The token is left out of this text.
            localStringBuilder.append("targetPkgName:").append(this.targetPkgName).append(", targetClassName:").append(this.targetClassName).append(", content:").append(this.content).append(", flags:").append(this.flags).append(", bundle:").append(this.bundle);

            return localStringBuilder.toString();
        }
    }

    public static boolean send(Context context, Params params)
    {
        if ((context == null) || (params == null)) {
            Log.e("BSA.SDK.BSCmdSenderV1", "send fail, invalid params");
            return false;
        }
        if (CommonUtil.isEmptyStr(params.targetPkgName))
        {
            Log.e("BSA.SDK.BSCmdSenderV1", "send fail, invalid targetPkgName, targetPkgName = " + params.targetPkgName);

            return false;
        }
        if (CommonUtil.isEmptyStr(params.targetClassName)) {
            // The derived name is written back into params, so a reused Params keeps it on later
            // calls.
            params.targetClassName = (params.targetPkgName + ".bsapi.EntryActivity");
        }
        Log.d("BSA.SDK.BSCmdSenderV1", "send, targetPkgName = " + params.targetPkgName + ", targetClassName = " + params.targetClassName);


        Intent intent = new Intent();
        intent.setClassName(params.targetPkgName, params.targetClassName);
        if (params.bundle != null) {
            // The caller's bundle goes in first, so the _bsa_cmd_ extras written below replace any
            // keys of the same name in it.
            intent.putExtras(params.bundle);
        }
        String packageName = context.getPackageName();
        // This is Intent.FLAG_ACTIVITY_NEW_TASK, which Android requires when the context is not an
        // Activity.
        intent.setFlags(268435456);
        intent.putExtra("_bsa_cmd_sdkVersion", 5);
        intent.putExtra("_bsa_cmd_appPackage", packageName);

        intent.putExtra("_bsa_cmd_content", params.content);

        // The checksum is built from the same content, version 5 and package name placed in the
        // other extras.
        intent.putExtra("_bsa_cmd_checksum", ChecksumGenerator.gen(params.content, 5, packageName));

        intent.putExtra("_bsa_cmd_token",params.token);
        try
        {
            // If no matching activity is installed, this throws, and the catch below turns that
            // into false.
            context.startActivity(intent);
            Log.d("BSA.SDK.BSCmdSenderV1", "send bsa message, intent=" + intent);
        }
        catch (Exception localException)
        {
            Log.e("BSA.SDK.BSCmdSenderV1", "send fail, ex = " + localException.getMessage());

            return false;
        }
        return true;
    }
}
