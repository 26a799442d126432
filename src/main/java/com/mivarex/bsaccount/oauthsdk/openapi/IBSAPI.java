package com.mivarex.bsaccount.oauthsdk.openapi;

import android.content.Intent;

import com.mivarex.bsaccount.oauthsdk.model.BaseReqCmd;
import com.mivarex.bsaccount.oauthsdk.model.BaseRespCmd;

/**
 * The account SDK's API, as {@link BSAccountApiFactory} creates it: through the account app or the web page.
 */
public interface IBSAPI {
    boolean handleIntent(Intent intent, IBSAPICmdHandler handler);

    boolean isBSAccountInstalled();

    boolean regApp(String appId);

    boolean regApp(String appId, long contentType);

    boolean sendReqCmd(BaseReqCmd req);

    boolean sendRespCmd(BaseRespCmd resp);

    void unregApp();
}
