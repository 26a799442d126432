package com.mivarex.bsaccount.oauthsdk.openapi;

import com.mivarex.bsaccount.oauthsdk.model.BaseReqCmd;
import com.mivarex.bsaccount.oauthsdk.model.BaseRespCmd;

/**
 * Receives the commands that {@link IBSAPI#handleIntent} reads from an intent.
 */
public interface IBSAPICmdHandler {
    void onReq(BaseReqCmd req);

    void onResp(BaseRespCmd resp);
}
