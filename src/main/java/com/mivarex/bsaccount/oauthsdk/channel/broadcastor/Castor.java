/*
 * Broadcasts a command intent that only the package com.mivarex.bsaccount can receive. It carries
 * the same version, caller package, content and checksum extras as the activity sender, plus the
 * supported content type. When targetPackage is set, receivers must hold
 * "<targetPackage>.permission.BSA_MSG".
 */
package com.mivarex.bsaccount.oauthsdk.channel.broadcastor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.mivarex.bsaccount.oauthsdk.utils.CommonUtil;

/**
 * 传递广播
 *
 */
public class Castor {
    public static class Msg {
        public String action;
        public String targetPackage;
        public Bundle bundle;
        public String content;
        public long supportContentType;

    }

    public static boolean send(Context context, Msg req) {
        if (context == null) {
            Log.e("Castor", "send fail, invalid arguments");
            return false;
        }

        if (CommonUtil.isEmptyStr(req.action)) {
            Log.e("Castor", "send fail, action is null");
            return false;
        }

        // A null permission makes sendBroadcast require no permission of receivers.
        String targetPermission = null;
        if (!CommonUtil.isEmptyStr(req.targetPackage)) {
            targetPermission = req.targetPackage + ".permission.BSA_MSG";
        }

        Intent intent = new Intent(req.action);
        if (req.bundle != null) {
            intent.putExtras(req.bundle);
        }

        String packageName = context.getPackageName();
        // Delivery is limited to this package whatever targetPackage says, and targetPackage only
        // affects the permission.
        intent.setPackage("com.mivarex.bsaccount");
        intent.putExtra("_bsa_cmd_sdkVersion", 5);
        intent.putExtra("_bsa_cmd_appPackage", packageName);
        intent.putExtra("_bsa_cmd_content", req.content);
        intent.putExtra("_bsa_cmd_support_content_type", req.supportContentType);
        intent.putExtra("_bsa_cmd_checksum", ChecksumGenerator.gen(req.content, 5, packageName));
        context.sendBroadcast(intent, targetPermission);
        Log.d("Castor", "send bsa cmd, intent=" + intent  + "permission=" + targetPermission);
        // sendBroadcast is asynchronous, so true means the intent was handed off, not that anyone
        // received it.
        return true;
    }
}
