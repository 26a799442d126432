/*
 * Holds the account host and the SDK login URL; the URL is fixed at class initialization, so later
 * changes to the non-final host do not reach it.
 */
package com.mivarex.bsaccount.oauthsdk.openapi;

public class BSApiConstants {

    public static String AUTHORIZE_HOST_BASE = "https://account.example";
    public static final String ACCOUNT_SDK_LOGIN = AUTHORIZE_HOST_BASE + "/account/sdk/login";
}
