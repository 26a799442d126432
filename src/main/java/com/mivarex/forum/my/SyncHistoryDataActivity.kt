/*
 * Shows two accounts' forum statistics side by side, one column for BS and one for MI, lets the
 * user choose which to keep, and passes that choice to AffirmSyncDataActivity. onCreate inflates
 * the layout, stores this instance in the companion field and calls initView, which binds every
 * view, attaches the listeners and starts the fetch. The fetch runs postSyncData on an IO thread
 * and delivers the result on the main thread, where it is saved in data and shown. The radio
 * listeners restyle both columns through checkColor. onDestroy disposes the subscription and
 * clears the companion reference only if it still points at this instance.
 */
package com.mivarex.forum.my

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.BaseActivity
import com.mivarex.forum.R
import com.mivarex.forum.data.SyncData

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class SyncHistoryDataActivity : BaseActivity() {
    lateinit var txtBSPoint: TextView
    lateinit var txtMIPoint: TextView
    lateinit var txtBSVersion: TextView
    lateinit var txtMIVersion: TextView
    lateinit var txtBSComment: TextView
    lateinit var txtMIComment: TextView
    lateinit var txtBSThread: TextView
    lateinit var txtMIThread: TextView


    lateinit var txtMIAccount: TextView
    lateinit var txtBSAccount: TextView
    lateinit var cbSaveBSData: RadioButton
    lateinit var cbSaveXiaoMiData: RadioButton
    lateinit var btnConfirm: Button
    lateinit var btnCancelBind: Button
    /**
     * Assigned only in onNext, so it stays uninitialized until the fetch delivers a value. The
     * confirm handler checks this before reading it.
     */
    lateinit var data: SyncData

    /**
     * Set in onSubscribe and disposed in onDestroy, so a response that arrives after the screen
     * closes does not write to its views.
     */
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sync_history_data)
        // Each new instance overwrites the companion reference. This happens before initView, so
        // the reference is set even while the fetch is still pending.
        syncDataActivity = this
        initView()
    }

    override fun onDestroy() {
        disposable?.dispose()
        // The identity check means that destroying an older instance leaves a newer instance's
        // reference in place.
        if (syncDataActivity === this) {
            syncDataActivity = null
        }
        super.onDestroy()
    }


    /**
     * subscribeOn keeps the request off the main thread, and observeOn brings the callbacks back
     * to it so onNext can touch views. onError and onComplete do nothing, so a failed request
     * leaves the statistics unfilled and data uninitialized.
     */
    private fun getSyncDataMessage() {
        App.forumRepository.postSyncData().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<SyncData> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                // data is stored first so that confirm can read the usernames.
                override fun onNext(t: SyncData) {
                    data = t
                    setDataToView(t)
                }

                override fun onError(e: Throwable) {
                }
            })
    }

    private fun getViewClick() {
        btnConfirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                BsAutoTrackHelper.trackViewOnClick(v)
                // If neither button is checked, the user sees a toast asking them to choose a sync
                // option and nothing starts.
                if (cbSaveBSData.isChecked || cbSaveXiaoMiData.isChecked) {
                    // If the fetch has not delivered yet, or it failed, the click returns silently
                    // instead of throwing on the lateinit read.
                    if (!this@SyncHistoryDataActivity::data.isInitialized) return
                    val intent = Intent(this@SyncHistoryDataActivity, AffirmSyncDataActivity::class.java)
                    // A checked BS button sends BS's username with reserve 1, and any other case
                    // sends MI's with reserve 2. If both were checked, the BS branch would win.
                    if (cbSaveBSData.isChecked){
                        intent.putExtra("username", data.bs.username)
                        intent.putExtra("reserve",1)
                    }else{
                        intent.putExtra("username", data.mi.username)
                        intent.putExtra("reserve",2)
                    }
                    startActivity(intent)
                } else {
                    Toast.makeText(
                        this@SyncHistoryDataActivity,
                        resources.getString(R.string.check_sync_way),
                        Toast.LENGTH_SHORT
                    ).show()
                }

            }
        })


        cbSaveBSData.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                BsAutoTrackHelper.trackViewOnClick(buttonView, isChecked)
                // true highlights the BS column, and false highlights the MI column.
                checkColor(isChecked)
            }
        })


        cbSaveXiaoMiData.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                BsAutoTrackHelper.trackViewOnClick(buttonView, isChecked)


                // The value is inverted, so checking MI calls checkColor(false) and highlights MI.
                // If both buttons change together while switching from BS to MI, each listener
                // calls checkColor(false), so the order in which they fire does not change the
                // result.
                checkColor(!isChecked)
            }
        })

        btnCancelBind.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                BsAutoTrackHelper.trackViewOnClick(v)
                // Closes the screen without starting the confirmation step.
                finish()
            }
        })
    }

    /**
     * Fills only the statistic cells. The numeric fields go through toString, and groupname is
     * assigned as it comes. The account cells are not set here.
     */
    @SuppressLint("SetTextI18n")
    private fun setDataToView(t: SyncData) {
        txtBSPoint.text = t.bs.credits.toString()
        txtMIPoint.text = t.mi.credits.toString()
        txtBSVersion.text = t.bs.groupname
        txtMIVersion.text = t.mi.groupname
        txtBSComment.text = t.bs.posts.toString()
        txtMIComment.text = t.mi.posts.toString()
        txtBSThread.text = t.bs.threads.toString()
        txtMIThread.text = t.mi.threads.toString()


    }

    // Highlights the BS column when isChecked is true, otherwise the MI column
    fun checkColor(isChecked: Boolean) {
        // With isChecked true, the BS cells get the light background and black text. With false,
        // they return to the plain background with white text.
        txtBSThread.setBackgroundResource(if (isChecked) R.drawable.bg_account_data_center_light else R.drawable.bg_account_data_center)
        txtBSComment.setBackgroundResource(if (isChecked) R.drawable.bg_account_data_center_light else R.drawable.bg_account_data_center)
        txtBSPoint.setBackgroundResource(if (isChecked) R.drawable.bg_account_data_center_light else R.drawable.bg_account_data_center)
        txtBSVersion.setBackgroundResource(if (isChecked) R.drawable.bg_account_data_center_light else R.drawable.bg_account_data_center)
        txtBSAccount.setBackgroundResource(if (isChecked) R.drawable.bg_account_data_center_light else R.drawable.bg_account_data_center)


        txtBSThread.setTextColor(if (isChecked) resources.getColor(R.color.black) else resources.getColor(
            android.R.color.white
        ))
        txtBSComment.setTextColor(if (isChecked) resources.getColor(R.color.black) else resources.getColor(
            android.R.color.white
        ))
        txtBSPoint.setTextColor(if (isChecked) resources.getColor(R.color.black) else resources.getColor(
            android.R.color.white
        ))
        txtBSVersion.setTextColor(if (isChecked) resources.getColor(R.color.black) else resources.getColor(
            android.R.color.white
        ))
        txtBSAccount.setTextColor(if (isChecked) resources.getColor(R.color.black) else resources.getColor(
            android.R.color.white
        ))


        // The MI cells use the opposite mapping. The thread and account cells use the bottom-right
        // and top-right drawables, which the middle cells do not. For example, checkColor(true)
        // gives MI the plain backgrounds with white text, and checkColor(false) gives the light
        // variants with black text.
        txtMIThread.setBackgroundResource(if (isChecked) R.drawable.bg_account_data_bottom_right else R.drawable.bg_account_data_center_light_bottom_right)
        txtMIComment.setBackgroundResource(if (isChecked) R.drawable.bg_account_data_center else R.drawable.bg_account_data_center_light)
        txtMIPoint.setBackgroundResource(if (isChecked) R.drawable.bg_account_data_center else R.drawable.bg_account_data_center_light)
        txtMIVersion.setBackgroundResource(if (isChecked) R.drawable.bg_account_data_center else R.drawable.bg_account_data_center_light)
        txtMIAccount.setBackgroundResource(if (isChecked) R.drawable.bg_account_data_top_right else R.drawable.bg_account_data_center_light_top_right)

        // These text colors mirror the BS ones, so the highlighted column always has black text on
        // a light background.
        txtMIThread.setTextColor(if (isChecked) resources.getColor(android.R.color.white) else resources.getColor(
            R.color.black
        ))
        txtMIComment.setTextColor(if (isChecked) resources.getColor(android.R.color.white) else resources.getColor(
            R.color.black
        ))
        txtMIPoint.setTextColor(if (isChecked) resources.getColor(android.R.color.white) else resources.getColor(
            R.color.black
        ))
        txtMIVersion.setTextColor(if (isChecked) resources.getColor(android.R.color.white) else resources.getColor(
            R.color.black
        ))
        txtMIAccount.setTextColor(if (isChecked) resources.getColor(android.R.color.white) else resources.getColor(
            R.color.black
        ))
    }

    /**
     * Binds every lateinit view before anything else runs, because the listeners and onNext read
     * these fields.
     */
    fun initView() {
        txtBSPoint = findViewById(R.id.txtBSPoint)
        txtMIPoint = findViewById(R.id.txtMIPoint)
        txtBSVersion = findViewById(R.id.txtBSVersion)
        txtMIVersion = findViewById(R.id.txtMIVersion)
        txtBSComment = findViewById(R.id.txtBSComment)
        txtMIComment = findViewById(R.id.txtMIComment)
        txtBSThread = findViewById(R.id.txtBSThread)
        txtMIThread = findViewById(R.id.txtMIThread)

        cbSaveBSData = findViewById(R.id.cbSaveBSData)
        txtBSAccount = findViewById(R.id.txtBSAccount)
        txtMIAccount = findViewById(R.id.txtMIAccount)
        cbSaveXiaoMiData = findViewById(R.id.cbSaveXiaoMiData)

        btnConfirm = findViewById(R.id.btnConfirm)

        btnCancelBind = findViewById(R.id.btnCancelBind)


        // The listeners are attached before the fetch starts. A click that comes before the data
        // arrives is then handled by the isInitialized check.
        getViewClick()
        getSyncDataMessage()
    }

    companion object{
        /**
         * Holds the most recently created instance, or null when no instance is alive.
         */
        var syncDataActivity:SyncHistoryDataActivity? = null
    }
}
