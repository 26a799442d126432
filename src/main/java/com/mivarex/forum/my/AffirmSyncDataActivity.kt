/*
 * Confirms a data-sync choice that arrives as the reserve extra, then posts the sync request.
 * onCreate reads the reserve and username extras and builds the SyncDialog before initView picks
 * the texts and logo and wires the buttons. Confirming shows the dialog and calls getSyncData,
 * which sends the request on the io scheduler. A returned user closes the settings and
 * sync-history screens, registers with the app, sets the login flag and finishes this screen. An
 * error only dismisses the dialog and goes to Util.handleError.
 */
package com.mivarex.forum.my

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.BaseActivity
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.common.SyncDialog
import com.mivarex.forum.data.UserInfo
import com.blankj.utilcode.util.SPUtils

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class AffirmSyncDataActivity : BaseActivity() {

    /**
     * onCreate overwrites this default with the extra, and a missing extra yields 0.
     */
    private var reserve = 2
    var username = ""
    lateinit var iconImage: ImageView
    lateinit var txtTipMessage: TextView
    lateinit var txtTipSaveData: TextView
    lateinit var txtSaveMiData: TextView
    lateinit var txtUserName: TextView
    lateinit var btnCancel: Button
    lateinit var btnConfirm: Button
    val TAG = "AffirmSyncDataActivity"
    var syncDialog: SyncDialog? = null

    /**
     * observeOn delivers onNext and onError on the main thread, so they can update the dialog and
     * finish activities. onSubscribe keeps nothing from the Disposable.
     */
    private fun getSyncData(reserve: Int) {
        App.Companion.forumRepository.postSync(reserve)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<UserInfo> {
                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onNext(t: UserInfo) {
                        Log.d(TAG, t.toString())
                        // Closes other screens through their static references; each may be null
                        // when that screen is not open, and the safe calls then skip it.
                        val stActivity = SettingActivity.settingActivity
                        stActivity?.finish()
                        val activity = SyncHistoryDataActivity.syncDataActivity
                        activity?.finish()
                        syncDialog?.setMessage(resources.getString(R.string.sync_finish))
                        syncDialog?.dismiss()
                        // After a successful sync it registers with the app, calls bsLogin(true)
                        // and stores MainActivityLogin = true in the default SPUtils preferences
                        // before finishing.
                        App.Companion.registerToShark(this@AffirmSyncDataActivity, false, false)
                        App.Companion.bsLogin(true)
                        SPUtils.getInstance().put("MainActivityLogin", true)
                        this@AffirmSyncDataActivity.finish()
                    }

                    override fun onError(e: Throwable) {
                        syncDialog?.dismiss()
                        Util.handleError(TAG, e)
                    }

                })
    }

    fun initView() {
        txtTipMessage = findViewById(R.id.txtTipMessage)
        txtTipSaveData = findViewById(R.id.txtTipSaveData)
        txtSaveMiData = findViewById(R.id.txtSaveMiData)
        iconImage = findViewById(R.id.iconImage)
        btnCancel = findViewById(R.id.btnCancel)
        btnConfirm = findViewById(R.id.btnConfirm)
        txtUserName = findViewById(R.id.txtUserName)
        txtUserName.setText(username)
        // Only reserve 1 selects the bs texts, colour and logo and hides txtSaveMiData. Any other
        // value, including 0, takes the else branch and shows it.
        if (reserve == 1) {
            txtTipMessage.setText(resources.getString(R.string.keep_it))
            txtTipSaveData.findViewById<TextView>(R.id.txtTipSaveData).setText(resources.getString(R.string.bs_account_data))
            txtTipSaveData.setTextColor(resources.getColor(R.color.dialog_sign_num))
            iconImage.setBackgroundResource(R.mipmap.bs_logo)
            txtSaveMiData.visibility = View.GONE
        } else {
            txtTipMessage.setText(resources.getString(R.string.keep_it))
            txtTipSaveData.setText(resources.getString(R.string.mi_account_data))
            txtTipSaveData.setTextColor(resources.getColor(R.color.tip_color))
            iconImage.setBackgroundResource(R.mipmap.mi_logo)
            txtSaveMiData.visibility = View.VISIBLE
        }

        btnCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                BsAutoTrackHelper.trackViewOnClick(view)
                this@AffirmSyncDataActivity.finish()
            }
        })
        btnConfirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                BsAutoTrackHelper.trackViewOnClick(view)
                syncDialog?.show()
                syncDialog?.setMessage(resources.getString(R.string.sync_data_in))
                // reserve 0 shows the dialog with the in-progress message but sends no request.
                if (reserve != 0) {
                    getSyncData(reserve)
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_affirm_sync_data)
        // These extras must be read before initView, which uses reserve and username. The dialog
        // is created here so the button handlers find it.
        reserve = intent.getIntExtra("reserve", 0)
        username = intent.getStringExtra("username") ?: ""
        syncDialog = SyncDialog(this)
        initView()
    }
}
