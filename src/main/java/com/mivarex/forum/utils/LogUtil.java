/*
 * Logs long strings at info level in pieces of at most LOG_MAXLENGTH characters.
 */
package com.mivarex.forum.utils;

import android.util.Log;

public class LogUtil {
    // Splits long messages into chunks of LOG_MAXLENGTH, at most 100 chunks
    public static void e(String tag, String msg) {
        int length = msg.length();
        int end = LOG_MAXLENGTH;
        int start = 0;
        // For 4500 characters: 0–2000 goes under tag+"0", 2000–4000 under tag+"1", then the rest
        // under the plain tag.
        for (int i = 0; i < 100; i++) {
            if (length <= end) {
                Log.i(tag, msg.substring(start, length));
                break;
            }
            Log.i(tag + i, msg.substring(start, end));
            start = end;
            end += LOG_MAXLENGTH;
        }
    }

    private static int LOG_MAXLENGTH = 2000;
}
