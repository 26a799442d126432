/*
 * Defines the auth request and response, both of type 1, each stored in a Bundle under fixed keys.
 * The Bundle constructors call fromBundle, which loads the base fields through super before its
 * own fields. checkArgs limits scope and state to 1024 characters, requires a non-empty scope on
 * requests, and lets state be null.
 */
package com.mivarex.bsaccount.oauthsdk.model.cmd;

import android.os.Bundle;
import android.util.Log;

import com.mivarex.bsaccount.oauthsdk.model.BaseReqCmd;
import com.mivarex.bsaccount.oauthsdk.model.BaseRespCmd;

public final class AuthCmd {

    private AuthCmd() {}

    public static class Resp extends BaseRespCmd {
        public Resp() {
        }

        /**
         * Fields left out of the bundle become null here, and errCode becomes 0.
         */
        public Resp(Bundle bundle) {
            this.fromBundle(bundle);
        }

        public String token;
        public String state;
        public String url;

        @Override
        public int getType() {
            return 1;
        }

        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("_bsapi_authcmd_resp_token", this.token);
            bundle.putString("_bsapi_authcmd_resp_state", this.state);
            bundle.putString("_bsapi_authcmd_resp_url", this.url);
        }

        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            this.token = bundle.getString("_bsapi_authcmd_resp_token");
            this.state = bundle.getString("_bsapi_authcmd_resp_state");
            this.url = bundle.getString("_bsapi_authcmd_resp_url");
        }

        @Override
        public boolean checkArgs() {
            // Only an over-long state is rejected; a null token or url passes.
            if (state != null && state.length() > 1024) {
                Log.e("BSA.SDK.AuthCmd.Resp", "checkArgs fail, state is invalid");
                return false;
            }
            return true;
        }
    }

    public static class Req extends BaseReqCmd {
        public String scope;
        public String state;
        public String redirect_uri;
        /**
         * Field initializers run before the constructor body, so in Req(Bundle) the values from
         * fromBundle replace these defaults.
         */
        public Boolean skip_confirm = false;
        public String third_vendors;
        public boolean allow_temp_login = true; // 是否允许临时登录，默认为true

        public Req() {
        }

        public Req(Bundle bundle) {
            this.fromBundle(bundle);
        }

        public int getType() {
            return 1;
        }

        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("_bsapi_authcmd_req_scope", this.scope);
            bundle.putString("_bsapi_authcmd_req_state", this.state);
            bundle.putString("_bsapi_authcmd_req_redirect_uri", this.redirect_uri);
            // The skip_confirm, third_vendors and allow_temp_login keys have no leading
            // underscore, and fromBundle reads the same spelling, so both sides must change
            // together.
            bundle.putBoolean("bsapi_authcmd_req_skip_confirm", this.skip_confirm);
            bundle.putString("bsapi_authcmd_req_third_vendors", this.third_vendors);
            bundle.putBoolean("bsapi_authcmd_req_allow_temp_login", this.allow_temp_login);
        }

        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            this.scope = bundle.getString("_bsapi_authcmd_req_scope");
            this.state = bundle.getString("_bsapi_authcmd_req_state");
            this.redirect_uri = bundle.getString("_bsapi_authcmd_req_redirect_uri");
            // A missing key reads as false.
            this.skip_confirm = bundle.getBoolean("bsapi_authcmd_req_skip_confirm");
            this.third_vendors = bundle.getString("bsapi_authcmd_req_third_vendors");
            // A missing key yields true, the same as the field default, so older senders that
            // never wrote it still allow temporary login.
            this.allow_temp_login = bundle.getBoolean("bsapi_authcmd_req_allow_temp_login", true);

        }

        public boolean checkArgs() {
            // An empty or null scope fails, as does one of 1025 characters; lengths 1 through 1024
            // pass.
            if (scope == null || scope.length() == 0 || scope.length() > 1024) {
                Log.e("BSA.SDK.AuthCmd.Req", "checkArgs fail, scope is invalid");
                return false;
            }
            // State is optional: null passes, and only lengths over 1024 fail.
            if (state != null && state.length() > 1024) {
                Log.e("BSA.SDK.AuthCmd.Req", "checkArgs fail, state is invalid");
                return false;
            }
            return true;
        }
    }
}
