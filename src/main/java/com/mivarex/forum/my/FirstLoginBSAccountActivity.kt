/*
 * Offers two buttons: one starts an external account service to bind a third-party account, and
 * the other opens RiskDisclosureDialog with the unionid extra. A BSAccountBindToDialogEvent posted
 * on EventBus also starts the bind. The result comes back as a broadcast, and when its response
 * flag is true the screen registers with the app, updates the login preferences and finishes.
 * onCreate registers with EventBus, publishes the instance in the companion and registers the
 * receiver through init; onDestroy undoes all three.
 */
package com.mivarex.forum.my

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.events.BSAccountBindToDialogEvent
import com.blankj.utilcode.util.SPUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FirstLoginBSAccountActivity : AppCompatActivity() {
    lateinit var btnGoToBind: Button
    lateinit var btnNewUser: Button

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy only while it still points at the instance
         * being destroyed, so a newer instance's reference survives an older one's destruction.
         */
        var firstLoginBSAccountActivity: FirstLoginBSAccountActivity? = null
    }

    var bs_unionid = ""

    /**
     * Runs on the main thread, and only while this activity is registered with EventBus between
     * onCreate and onDestroy; it does the same as the bind button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getBindDialog(bsAccountBindToDialogEvent: BSAccountBindToDialogEvent) {
        toBindAccount()
    }

    fun init() {
        btnGoToBind = findViewById(R.id.btnGoToBind)
        btnNewUser = findViewById(R.id.btnNewUser)
        btnGoToBind.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                BsAutoTrackHelper.trackViewOnClick(view)
                toBindAccount()
            }
        })

        btnNewUser.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                BsAutoTrackHelper.trackViewOnClick(view)
                RiskDisclosureDialog(this@FirstLoginBSAccountActivity, bs_unionid).show()
            }
        })

        // Each init call registers the receiver, and onDestroy unregisters it; the catch there
        // handles a receiver that was never registered.
        val intentFilter = IntentFilter("com.mivarex.bsaccount.broadcast.ACTION.BIND_XIAOMI")
        this@FirstLoginBSAccountActivity.registerReceiver(bindXiaomiReceiver, intentFilter)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_first_login_bs_account)
        EventBus.getDefault().register(this)
        bs_unionid = intent.getStringExtra("unionid") ?: ""
        firstLoginBSAccountActivity = this
        init()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        if (firstLoginBSAccountActivity === this) {
            firstLoginBSAccountActivity = null
        }
        try {
            this@FirstLoginBSAccountActivity.unregisterReceiver(bindXiaomiReceiver)
        } catch (e: IllegalArgumentException) {
            // receiver was not registered
        }
        super.onDestroy()
    }

    val bindXiaomiReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without the response flag, or with it false, is ignored and the screen
            // stays open.
            if (intent.getBooleanExtra("response_bind_xiaomi", false)) {
                App.Companion.registerToShark(this@FirstLoginBSAccountActivity, false, false)
                App.Companion.bsLogin(true)
                SPUtils.getInstance().put("isLoginFirst", false)
                SPUtils.getInstance().put("MainActivityLogin", true)
                this@FirstLoginBSAccountActivity.finish()
            }
        }
    }

    fun toBindAccount() {
        val mIntent: Intent
        // setPackage makes this an explicit intent for that one package, and the URI query passes
        // the account type and the caller name to the service.
        val uri = Uri.parse("bsaccount://bind.third/account?accountType=xiaomi&requestCaller=bsforum")
        mIntent = Intent("com.mivarex.bsaccount.action.BIND_THIRD_ACCOUNT", uri)
        mIntent.setPackage("com.mivarex.bsaccount")
        startService(mIntent)
    }

}
