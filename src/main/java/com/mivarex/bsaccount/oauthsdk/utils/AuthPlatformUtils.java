/*
 * Keeps the QQ (Tencent) and WeChat SDK clients in one process-wide instance and wraps the login
 * calls made through them. setPlatformModel must supply app ids first; otherwise the getters log,
 * show a toast and return null, and the login methods return false. Each client is built once from
 * the application context and cached until logoutQQ or unregisterWechat clears it.
 */
package com.mivarex.bsaccount.oauthsdk.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.mivarex.bsaccount.oauthsdk.constants.SdkConstants;
import com.mivarex.bsaccount.oauthsdk.model.PlatformModel;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

public class AuthPlatformUtils {

  private IWXAPI wxApi;
  private Tencent mTencent;
  private PlatformModel platformModel;

  /**
   * The JVM creates the holder's instance once, on the first call.
   */
  public static AuthPlatformUtils getInstance() {
    return Instance.instance;
  }

  // 初始化 QQ 平台的 API 实例
  public Tencent getTencent(Context context) {
    // The id check runs on every call, even when a client is cached. A later id change does not
    // rebuild a cached client.
    if (platformModel == null || TextUtils.isEmpty(platformModel.QQ_APP_ID)) {
      LogUtils.logError("qq appId has not set");
      ToastUtils.showShort(context, SdkConstants.QQ_APP_ID_NOT_SET);
      return null;
    }

    if (mTencent == null) {
      // Uses the application context so the cached client does not hold on to an Activity.
      mTencent = Tencent.createInstance(platformModel.QQ_APP_ID, context.getApplicationContext());
    }

    return mTencent;
  }

  // 初始化微信平台的 API 实例
  public IWXAPI getWxApi(Context context) {
    if (platformModel == null || TextUtils.isEmpty(platformModel.WECHAT_APP_ID)) {
      LogUtils.logError("wechat appId has not set");
      ToastUtils.showShort(context, SdkConstants.WECHAT_APP_ID_NOT_SET);
      return null;
    }

    if (wxApi == null) {
      wxApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), platformModel.WECHAT_APP_ID, true);
      wxApi.registerApp(platformModel.WECHAT_APP_ID);
    }

    return wxApi;
  }

  // 判断QQ是否安装
  public boolean isQQInstalled(Context context) {
    return CommonUtil.isAppInstalled(context, "com.tencent.mobileqq");
  }

  // 判断微信是否安装
  public boolean isWXAppInstalled(Context context) {
    return CommonUtil.isAppInstalled(context, "com.tencent.mm");
  }

  // QQ登录
  public boolean loginQQ(Activity activity, IUiListener listener) {
    // If a session is already valid, this logs out and returns false, so the caller must call
    // again to start a fresh login.
    Tencent mTencent = getTencent(activity);
    if (mTencent != null) {
      if (!mTencent.isSessionValid()) {
        mTencent.login(activity, "get_user_info", listener);
        return true;
      } else {
        mTencent.logout(activity);
      }
    }

    return false;
  }

  // QQ注销
  public void logoutQQ(Context context) {
    if (mTencent != null) {
      mTencent.logout(context);
      mTencent = null;
    }
  }

  // 微信登录
  public boolean sendAuthToWechat(Context context) {
    // The scope, state and transaction values are fixed. The method returns true once the request
    // is handed to the WeChat API.
    final SendAuth.Req req = new SendAuth.Req();
    req.scope = "snsapi_userinfo";
    req.state = "state_wechat_oauth";
    req.transaction = "auth_from_bsa_oauth";

    IWXAPI wxApi = getWxApi(context);
    if (wxApi != null) {
      wxApi.sendReq(req);
      return true;
    }

    return false;
  }

  public void setPlatformModel(PlatformModel platformModel) {
    this.platformModel = platformModel;
  }

  /**
   * After this, the next getWxApi call creates and registers a new client.
   */
  public void unregisterWechat(Context context) {
    if (wxApi != null) {
      wxApi.unregisterApp();
      wxApi.detach();
      wxApi = null;
    }
  }

  private AuthPlatformUtils() {
  }

  private static class Instance {
    private final static AuthPlatformUtils instance = new AuthPlatformUtils();
  }
}
