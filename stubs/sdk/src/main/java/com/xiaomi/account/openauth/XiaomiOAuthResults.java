// Stand-in for the Xiaomi account sign-in SDK's OAuth result: XiaomiOAuthorize's authorizations yield one without
// error, carrying the access token, mac key and mac algorithm the stand-in made up.
package com.xiaomi.account.openauth;

public interface XiaomiOAuthResults {
    boolean hasError();

    int getErrorCode();

    String getErrorMessage();

    String getAccessToken();

    String getMacKey();

    String getMacAlgorithm();
}
