/*
 * Holds the OAuth SDK settings as public mutable fields, filled through a fluent Builder. The
 * Builder creates one config up front, and each setter writes straight into it. build returns that
 * same instance, so setters called after build still change the returned object. Booleans left
 * unset are false, and the authorize activity defaults to AuthWebActivity.
 */
package com.mivarex.bsaccount.oauthsdk.model;

import android.content.Context;

import com.mivarex.bsaccount.oauthsdk.web.AuthWebActivity;
import com.mivarex.bsaccount.oauthsdk.web.AuthWebActivityBase;

/**
 * OAuth SDK 的配置
 */

public class BSApiConfig {
    public String appId;
    public Context context;

    public PlatformModel platformModel;
    public boolean forceWeb;
    public boolean keepCookies;
    public boolean checkSig;

    private final Class<? extends AuthWebActivityBase> DEFAULT_AUTHORIZE_ACTIVITY_CLASS = AuthWebActivity.class;
    public Class<? extends AuthWebActivityBase> authorizeActivityClazz = DEFAULT_AUTHORIZE_ACTIVITY_CLASS;

    public static class Builder {
        private BSApiConfig config;

        public Builder() {
            this.config = new BSApiConfig();
        }

        /**
         * No validation is done, so appId and context stay null if they were never set.
         */
        public BSApiConfig build() {
            return config;
        }

        public Builder setAppId(String appId) {
            config.appId = appId;
            return this;
        }

        public Builder setContext(Context context) {
            config.context = context;
            return this;
        }

        public Builder setPlatformModel(PlatformModel platformModel) {
            config.platformModel = platformModel;
            return this;
        }

        public Builder setForceWeb(boolean forceWeb) {
            config.forceWeb = forceWeb;
            return this;
        }

        public Builder setCheckSig(boolean checkSig) {
            config.checkSig = checkSig;
            return this;
        }

        public Builder setKeepCookies(boolean keepCookies) {
            config.keepCookies = keepCookies;
            return this;
        }

        public Builder setAuthWebActivityClazz(Class<? extends AuthWebActivityBase> authorizeActivityClazz) {
            config.authorizeActivityClazz = authorizeActivityClazz;
            return this;
        }
    }
}
