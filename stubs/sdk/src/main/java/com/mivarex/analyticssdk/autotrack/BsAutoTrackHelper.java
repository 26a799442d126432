// Stand-in for the maker's click-tracking SDK (com.mivarex.analyticssdk autotrack), which no registry serves:
// the clicks the app reports are only logged.
package com.mivarex.analyticssdk.autotrack;

import android.content.DialogInterface;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

public class BsAutoTrackHelper {
    private static final String TAG = "BsAutoTrackHelper";

    public static void trackViewOnClick(View view) {
        Log.d(TAG, "click " + view);
    }

    public static void trackViewOnClick(DialogInterface dialog, int which) {
        Log.d(TAG, "dialog click " + dialog + " button " + which);
    }

    public static void trackViewOnClick(AdapterView<?> parent, View view, int position) {
        Log.d(TAG, "item click " + parent + " position " + position);
    }

    public static void trackViewOnClick(CompoundButton button, boolean isChecked) {
        Log.d(TAG, "check " + button + " " + isChecked);
    }

    public static void trackViewOnClick(Object page, MenuItem item) {
        Log.d(TAG, "menu click " + page + " " + item);
    }
}
