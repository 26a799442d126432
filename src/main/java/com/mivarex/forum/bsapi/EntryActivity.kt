/*
 * Receives the account SDK's login callback: onCreate hands the launching intent to App.mSharkApi,
 * which calls back onResp, while onReq does nothing. On success the token is stored, the saved
 * background-login flag is cleared, and the token is both broadcast and posted on the EventBus.
 * Every outcome finishes the activity.
 */
package com.mivarex.forum.bsapi

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.mivarex.bsaccount.oauthsdk.model.BaseReqCmd
import com.mivarex.bsaccount.oauthsdk.model.BaseRespCmd
import com.mivarex.bsaccount.oauthsdk.model.cmd.AuthCmd
import com.mivarex.bsaccount.oauthsdk.openapi.IBSAPICmdHandler
import com.mivarex.forum.App
import com.mivarex.forum.Util
import com.mivarex.forum.events.MainActivityRefreshEvent
import com.blankj.utilcode.util.SPUtils
import org.greenrobot.eventbus.EventBus

class EntryActivity : AppCompatActivity(), IBSAPICmdHandler {
    val TAG = "EntryActivity"

    companion object {
        /**
         * Kept in the companion object, so the last successful token outlives this activity
         * instance.
         */
        private var authToken: String? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.mSharkApi.handleIntent(intent, this)
    }

    override fun onReq(baseReqCmd: BaseReqCmd) {}

    override fun onResp(baseRespCmd: BaseRespCmd) {
        when (baseRespCmd.errCode) {
            0 -> {
                authToken = (baseRespCmd as AuthCmd.Resp).token
                Log.d(TAG, "BSAccount Login success")
                //登录成功之后将保存的bg登录状态去除
                SPUtils.getInstance().remove("IS_BG_LOGIN");
                var getTokenIntent = Intent(Util.GET_TOKEN_BCR);
                getTokenIntent.putExtra("my_token",authToken);
                // Only receivers that hold Util.GET_TOKEN_PERMISSION get this broadcast, which
                // carries the token.
                sendBroadcast(getTokenIntent, Util.GET_TOKEN_PERMISSION);
                //发送事件通知mainActivity
                EventBus.getDefault().post(MainActivityRefreshEvent(authToken))

                finish()

            }
            -1 -> {
                Log.d(TAG, "BSAccount Login fall")
                finish()
            }
            else -> finish()
        }
    }

}
