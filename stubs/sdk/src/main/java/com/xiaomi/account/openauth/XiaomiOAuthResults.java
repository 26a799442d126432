// Stand-in for the Xiaomi account sign-in SDK's OAuth result; the stand-in never yields one (see XiaomiOAuthFuture).
package com.xiaomi.account.openauth;

public interface XiaomiOAuthResults {
    boolean hasError();

    int getErrorCode();

    String getErrorMessage();

    String getAccessToken();

    String getMacKey();

    String getMacAlgorithm();
}
