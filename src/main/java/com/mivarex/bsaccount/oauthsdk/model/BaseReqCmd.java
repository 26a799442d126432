/*
 * Base of request commands: subclasses give the type and an argument check, and toBundle stores
 * the type under _bsapi_cmd_type.
 */
package com.mivarex.bsaccount.oauthsdk.model;

import android.os.Bundle;

public abstract class BaseReqCmd {

    public BaseReqCmd() {
    }

    public abstract int getType();

    public abstract boolean checkArgs();

    public void toBundle(Bundle bundle) {
        bundle.putInt("_bsapi_cmd_type", this.getType());
    }

    public void fromBundle(Bundle bundle) {
    }
}
