/*
 * Builds the IBSAPI entry point for a caller. createApi first validates the config, then stores
 * its platform model in the shared AuthPlatformUtils instance. It then returns the web
 * implementation when forceWeb is set or the BSA app is missing, and otherwise returns the
 * app-to-app BaseBSApiImplV1.
 */
package com.mivarex.bsaccount.oauthsdk.openapi;

import android.text.TextUtils;

import com.mivarex.bsaccount.oauthsdk.model.BSApiConfig;
import com.mivarex.bsaccount.oauthsdk.utils.AuthPlatformUtils;
import com.mivarex.bsaccount.oauthsdk.utils.CommonUtil;

import java.util.Objects;

/**
 * create api entry , Factory
 * various type of app implementation
 */
public class BSAccountApiFactory {

    /**
     * Static-only holder: throwing here also blocks instantiation through reflection.
     */
    private BSAccountApiFactory() {
        throw new RuntimeException(BSAccountApiFactory.class.getSimpleName() + " should not be instantiated");
    }

    private static void checkParams(BSApiConfig config) {
        Objects.requireNonNull(config, "config can not be null");
        if (config.context == null) {
            throw new IllegalArgumentException("context can not be null");
        }
        if (TextUtils.isEmpty(config.appId)) {
            throw new IllegalArgumentException("appId can not be null");
        }
    }

    public static IBSAPI createApi(BSApiConfig config) {
        checkParams(config);

        AuthPlatformUtils.getInstance().setPlatformModel(config.platformModel);

        // forceWeb is checked first, so the install check runs only when it is false.
        if (config.forceWeb) {
            return new BaseBsApiImplWebV1(config);
        } else if (CommonUtil.isBSAAppInstalled(config.context)) {
            return new BaseBSApiImplV1(config.context, config.appId, config.checkSig);
        } else {
            return new BaseBsApiImplWebV1(config);
        }
    }


}
