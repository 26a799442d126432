/*
 * User-facing messages: no QQ app id set, no WeChat app id set, and install the app first.
 */
package com.mivarex.bsaccount.oauthsdk.constants;

public class SdkConstants {
    public static final String QQ_APP_ID_NOT_SET = "未设置QQ的AppId";
    public static final String WECHAT_APP_ID_NOT_SET = "未设置微信的AppId";
    public static final String INFO_INSTALL_APP_FIRST = "请先安装应用";
}
