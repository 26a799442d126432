// Stand-in for com.blanksharkj.utilcode (a repackaged utilcode): hands on to the served com.blankj.utilcode.
package com.blanksharkj.utilcode.util;

import android.app.Application;
import android.content.Context;

public final class Utils {
    public static void init(Context context) {
        com.blankj.utilcode.util.Utils.init((Application) context.getApplicationContext());
    }
}
