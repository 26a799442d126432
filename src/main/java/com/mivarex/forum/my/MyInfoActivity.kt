/*
 * Shows the signed-in user's profile as a list of rows and lets most rows be edited. onCreate
 * loads the profile through App.forumRepository, bindUserInfoToView fills the row TextViews and
 * stores the result in mUserInfo, and onClick ignores taps until that field is set. Text rows open
 * a TextEditDialog and the gender and avatar rows open a MultiSelectDialog; confirmed values go to
 * updateUserInfo or updateUsername, and on the success code the row is updated, a toast is shown
 * and a ProfileChangeEvent is posted. The avatar path runs camera or picker, then UCrop, then
 * compression and upload, with each step resumed from onActivityResult. Each request's disposable
 * is held in mDisposables and cleared in onDestroy.
 */
package com.mivarex.forum.my

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.BaseActivity
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.UserInfo
import com.mivarex.forum.events.ProfileChangeEvent
import com.mivarex.forum.glide.userIconImage
import com.mivarex.forum.post.PostThreadsActivity
import com.mivarex.forum.utils.RegexUtil
import com.mivarex.forum.widget.dialog.MultiSelectBean
import com.mivarex.forum.widget.dialog.MultiSelectDialog
import com.mivarex.forum.widget.dialog.Option
import com.mivarex.forum.widget.dialog.TextEditBean
import com.mivarex.forum.widget.dialog.TextEditDialog
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.nanchen.compresshelper.CompressHelper
import com.yalantis.ucrop.UCrop
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.io.createTempFile
import org.greenrobot.eventbus.EventBus

/**
 * Acts as the click listener for all row containers wired in initView, and onClick dispatches by
 * view id.
 */
class MyInfoActivity : BaseActivity(), View.OnClickListener {
    /**
     * Holds each in-flight repository subscription; clearing it in onDestroy disposes them, so no
     * success or error callback touches views of a destroyed activity.
     */
    private val mDisposables = CompositeDisposable()
    /**
     * Null until getUserInfo succeeds, and onClick ignores taps while it is null. Only the gender
     * handler writes back into it after an update; other edits change just the TextViews.
     */
    internal var mUserInfo: UserInfo? = null
    /**
     * Set by startCaptureFlow to the FileProvider URI the camera writes into, and read back in
     * onActivityResult because the capture result intent is not used to locate the photo.
     */
    private var mPhotoTookUri: Uri? = null

    /**
     * Copies the profile into the row TextViews. Missing text values fall back to the info_empty
     * placeholder through the helpers below, and isNotSetting later checks for that placeholder to
     * decide whether an edit dialog starts empty.
     */
    private fun bindUserInfoToView(userInfo: UserInfo) {
        mUserInfo = userInfo

        val uid = userInfo.uid
        // A null uid gives a null text, which leaves the TextView empty rather than showing the
        // placeholder; the level and points rows behave the same way.
        findViewById<TextView>(R.id.tv_account_id).text = uid?.toString()
        val avatarUrl = userInfo.profile?.avatar ?: ""
        findViewById<CircleImageView>(R.id.imgv_avatar).userIconImage(avatarUrl)
        findViewById<TextView>(R.id.tv_nickname).text = userInfo.username
        // Gender codes 1 and 2 match the option ids used in onGenderClicked; null or any other
        // value shows the unknown label.
        val genderString = when (userInfo.profile?.gender) {
            1 -> getString(R.string.gender_male)
            2 -> getString(R.string.gender_female)
            else -> getString(R.string.gender_unknown)
        }
        findViewById<TextView>(R.id.tv_gender).text = genderString
        findViewById<TextView>(R.id.tv_signature).text = emptyToNotSetting(userInfo.profile?.sightml)
        findViewById<TextView>(R.id.tv_qq).text = emptyToNotSetting(userInfo.profile?.qq)
        val mobile = userInfo.profile?.mobile
        findViewById<TextView>(R.id.tv_mobile).text = formatMobile(mobile)
        findViewById<TextView>(R.id.tv_address).text = emptyToNotSetting(userInfo.profile?.residence)
        findViewById<TextView>(R.id.tv_level).text = userInfo.profile?.groupname
        val points = userInfo.profile?.bs_points
        findViewById<TextView>(R.id.tv_points).text = points?.toString()
        val onlineTime = userInfo.profile?.onlinetime
        findViewById<TextView>(R.id.tv_online_time).text = formatOnlineTime(onlineTime)
        val regdate = userInfo.profile?.regdate
        findViewById<TextView>(R.id.tv_time_sign_up).text = timestampToYYMMDD(regdate)
    }

    /**
     * Trims the value and returns the placeholder for null, empty or all-blank input, e.g. "  "
     * shows info_empty while " abc " shows "abc".
     */
    private fun emptyToNotSetting(original: String?): String {
        val trimmed = original?.trim()
        return if (trimmed.isNullOrEmpty()) {
            StringUtils.getString(R.string.info_empty)
        } else {
            trimmed!!
        }
    }

    /**
     * Shows the placeholder unless the trimmed number passes RegexUtil.isValidMobile, so a stored
     * number that fails the check reads as not set. Also used after a mobile update to format the
     * confirmed text.
     */
    internal fun formatMobile(original: String?): String {
        val trimmed = original?.trim()
        return if (trimmed.isNullOrEmpty() || !RegexUtil.isValidMobile(trimmed!!)) {
            StringUtils.getString(R.string.info_empty)
        } else {
            // trimmed is non-null here; the validity check and the formatting both use the
            // trimmed value.
            RegexUtil.formatMobile(trimmed!!)
        }
    }

    /**
     * Only null counts as missing here; any other string, even an empty one, is inserted into the
     * online_time format resource.
     */
    private fun formatOnlineTime(time: String?): String {
        return if (time == null) {
            StringUtils.getString(R.string.info_empty)
        } else {
            StringUtils.getString(R.string.online_time, time)
        }
    }

    /**
     * Exact comparison with the placeholder string; the edit handlers use it to open dialogs with
     * only a hint instead of pre-filling the placeholder text as a value.
     */
    private fun isNotSetting(text: String): Boolean {
        val notSetting = StringUtils.getString(R.string.info_empty)
        return text == notSetting
    }

    /**
     * Treats the timestamp as seconds since the epoch and prints the date in the device's default
     * locale and time zone, e.g. 86400 becomes 86,400,000 ms, which is 1970-01-02 in UTC.
     */
    private fun timestampToYYMMDD(timestamp: Long?): String {
        return if (timestamp == null) {
            StringUtils.getString(R.string.info_empty)
        } else {
            val millis = timestamp * 1000
            val format = "yyyy-MM-dd"
            TimeUtils.millis2String(millis, SimpleDateFormat(format, Locale.getDefault()))
        }
    }

    /**
     * Starts UCrop on the picked or captured image, writing the result to user_icon.tmp in the
     * cache directory, so each crop overwrites the previous one. The result comes back to
     * onActivityResult under UCrop.REQUEST_CROP. If the timestamped temp file cannot be created,
     * the exception is printed and no crop starts.
     */
    private fun beginCrop(source: Uri?) {
        val file = try {
            val timeStamp = SimpleDateFormat(
                "yyyyMMdd_HHmmss",
                Locale.getDefault()
            ).format(Date())
            createTempFile(
                "CROPPED_${timeStamp}_",
                ".jpg",
                File(PostThreadsActivity.STORE_PATH + PostThreadsActivity.STORE_PATH_SUB).apply { if (!exists()) mkdirs() }
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        file?.let {
            val destinationUri = Uri.fromFile(File(cacheDir, "user_icon.tmp"))
            val options = UCrop.Options()
            options.setHideBottomControls(false)
            // Caps the cropped image at 150 by 150 pixels before it is compressed and uploaded in
            // handleCrop.
            UCrop.of(source!!, destinationUri)
                .withMaxResultSize(150, 150)
                .start(this)
        }
    }

    /**
     * Loads the profile on the io scheduler and binds it on the main thread; on error only the
     * stack trace is printed, so mUserInfo stays null and the rows stay inert.
     */
    private fun getUserInfo() {
        val disposable = App.forumRepository.getUserInfo(0L)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                bindUserInfoToView(it)
            }, {
                it.printStackTrace()
            })

        mDisposables.add(disposable)
    }

    /**
     * Acts only on RESULT_OK, so a cancelled crop that onActivityResult forwards here is ignored.
     * The cropped file is compressed synchronously on the calling thread, then uploaded on the io
     * scheduler.
     */
    private fun handleCrop(resultCode: Int, result: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            result?.let {
                val resultUri = UCrop.getOutput(it)
                val file = File(resultUri?.path)
                val compressedFile = CompressHelper.getDefault(this).compressToFile(file)

                val disposable = App.forumRepository.updateAvatar(compressedFile)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        Log.w(TAG, "updateAvatar#onSuccess: [${it.data}, ${it.errormsg}]")
                        // On the success code the response data is taken as the new avatar URL
                        // string and loaded into the header image; any other code shows the
                        // server's message.
                        if (it.errornum == "E00000") {
                            val img = findViewById<CircleImageView>(R.id.imgv_avatar)
                            img.userIconImage(it.data as String)
                            EventBus.getDefault().post(ProfileChangeEvent())
                            ToastUtils.showShort(R.string.hint_info_submit_success)
                        } else {
                            ToastUtils.showShort(it.errormsg)
                        }
                    }, {
                        Log.w(TAG, "updateAvatar#onError: $it")
                        ToastUtils.showShort(R.string.hint_info_submit_fail)
                    })
                mDisposables.add(disposable)
            }
        }
    }

    /**
     * Only the row containers are wired here; onClick decides per id whether the row opens a
     * dialog or navigates.
     */
    private fun initView() {
        findViewById<RelativeLayout>(R.id.vg_avatar).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.vg_nickname).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.vg_gender).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.vg_signature).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.vg_qq).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.vg_mobile).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.vg_address).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.vg_level).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.vg_points).setOnClickListener(this)
    }

    /**
     * Address and the other plain text rows follow one pattern: read the shown text, open a dialog
     * pre-filled unless it is the placeholder, then send a RequestBody with only that field set
     * and update the row only after the server reports success.
     */
    private fun onAddressClicked(v: View) {
        val text = findViewById<TextView>(R.id.tv_address).text.toString()
        val bean = if (isNotSetting(text)) {
            TextEditBean(
                getString(R.string.dialog_title_address),
                hint = getString(R.string.bbs_address),
                type = 4
            )
        } else {
            TextEditBean(
                getString(R.string.dialog_title_address),
                text,
                getString(R.string.bbs_address),
                4
            )
        }
        showTextEditDialog(bean, v) { textEdited ->
            val body = RequestBody(
                address = textEdited
            )
            updateUserInfo(body) {
                findViewById<TextView>(R.id.tv_address).text = textEdited
            }
        }
    }

    /**
     * Option ids 1 and 2 select the camera or picker flow; both end in onActivityResult and then
     * beginCrop.
     */
    private fun onAvatarClicked(view: View) {
        val options = arrayListOf<Option>().apply {
            add(Option(1, getString(R.string.capture)))
            add(Option(2, getString(R.string.choose_picture)))
        }

        val bean = MultiSelectBean(
            getString(R.string.dialog_title_avatar),
            options
        )

        showMultiSelectDialog(bean, view) {
            when (it.id) {
                1 -> startCaptureFlow()
                2 -> startPickFlow()
            }
        }
    }

    private fun onGenderClicked(v: View) {
        val options = arrayListOf<Option>().apply {
            add(Option(1, getString(R.string.gender_male)))
            add(Option(2, getString(R.string.gender_female)))
        }

        val bean = MultiSelectBean(
            getString(R.string.dialog_title_gender),
            options
        )
        showMultiSelectDialog(bean, v) {
            val currentGender = mUserInfo?.profile?.gender
            val toUpdateGender = it.id
            // Skips the request when the chosen id equals the stored gender, e.g. choosing 2 while
            // the profile gender is 2 just logs; a null stored gender always sends the update.
            if (currentGender == null || currentGender != toUpdateGender) {
                when (it.id) {
                    1 -> {
                        val body = RequestBody(gender = "1")
                        updateUserInfo(body) {
                            // Writing back into mUserInfo keeps the equality check above correct
                            // for the next selection.
                            mUserInfo?.profile?.gender = 1
                            findViewById<TextView>(R.id.tv_gender).text = getString(R.string.gender_male)
                        }
                    }
                    2 -> {
                        val body = RequestBody(gender = "2")
                        updateUserInfo(body) {
                            mUserInfo?.profile?.gender = 2
                            findViewById<TextView>(R.id.tv_gender).text = getString(R.string.gender_female)
                        }
                    }
                }
            } else {
                Log.i(TAG, "updateGender: not changed!")
            }
        }
    }

    /**
     * The shown text may be the number as formatted by formatMobile, and that text pre-fills the
     * dialog.
     */
    private fun onMobileClicked(v: View) {
        val mobile = findViewById<TextView>(R.id.tv_mobile).text.toString()
        val bean = if (isNotSetting(mobile)) {
            TextEditBean(
                getString(R.string.dialog_title_mobile),
                hint = getString(R.string.bbs_mobile),
                type = 2
            )
        } else {
            TextEditBean(
                getString(R.string.dialog_title_mobile),
                mobile,
                getString(R.string.bbs_mobile),
                2
            )
        }
        showTextEditDialog(bean, v) { textEdited ->
            updateUserInfo(RequestBody(mobile = textEdited)) {
                // The row is reformatted through formatMobile, so a value that fails the mobile
                // check shows as not set even after a successful update.
                findViewById<TextView>(R.id.tv_mobile).text = formatMobile(textEdited)
            }
        }
    }

    /**
     * Nickname uses the separate updateUsername call rather than updateUserInfo; the dialog bean
     * carries a minimum length of 2 and a maximum of 10.
     */
    private fun onNicknameClicked(v: View) {
        val nickname = findViewById<TextView>(R.id.tv_nickname).text.toString()
        val bean = if (isNotSetting(nickname)) {
            TextEditBean(
                getString(R.string.dialog_title_username),
                hint = getString(R.string.bbs_nickname),
                type = 0,
                minLength = 2,
                maxLength = 10
            )
        } else {
            // Positional arguments are title, current text, hint, type, then the same 2 and 10
            // limits as the named form above.
            TextEditBean(
                getString(R.string.dialog_title_username),
                nickname,
                getString(R.string.bbs_nickname),
                0,
                2,
                10
            )
        }
        showTextEditDialog(bean, v) {
            val disposable = App.forumRepository.updateUsername(it)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ res ->
                    Log.w(TAG, "updateUserName#onSuccess: [${res.errornum}, ${res.errormsg}]")
                    // Same success handling as updateUserInfo, but the row text is set inline from
                    // the confirmed value.
                    if (res.errornum == "E00000") {
                        findViewById<TextView>(R.id.tv_nickname).text = it
                        ToastUtils.showShort(R.string.hint_info_submit_success)
                        EventBus.getDefault().post(ProfileChangeEvent())
                    } else {
                        ToastUtils.showShort(res.errormsg)
                    }
                }, { t ->
                    Log.w(TAG, "updateUserName#onError: $t")
                    ToastUtils.showShort(R.string.hint_info_submit_fail)
                })
            mDisposables.add(disposable)
        }
    }

    private fun onQQClicked(view: View) {
        val qq = findViewById<TextView>(R.id.tv_qq).text.toString()
        val bean = if (isNotSetting(qq)) {
            TextEditBean(
                getString(R.string.dialog_title_qq),
                hint = getString(R.string.bbs_qq),
                type = 3
            )
        } else {
            TextEditBean(
                getString(R.string.dialog_title_qq),
                qq,
                getString(R.string.bbs_qq),
                3
            )
        }
        // Only the qq field is set, leaving the other RequestBody fields null.
        showTextEditDialog(bean, view) { textEdited ->
            updateUserInfo(RequestBody(qq = textEdited)) {
                findViewById<TextView>(R.id.tv_qq).text = textEdited
            }
        }
    }

    /**
     * The signature is capped at 20 characters through the bean's maxLength, whether or not the
     * dialog is pre-filled.
     */
    private fun onSignatureClicked(v: View) {
        val signature = findViewById<TextView>(R.id.tv_signature).text.toString()
        val bean = if (isNotSetting(signature)) {
            TextEditBean(
                getString(R.string.dialog_title_bio),
                hint = getString(R.string.bbs_bio),
                type = 1,
                maxLength = 20
            )
        } else {
            TextEditBean(
                getString(R.string.dialog_title_bio),
                signature,
                getString(R.string.bbs_bio),
                1,
                maxLength = 20
            )
        }
        showTextEditDialog(bean, v) { textEdited ->
            updateUserInfo(RequestBody(signature = textEdited)) {
                findViewById<TextView>(R.id.tv_signature).text = textEdited
            }
        }
    }

    /**
     * Adapts the Kotlin lambda to the dialog's listener interface. The dismiss listener re-enables
     * the row that onClick disabled, which stops repeated taps from opening a second dialog while
     * this one is up.
     */
    private fun showMultiSelectDialog(multiSelectBean: MultiSelectBean, v: View, listener: (option: Option) -> Unit) {
        val dialog = MultiSelectDialog().apply {
            setBean(multiSelectBean)
            mOnSelectedListener = object : MultiSelectDialog.OnSelectedListener {
                override fun onSelected(option: Option) {
                    listener(option)
                }
            }
            mDismissListener = DialogInterface.OnDismissListener {
                v.isEnabled = true
            }
        }
        dialog.show(supportFragmentManager)
    }

    /**
     * Same wiring as showMultiSelectDialog for text input; the listener only receives the
     * confirmed text, and the row is re-enabled on any dismissal.
     */
    private fun showTextEditDialog(textEditBean: TextEditBean, v: View, listener: (textEdited: String) -> Unit) {
        val dialog = TextEditDialog().apply {
            setBean(textEditBean)
            mListener = object : TextEditDialog.OnConfirmedListener {
                override fun onConfirmed(textEdited: String) {
                    listener(textEdited)
                }
            }
            mDismissListener = DialogInterface.OnDismissListener {
                v.isEnabled = true
            }
        }
        dialog.show(supportFragmentManager)
    }

    /**
     * Does nothing if no activity can handle the capture intent or the temp file cannot be
     * created. Otherwise the photo is written to a timestamped file in the shared store directory,
     * exposed to the camera app through the FileProvider authority.
     */
    private fun startCaptureFlow() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // REMEMBER to check if there is an Activity that can handle this Intent
        intent.resolveActivity(packageManager)?.let {
            val file = try {
                val timeStamp = SimpleDateFormat(
                    "yyyyMMdd_HHmmss",
                    Locale.getDefault()
                ).format(Date())
                createTempFile(
                    "Avatar_${timeStamp}_",
                    ".jpg",
                    File(PostThreadsActivity.STORE_PATH + PostThreadsActivity.STORE_PATH_SUB).apply {
                        if (!exists()) mkdirs()
                    }
                )
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }

            file?.let {
                // Kept in the field because the REQUEST_IMAGE_CAPTURE result is resolved from this
                // URI, not from the returned intent.
                mPhotoTookUri = FileProvider.getUriForFile(applicationContext, "com.mivarex.forum.fileProvider", it)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoTookUri)
                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE)
            }
        }
    }

    /**
     * Asks for any image type, then on KitKat and later narrows the choice to JPEG and PNG through
     * EXTRA_MIME_TYPES. The chosen URI returns in the result intent's data under
     * CAMERA_REQUEST_CODE.
     */
    private fun startPickFlow() {
        val intent: Intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/jpeg", "image/png"))
        }
        startActivityForResult(Intent.createChooser(intent, ""), CAMERA_REQUEST_CODE)
    }

    /**
     * Sends the profile fields from body, with weixin passed as wechat and signature as bio. The
     * callback runs only when the response code is the success code, before the success toast and
     * the ProfileChangeEvent; any other code or an error leaves the row unchanged.
     */
    internal fun updateUserInfo(body: RequestBody, callback: (Unit) -> Unit) {
        val disposable = App.forumRepository.updateUserProfile(
            gender = body.gender,
            mobile = body.mobile,
            birthday = body.birthday,
            address = body.address,
            wechat = body.weixin,
            qq = body.qq,
            bio = body.signature
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ res ->
                Log.w(TAG, "updateUserInfo#onSuccess: [${res.errornum}, ${res.errormsg}]")
                if (res.errornum == "E00000") {
                    callback(Unit)
                    ToastUtils.showShort(R.string.hint_info_submit_success)
                    EventBus.getDefault().post(ProfileChangeEvent())
                } else {
                    ToastUtils.showShort(res.errormsg)
                }
            }, { t ->
                Log.w(TAG, "updateUserInfo#onError: $t")
                ToastUtils.showShort(R.string.hint_info_submit_fail)
            })
        mDisposables.add(disposable)
    }

    /**
     * Routes each step of the avatar flow: a successful capture crops the saved file, a successful
     * pick crops the returned data URI, any non-error crop result goes to handleCrop, and a crop
     * error shows a retry toast. Cancelled capture or pick results fall through with no action.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        super.onActivityResult(requestCode, resultCode, result)
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            mPhotoTookUri?.let {
                beginCrop(it)
            }
        } else if (requestCode == CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (result != null) {
                beginCrop(result.data)
            } else
                Log.d("MyInfoActivity", "result null")
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode != UCrop.RESULT_ERROR) {
            handleCrop(resultCode, result)
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == UCrop.RESULT_ERROR) {
            ToastUtils.showShort(R.string.post_failed_try_again)
        }
    }

    /**
     * Ignores every tap until the profile has loaded. Rows that open a dialog are disabled first
     * and re-enabled by the dialog's dismiss listener; the level and points rows navigate without
     * disabling.
     */
    override fun onClick(v: View?) {
        BsAutoTrackHelper.trackViewOnClick(v)
        if (mUserInfo == null) {
            Log.w(TAG, "onClick: userInfo is null!")
            return
        }
        v?.let {
            when (it.id) {
                R.id.vg_level -> {
                    // Passes the profile's group id, which may be null.
                    App.navigator.gotoUserEx(this, mUserInfo?.profile?.groupid)
                }
                R.id.vg_points -> {
                    App.navigator.gotoTaskCenter(this, 1)
                }
                R.id.vg_nickname -> {
                    v.isEnabled = false
                    onNicknameClicked(v)
                }
                R.id.vg_avatar -> {
                    v.isEnabled = false
                    onAvatarClicked(v)
                }
                R.id.vg_gender -> {
                    v.isEnabled = false
                    onGenderClicked(v)
                }
                R.id.vg_signature -> {
                    v.isEnabled = false
                    onSignatureClicked(v)
                }
                R.id.vg_qq -> {
                    v.isEnabled = false
                    onQQClicked(v)
                }
                R.id.vg_mobile -> {
                    v.isEnabled = false
                    onMobileClicked(v)
                }
                R.id.vg_address -> {
                    v.isEnabled = false
                    onAddressClicked(v)
                }
            }
        }
    }

    /**
     * The layout must be set before initView and getUserInfo, since both look up views by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        Util.setStatusbarTransparent(this)
        setContentView(R.layout.layout_user_info_detail)

        findViewById<Toolbar>(R.id.tool_bar).apply {
            setNavigationOnClickListener {
                BsAutoTrackHelper.trackViewOnClick(it)
                this@MyInfoActivity.finish()
            }
        }

        initView()
        getUserInfo()
    }

    /**
     * Clearing before super disposes pending requests so their callbacks never run against this
     * destroyed activity.
     */
    override fun onDestroy() {
        mDisposables.clear()
        super.onDestroy()
    }

    /**
     * The two request codes only need to differ from each other and from UCrop.REQUEST_CROP for
     * onActivityResult to route results.
     */
    companion object {
        const val TAG = "MyInfoActivity"
        const val CAMERA_REQUEST_CODE = 0x235
        const val REQUEST_IMAGE_CAPTURE = 0x6f
    }

    /**
     * Carries the edited field for one request; each handler sets a single field and leaves the
     * rest null before passing it to updateUserInfo.
     */
    data class RequestBody(
        var gender: String? = null,
        var mobile: String? = null,
        var birthday: String? = null,
        var address: String? = null,
        var weixin: String? = null,
        var qq: String? = null,
        var signature: String? = null
    )
}
