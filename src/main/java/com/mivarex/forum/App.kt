package com.mivarex.forum

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.Utils
import com.mivarex.appupdate.main.BsUpgrade
import com.mivarex.bsaccount.oauthsdk.model.BSApiConfig
import com.mivarex.bsaccount.oauthsdk.model.cmd.AuthCmd
import com.mivarex.bsaccount.oauthsdk.openapi.BSAccountApiFactory
import com.mivarex.bsaccount.oauthsdk.openapi.IBSAPI
import com.mivarex.forum.common.SharkSwimmingHeader
import com.mivarex.forum.data.source.ForumRepository
import com.mivarex.forum.statistical.StatisticalUtils
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.SmartRefreshLayout

/**
 * The application: sets up what the screens reach through the companion (repository, navigator,
 * statistics, the update SDK), the refresh header the lists pull down and the footer they pull up, and holds
 * the account SDK's API.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        Utils.init(this)
        forumRepository = Injection.provideForumRepository(this)
        navigator = Navigator()
        statisticalUtils = StatisticalUtils(this)
        BsUpgrade.init(this, UPGRADE_APP_ID, BuildConfig.FLAVOR_channel)
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, _ -> SharkSwimmingHeader(context) }
        SmartRefreshLayout.setDefaultRefreshFooterCreator { context, _ -> ClassicsFooter(context) }
        app = this
    }

    companion object {
        private const val UPGRADE_APP_ID = "YOUR_UPGRADE_APP_ID"
        private const val BS_ACCOUNT_APP_ID = "YOUR_BS_ACCOUNT_APP_ID"
        private const val BS_ACCOUNT_SCOPE = "1 3"
        private const val BS_ACCOUNT_REDIRECT_URI = "http://bbs.forum.example/bsaccount"

        private lateinit var app: App

        lateinit var forumRepository: ForumRepository
        lateinit var navigator: Navigator
        lateinit var statisticalUtils: StatisticalUtils
        lateinit var mSharkApi: IBSAPI

        /** The forum's web address (the host setting `host.forum` points it elsewhere). */
        val BASE_URL: String
            get() = System.getProperty("host.forum", BuildConfig.base_endpoint)

        /** Events go to the analytics SDK only with the phone-state permission it reads the device by. */
        fun getPermission(context: Context): Boolean {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
                    PackageManager.PERMISSION_GRANTED
        }

        /** Creates the account SDK's API (the account app's channel, else its web login) and registers the app. */
        fun registerToShark(context: Context, autoLogin: Boolean, resume: Boolean) {
            mSharkApi = BSAccountApiFactory.createApi(
                BSApiConfig.Builder()
                    .setAppId(BS_ACCOUNT_APP_ID)
                    .setContext(context.applicationContext)
                    .setKeepCookies(autoLogin)
                    .build()
            )
            mSharkApi.regApp(BS_ACCOUNT_APP_ID)
        }

        fun unregisterToShark() {
            if (::mSharkApi.isInitialized) mSharkApi.unregApp()
        }

        /** Asks the account SDK for an authorization; its answer arrives at bsapi/EntryActivity. */
        fun bsLogin(skipConfirm: Boolean) {
            if (!::mSharkApi.isInitialized) registerToShark(app, autoLogin = false, resume = false)
            val req = AuthCmd.Req()
            req.scope = BS_ACCOUNT_SCOPE
            req.state = System.currentTimeMillis().toString()
            req.redirect_uri = BS_ACCOUNT_REDIRECT_URI
            req.skip_confirm = skipConfirm
            mSharkApi.sendReqCmd(req)
        }
    }
}
