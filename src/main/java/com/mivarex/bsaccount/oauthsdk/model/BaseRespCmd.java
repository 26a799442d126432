/*
 * Base for responses carried in a Bundle. Subclasses supply a type code and an argument check, and
 * extend toBundle and fromBundle to add their own keys, calling super first.
 */
package com.mivarex.bsaccount.oauthsdk.model;

import android.os.Bundle;

public abstract class BaseRespCmd {
    public int errCode;
    public String errStr;

    public BaseRespCmd() {
    }

    public abstract int getType();

    public abstract boolean checkArgs();

    public void toBundle(Bundle bundle) {
        // The type is written, but fromBundle does not read it back.
        bundle.putInt("_bsapi_cmd_type", this.getType());
        bundle.putInt("_bsapi_baseresp_errcode", this.errCode);
        bundle.putString("_bsapi_baseresp_errstr", this.errStr);
    }

    public void fromBundle(Bundle bundle) {
        // A missing key reads as 0, which equals CODE_AUTH_OK.
        this.errCode = bundle.getInt("_bsapi_baseresp_errcode");
        this.errStr = bundle.getString("_bsapi_baseresp_errstr");
    }

    public interface ErrCode {
        int CODE_AUTH_DENIED = -5;
        int CODE_COMM_ERROR = -4;
        int CODE_SENT_FAILED = -3;
        int CODE_UNSUPPORT = -2;
        int CODE_USER_CANCEL = -1;
        int CODE_AUTH_OK = 0;
    }
}
