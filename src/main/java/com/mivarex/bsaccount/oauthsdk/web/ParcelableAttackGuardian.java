package com.mivarex.bsaccount.oauthsdk.web;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Checks that the extras of the intent that started an activity can be read: extras that fail to unparcel
 * (e.g. a crafted Parcelable) would otherwise crash the activity when it reads them.
 */
public class ParcelableAttackGuardian {

    public boolean safeCheck(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null) {
            return true;
        }
        try {
            intent.getStringExtra("_bsa_cmd_appPackage");
            return true;
        } catch (Exception e) {
            Log.e("ParcelableAttackGuardian", "intent extras can't be read: " + e);
            return false;
        }
    }
}
