/*
 * Thin wrappers over android.util.Log: the one-argument forms use the fixed tag "sdk_oauth", and
 * the two-argument forms take the caller's tag.
 */
package com.mivarex.bsaccount.oauthsdk.utils;

import android.util.Log;

public class LogUtils {
  public LogUtils() {
  }

  public static void logDebug(String message) {
    logDebug("sdk_oauth", message);
  }

  public static void logError(String message) {
    logError("sdk_oauth", message);
  }

  public static void logInfo(String message) {
    logInfo("sdk_oauth", message);
  }

  public static void logDebug(String tag, String message) {
    Log.d(tag, message);
  }

  public static void logError(String tag, String message) {
    Log.e(tag, message);
  }

  public static void logInfo(String tag, String message) {
    Log.i(tag, message);
  }
}
