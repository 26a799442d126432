// Stand-in for the Xiaomi account sign-in SDK's pending request: the stand-in answers at once, so the result is
// ready when asked for, on any thread. A request it does not serve (no answer) is a cancel, which the callers
// handle as a failed sign-in.
package com.xiaomi.account.openauth;

import android.accounts.OperationCanceledException;

import java.io.IOException;

public class XiaomiOAuthFuture<V> {
    private final V result;

    XiaomiOAuthFuture(V result) {
        this.result = result;
    }

    public V getResult() throws OperationCanceledException, IOException, XMAuthericationException {
        if (result == null) throw new OperationCanceledException("Xiaomi account sign-in is not available here");
        return result;
    }
}
