package com.mivarex.bsaccount.oauthsdk.model;

/**
 * App ids of the social platforms the login page can sign in with
 */
public class PlatformModel {
    public String QQ_APP_ID;
    public String WECHAT_APP_ID;
}
