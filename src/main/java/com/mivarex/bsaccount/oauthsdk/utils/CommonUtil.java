/*
 * Static helpers for trimming URL query strings, checking installed packages and testing for empty
 * strings.
 */
package com.mivarex.bsaccount.oauthsdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.List;

public class CommonUtil {

  /**
   * 去除字符串中参数及“？”号
   */
  public static String getUrlWithoutParams(String url) {
    if (TextUtils.isEmpty(url)) {
      return url;
    }

    int paramsIndex = url.indexOf("?");
    if (paramsIndex > 0) {
      url = url.substring(0, paramsIndex);
    }
    return url;
  }

  /**
   * 判断app是否安装
   */
  public static boolean isAppInstalled(Context context, String pkgName) {
    // Scans the installed-package list in order and stops at the first exact name match; a null
    // list gives false.
    boolean flag = false;
    PackageInfo pkg;
    PackageManager packageManager = context.getPackageManager();
    List<PackageInfo> pkgList = packageManager.getInstalledPackages(0);
    if (pkgList != null) {
      for (int i = 0; i < pkgList.size(); i++) {
        pkg = pkgList.get(i);
        if (pkg.packageName.equals(pkgName)) {
          flag = true;
          break;
        }
      }
    }
    return flag;
  }

  /**
   * 判断BSA是否安装
   */
  public static boolean isBSAAppInstalled(Context context) {
    PackageInfo info = null;
    // getPackageInfo throws NameNotFoundException for an absent package, which leaves info null
    // and gives false.
    try {
      info = context.getPackageManager().getPackageInfo("com.mivarex.bsaccount", 0);
    } catch (PackageManager.NameNotFoundException ignored) {
    }
    return info != null;
  }

  /**
   * 判断给定的字符串是否为空
   */
  public static boolean isEmptyStr(String str) {
    // Whitespace-only strings count as non-empty.
    return str == null || str.length() <= 0;
  }

}
