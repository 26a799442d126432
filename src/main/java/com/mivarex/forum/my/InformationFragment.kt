/*
 * Shows the signed-in user's forum profile as a preference screen and lets them edit its fields
 * through dialogs. On activity creation, and again on each ProfileChangeEvent, it fetches user
 * info from App.forumRepository on the IO scheduler and writes each field into its matching
 * preference on the main thread. Clicks are routed by preference key to a dialog, which submits
 * through updateUserProfile (or updateUsername for the nickname) and refetches when the response
 * code is "E00000". Avatar changes are handed to the host activity through CaptureRequest and
 * PickRequest. The fragment registers with EventBus in onCreate and unregisters in onDestroy.
 */
package com.mivarex.forum.my

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import android.util.Log
import android.view.LayoutInflater
import android.widget.EditText
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.data.UserInfo
import com.mivarex.forum.events.ProfileChangeEvent
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class InformationFragment : PreferenceFragmentCompat() {
    /**
     * Set in onAttach from the host activity and dereferenced with !! in the avatar dialog, so
     * they must be set before any avatar click.
     */
    private var captureRequest: CaptureRequest? = null
    private var pickRequest: PickRequest? = null
    val TAG = "InformationFragment"
    /**
     * These keys are used both to look up preferences with findPreference and to route clicks in
     * onPreferenceTreeClick.
     */
    private val KEY_PREF_XIAOMI_ACCOUNT = "pref_xiaomi_uid"
    internal val KEY_PREF_NICKNAME = "pref_bbs_nickname"
    private val KEY_PREF_ONLINE_DURATION = "pref_bbs_online_duration"
    private val KEY_PREF_CREDITS = "pref_bbs_credits"
    private val KEY_PREF_GROUP = "pref_bbs_group"
    private val KEY_PREF_SIGN_UP_TIME = "pref_bbs_sign_up_time"
    internal val KEY_PREF_GENDER = "pref_bbs_gender"
    internal val KEY_PREF_MOBILE = "pref_bbs_mobile"
    internal val KEY_PREF_WECHAT = "pref_bbs_wechat"
    private val KEY_PREF_BIRTHDAY = "pref_bbs_birthday"
    internal val KEY_PREF_ADDRESS = "pref_bbs_address"
    internal val KEY_PREF_BIO = "pref_bbs_bio"
    private val KEY_PREF_AVATAR = "pref_bbs_avatar"

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // The host activity must implement both CaptureRequest and PickRequest; otherwise these
        // casts throw ClassCastException while the fragment attaches.
        captureRequest = getActivity() as CaptureRequest;
        pickRequest = getActivity() as PickRequest;
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration is needed for onUserProfileChangeEvent to receive events, and it is paired
        // with the unregister call in onDestroy.
        EventBus.getDefault().register(this);
        // With retainInstance set, the instance survives configuration changes, so the register
        // and unregister pair runs once for the retained fragment rather than on each recreation.
        retainInstance = true
    }

    @SuppressLint("CheckResult")
    fun getUserInfo() {
        // The result is delivered on the main thread so updateUserInfo can touch the preferences;
        // failures are only printed and leave the displayed values unchanged.
        App.forumRepository.getUserInfo(0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    updateUserInfo(it)
                }, {
                    it.printStackTrace()
                })
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preference_my_information)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreatePreferences has inflated the XML, so the first fetch finds the
        // preferences it fills.
        getUserInfo()
    }

    override fun onPreferenceTreeClick(preference: Preference?): Boolean {
        // A null preference gives a null key and falls to the else branch. Each dialog helper
        // returns true to mark the click as handled, even when it shows nothing.
        return when (preference?.key) {
            KEY_PREF_AVATAR -> showAvatarChooseDialog(activity)
            KEY_PREF_NICKNAME -> showNicknameChangeDialog(activity)
            KEY_PREF_GENDER -> showGenderChangeDialog(activity)
            KEY_PREF_MOBILE -> showMobileChangeDialog(activity)
            KEY_PREF_WECHAT -> showWechatChangeDialog(activity)
            // Unlike the other helpers, this one takes no argument and uses the fragment's
            // activity property inside.
            KEY_PREF_BIRTHDAY -> showBirthdayChangeDialog()
            KEY_PREF_ADDRESS -> showAddressChangeDialog(activity)
            KEY_PREF_BIO -> showBioChangeDialog(activity)
            else -> super.onPreferenceTreeClick(preference)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN thread mode means getUserInfo is started from the main thread, whichever thread posted
     * the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserProfileChangeEvent(event: ProfileChangeEvent) {
        Log.i(TAG, "onUserProfileChangeEvent")
        getUserInfo()
    }

    private fun showBioChangeDialog(activity: Activity?): Boolean {
        Log.d(TAG, "showBioChangeDialog")
        var title = getString(R.string.dialog_title_bio)
        showTextInfoChangeDialog(activity, title, KEY_PREF_BIO)
        return true
    }

    private fun showAddressChangeDialog(activity: Activity?): Boolean {
        Log.d(TAG, "showAddressChangeDialog")
        var title = getString(R.string.dialog_title_address)
        showTextInfoChangeDialog(activity, title, KEY_PREF_ADDRESS)
        return true
    }

    private fun showBirthdayChangeDialog(): Boolean {
        Log.d(TAG, "showBirthdayChangeDialog")

        // The same instant is used as the picker's initial date and as the upper bound checked in
        // the listener.
        val now = Calendar.getInstance()
        val nowYear = now.get(Calendar.YEAR)
        val nowMonth = now.get(Calendar.MONTH)
        val nowDay = now.get(Calendar.DAY_OF_MONTH)
        DatePickerDialog(activity, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->

            val c = Calendar.getInstance()
            c.set(Calendar.YEAR, year)
            c.set(Calendar.MONTH, month)
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            // A chosen date later than the moment the dialog opened is rejected with a toast, and
            // no request is sent.
            if (now.before(c)) {
                ToastUtils.showShort(R.string.invalid_birthday)
                return@OnDateSetListener
            }

            // The server expects the birthday in seconds since the epoch
            val value = (c.timeInMillis / 1000).toString()
            // The birthday goes in the third positional slot. Elsewhere in this class, gender uses
            // the first, mobile the second, address the fourth, wechat the fifth and bio the
            // seventh.
            App.forumRepository.updateUserProfile(null, null, value, null, null, null, null)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // "E00000" is the only code treated as success; any other code shows the
                        // server's own errormsg.
                        if (it.errornum == "E00000") {
                            ToastUtils.showShort(R.string.hint_info_submit_success);
                            getUserInfo()
                        } else {
                            ToastUtils.showShort(it.errormsg);
                        }
                    }, {
                        // Network or parsing failures end here and show a generic failure toast
                        // instead of a server message.
                        it.printStackTrace()
                        ToastUtils.showShort(R.string.hint_info_submit_fail)
                    })
        }, nowYear, nowMonth, nowDay)
                .show()
        return true
    }

    private fun showWechatChangeDialog(activity: Activity?): Boolean {
        Log.d(TAG, "showWechatChangeDialog")
        var title = getString(R.string.dialog_title_wechat)
        showTextInfoChangeDialog(activity, title, KEY_PREF_WECHAT)
        return true
    }

    private fun showMobileChangeDialog(activity: Activity?): Boolean {
        Log.d(TAG, "showMobileChangeDialog")
        var title = getString(R.string.dialog_title_mobile)
        showTextInfoChangeDialog(activity, title, KEY_PREF_MOBILE)
        return true
    }

    private fun showGenderChangeDialog(activity: Activity?): Boolean {
        // With no activity there is nothing to build the dialog on, but the click is still
        // reported as handled.
        if (activity == null)
            return true

        Log.d(TAG, "showGenderChangeDialog")
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.dialog_title_gender)
                .setItems(R.array.genders) { _, which ->
                    App.forumRepository.updateUserProfile(which.toString(), null, null, null, null, null, null)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                // Unlike the text dialog, a successful gender change refetches
                                // only this screen and posts no ProfileChangeEvent.
                                if (it.errornum == "E00000") {
                                    ToastUtils.showShort(R.string.hint_info_submit_success);
                                    getUserInfo()
                                } else {
                                    ToastUtils.showShort(it.errormsg);
                                }
                            }, {
                                it.printStackTrace()
                                ToastUtils.showShort(R.string.hint_info_submit_fail)
                            })
                }
        builder.create()
                .show()
        return true
    }

    private fun showNicknameChangeDialog(activity: Activity?): Boolean {
        Log.d(TAG, "showNicknameChangeDialog")
        val title = getString(R.string.dialog_title_username)
        showTextInfoChangeDialog(activity, title, KEY_PREF_NICKNAME)
        return true
    }

    private fun showAvatarChooseDialog(activity: Activity?): Boolean {
        if (activity == null)
            return true

        Log.d(TAG, "showAvatarChooseDialog")
        val builder = AlertDialog.Builder(activity)
        // Item 0 of R.array.change_avatar triggers capture and any other item triggers pick, so
        // the array order decides which host callback runs.
        builder.setTitle(R.string.dialog_title_avatar)
                .setItems(R.array.change_avatar) { _, which ->
                    if (which == 0) {
                        //调用摄像头进行拍照
                        captureRequest!!.Capture()
                    } else {
                        //打开系统相册选择图片
                        pickRequest!!.Pick()
                    }
                }
        builder.create()
                .show()
        return true
    }

    /**
     * Shared by the nickname, mobile, wechat, address and bio entries; prefKey chooses both the
     * repository call and whether the nickname length rules apply.
     */
    private fun showTextInfoChangeDialog(activity: Activity?, title: String, prefKey: String) {
        if (activity == null) {
            return
        }

        val builder = AlertDialog.Builder(activity)
        val dialogView = LayoutInflater
                .from(activity)
                .inflate(R.layout.text_info_change_dialog, null)
        val infoET = dialogView.findViewById<EditText>(R.id.infoET)
        builder.setTitle(title)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, null)
                .setView(dialogView);
        val dialog = builder.create()

        // Replace the positive button's handler so the dialog stays open on invalid input
        dialog.setOnShowListener {
            // getButton returns the button only once the dialog is shown, so the listener is
            // replaced inside OnShowListener.
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                val value = infoET.text.toString().trim()
                // The request is built before validation, but invalid nicknames return before the
                // subscribe below, so rejected input is never subscribed.
                var o = when (prefKey) {
                    KEY_PREF_GENDER -> App.forumRepository.updateUserProfile(value, null, null, null, null, null, null)
                    KEY_PREF_MOBILE -> App.forumRepository.updateUserProfile(null, value, null, null, null, null, null)
                    KEY_PREF_ADDRESS -> App.forumRepository.updateUserProfile(null, null, null, value, null, null, null)
                    KEY_PREF_WECHAT -> App.forumRepository.updateUserProfile(null, null, null, null, value, null, null)
                    KEY_PREF_BIO -> App.forumRepository.updateUserProfile(null, null, null, null, null, null, value)
                    KEY_PREF_NICKNAME -> App.forumRepository.updateUsername(value)
                    else -> App.forumRepository.updateUserProfile(null, null, null, null, null, null, null)
                }
                if (prefKey == KEY_PREF_NICKNAME) {
                    // A one-character nickname is rejected and the dialog stays open.
                    if (value.length < 2) {
                        ToastUtils.showShort(R.string.nickname_length_downlimit)
                        return@setOnClickListener
                    } else if (value.length > 10) {
                        ToastUtils.showShort(R.string.nickname_length_uplimit)
                        infoET.setText(value.substring(0, 10))
                        infoET.setSelection(10)
                        return@setOnClickListener
                    }
                }
                // Only here does the submission start. The dialog is dismissed right after
                // subscribing, before the response arrives, so the outcome is reported only by
                // toast.
                o.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            if (it.errornum == "E00000") {
                                ToastUtils.showShort(R.string.hint_info_submit_success);
                                getUserInfo()
                                // This fragment is itself subscribed, so posting also reaches
                                // onUserProfileChangeEvent and starts a second fetch after the one
                                // just above; other subscribers refresh as well.
                                EventBus.getDefault().post(ProfileChangeEvent())
                            } else {
                                ToastUtils.showShort(it.errormsg);
                            }
                        }, {
                            it.printStackTrace()
                            ToastUtils.showShort(R.string.hint_info_submit_fail)
                        })
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * Implemented by the host activity, which performs the actual camera capture; the fragment
     * only asks for it.
     */
    interface CaptureRequest {
        fun Capture()
    }

    /**
     * Implemented by the host activity, which performs the gallery pick.
     */
    interface PickRequest {
        fun Pick()
    }

    private fun updateUserInfo(userInfo: UserInfo?) {
        if (userInfo == null) {
            return
        }
        // Skipped when the fragment is no longer attached, because getString and findPreference
        // need an attached fragment and a response can arrive after detach.
        if (!isAdded) {
            return
        }

        // Each block checks the preference's subclass before writing to it. A null source field
        // leaves the preference's current text as it is.
        var pref = findPreference<Preference>(KEY_PREF_XIAOMI_ACCOUNT)
        if (pref is InfoOnlyPreference) {
            if (userInfo.miuid != null) {
                pref.updateInfo(userInfo.miuid.toString())
            }
        }
        pref = findPreference(KEY_PREF_CREDITS)
        if (pref is InfoOnlyPreference) {
            if (userInfo.profile?.credits != null) {
                // Credits are converted with toInt before display.
                pref.updateInfo(userInfo.profile!!.credits!!.toInt().toString())
            }
        }
        pref = findPreference(KEY_PREF_ONLINE_DURATION)
        if (pref is InfoOnlyPreference) {
            if (userInfo.profile?.onlinetime != null) {
                pref.updateInfo(
                        getString(R.string.online_time, userInfo.profile!!.onlinetime))
            }
        }
        pref = findPreference(KEY_PREF_GROUP)
        if (pref is InfoOnlyPreference) {
            if (userInfo.profile?.groupname != null) {
                pref.updateInfo(userInfo.profile!!.groupname!!)
            }
        }
        pref = findPreference(KEY_PREF_SIGN_UP_TIME)
        if (pref is InfoOnlyPreference) {
            if (userInfo.profile?.regdate != null) {
                // regdate is in seconds and is scaled to milliseconds. For example, 1,000,000,000
                // becomes 1,000,000,000,000 ms before it is formatted as yyyy.MM.dd. Zero or
                // negative values show the empty placeholder instead.
                if (userInfo.profile!!.regdate!! > 0) {
                    pref.updateInfo(TimeUtils.millis2String(userInfo.profile!!.regdate!!.toLong() * 1000, SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())))
                } else {
                    pref.updateInfo(getString(R.string.info_empty))
                }
            }
        }
        pref = findPreference(KEY_PREF_NICKNAME)
        if (pref is TextInfoPreference) {
            if (userInfo.username != null) {
                pref.updateInfo(userInfo.username!!)
            }
        }
        pref = findPreference(KEY_PREF_GENDER)
        if (pref is TextInfoPreference) {
            if (userInfo.profile?.gender != null) {
                // 1 maps to male, 2 to female, and any other number, including 0, shows as
                // unknown.
                pref.updateInfo(when (userInfo.profile!!.gender) {
                    1 -> getString(R.string.gender_male);
                    2 -> getString(R.string.gender_female);
                    else -> getString(R.string.gender_unknown);
                })
            }
        }
        pref = findPreference(KEY_PREF_MOBILE)
        if (pref is TextInfoPreference) {
            if (userInfo.profile?.mobile != null) {
                pref.updateInfo(userInfo.profile!!.mobile!!.run {
                    // An empty string from the server shows the info_empty placeholder rather than
                    // a blank row; the wechat, address and bio blocks below use the same rule.
                    if (length == 0) {
                        getString(R.string.info_empty)
                    } else {
                        this
                    }
                })
            }
        }
        pref = findPreference(KEY_PREF_WECHAT)
        if (pref is TextInfoPreference) {
            if (userInfo.profile?.weixin != null) {
                pref.updateInfo(userInfo.profile!!.weixin!!.run {
                    if (length == 0) {
                        getString(R.string.info_empty)
                    } else {
                        this
                    }
                })
            }
        }
        pref = findPreference(KEY_PREF_BIRTHDAY)
        if (pref is TextInfoPreference) {
            if (userInfo.profile?.birthday != null) {
                // Birthday uses the same seconds-to-milliseconds scaling and yyyy.MM.dd format as
                // the sign-up time, which matches the seconds value the birthday dialog submits.
                if (userInfo.profile!!.birthday!! > 0) {
                    pref.updateInfo(
                            TimeUtils.millis2String(userInfo.profile!!.birthday!!.toLong() * 1000, SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()))
                    )
                } else {
                    pref.updateInfo(getString(R.string.info_empty))
                }
            }
        }
        pref = findPreference(KEY_PREF_ADDRESS)
        if (pref is TextInfoPreference) {
            if (userInfo.profile?.residence != null) {
                pref.updateInfo(userInfo.profile!!.residence!!.run {
                    if (length == 0) {
                        getString(R.string.info_empty)
                    } else {
                        this
                    }
                })
            }
        }
        pref = findPreference(KEY_PREF_BIO)
        if (pref is TextInfoPreference) {
            // The bio row is filled from the sightml field, shown as the raw string.
            if (userInfo.profile?.sightml != null) {
                pref.updateInfo(userInfo.profile!!.sightml!!.run {
                    if (length == 0) {
                        getString(R.string.info_empty)
                    } else {
                        this
                    }
                })
            }
        }
        pref = findPreference(KEY_PREF_AVATAR)
        if (pref is AvatarInfoPreference) {
            if (userInfo.profile?.avatar != null) {
                // Only an AvatarInfoPreference is updated here, through updateAvatar rather than
                // updateInfo.
                pref.updateAvatar(userInfo.profile!!.avatar!!)
            }
        }
    }
}
