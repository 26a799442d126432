// Stand-in for the Xiaomi account sign-in SDK's pending request: the service is not available here, so the
// result is always a cancel, which the callers handle as a failed sign-in.
package com.xiaomi.account.openauth;

import android.accounts.OperationCanceledException;

import java.io.IOException;

public class XiaomiOAuthFuture<V> {
    public V getResult() throws OperationCanceledException, IOException, XMAuthericationException {
        throw new OperationCanceledException("Xiaomi account sign-in is not available here");
    }
}
