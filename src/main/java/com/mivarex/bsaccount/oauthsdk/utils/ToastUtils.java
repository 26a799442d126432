/*
 * Shows Android toasts with a short or long duration, from either a string or a string resource id
 * resolved through the given context.
 */
package com.mivarex.bsaccount.oauthsdk.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    // 显示长时间的 Toast
    public static void showLong(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showShort(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(Context context, int messageId) {
        // An unknown resource id makes context.getString throw Resources.NotFoundException before
        // any toast is shown.
        Toast.makeText(context, context.getString(messageId), Toast.LENGTH_LONG).show();
    }

    public static void showShort(Context context, int messageId) {
        Toast.makeText(context, context.getString(messageId), Toast.LENGTH_SHORT).show();
    }
}
