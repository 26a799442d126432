/*
 * Hosts the editor for writing a comment on a thread or a reply to a post, attaching images, and
 * sending the result through App.forumRepository. onCreate reads the thread and post ids from the
 * intent, restores any saved draft and wires the buttons. Gallery and camera results come back
 * through onActivityResult and are added to thumbnailAdapter, which also drives the thumbnail
 * padding. The send button calls submitComment or submitReply, each of which sends on the io
 * scheduler and handles the response on the main thread. On success the text is cleared, RESULT_OK
 * is set, a ThreadResponseEvent is posted and the activity finishes; onPause then stores or clears
 * the draft.
 */
package com.mivarex.forum.detail

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.RelativeLayout

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mivarex.forum.App
import com.mivarex.forum.BaseActivity
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.HttpResult
import com.mivarex.forum.data.ThreadPost
import com.mivarex.forum.events.NoticeOfCommentsEvent
import com.mivarex.forum.events.ThreadResponseEvent
import com.mivarex.forum.post.PostThreadsActivity
import com.mivarex.forum.utils.UtlCompressPhoto
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_thread_response.*

import okhttp3.MediaType
import okhttp3.RequestBody

import org.greenrobot.eventbus.EventBus

class ThreadResponseActivity : BaseActivity() {

    /**
     * Callers pass the KEY_* values as intent extras. The two request codes tell gallery results
     * and camera results apart in onActivityResult.
     */
    companion object {
        const val KEY_IS_REPLY = "is_reply"
        const val KEY_RESPONSE_HINT = "editor_hint"
        const val KEY_RESPONSE_THREAD_REPLY_PID = "rpid"
        const val KEY_RESPONSE_TID = "tid"
        /**
         * A single preference slot holds the draft. The key does not include tid, so a draft typed
         * for one thread is restored in any thread opened next.
         */
        const val PREF_KEY_LAST_DRAFT : String = "response_draft"
        const val REQUEST_IMAGE_CAPTURE = 1
        const val REQUEST_PICK_IMAGE = 111
        val TAG :String= "ThreadResponseActivity"


    }

    private lateinit var editorHint: String
    var isReply: Boolean = false
    private val GalleryPackageName = "com.miui.gallery"
    private val GalleryPackagePickActivityName = "com.miui.gallery.picker.PickGalleryActivity"
    /**
     * Set just before the camera starts and read back when REQUEST_IMAGE_CAPTURE returns. The
     * camera writes to this URI instead of returning the image in the result intent.
     */
    private var mCurrentPhotoUri: Uri? = null
    private lateinit var thumbnailAdapter : ThumbnailAdapter
    /**
     * Both ids stay -1 when the launching intent omits them, and -1 is then sent to the repository
     * as is.
     */
    private var tid : Long = -1
    private var rpid:Long = -1




    /**
     * Targets one specific gallery picker by explicit component and asks it to allow multiple
     * selection. Without that component installed, a toast is shown and nothing is launched.
     */
    private fun addImagesViaGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.component = ComponentName(GalleryPackageName, GalleryPackagePickActivityName)
        val packageManager = packageManager
        // The picker is launched only if the explicit component resolves, so a missing picker ends
        // in the toast branch. The catch handles the picker disappearing between the check and the
        // launch.
        if (packageManager.resolveActivity(intent, PackageManager.MATCH_ALL) != null) {
            //执行pick操作
            try {
                startActivityForResult(
                    intent,
                    REQUEST_PICK_IMAGE
                )
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        } else {
            //找不到
            ToastUtils.showShort(this.getString(R.string.no_handle_activity))
        }
    }

    /**
     * 创建一个新的临时文件（应将图片保存到临时文件中）
     *
     * @throws IOException
     */
    @Throws(IOException::class)
    private fun createImageFileCache(): File {
        // 创建文件名称
        var timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // The name starts with a second-resolution timestamp. createTempFile adds its own unique
        // part before ".jpg", so two captures in the same second still get separate files.
        val imageFileName = "FORUM_" + timeStamp + "_"
        var storageDirectory = File(PostThreadsActivity.STORE_PATH + PostThreadsActivity.STORE_PATH_SUB)
        // 创建相册目录
        if (!storageDirectory.exists()) {
            storageDirectory.mkdirs()
        }
        // 创建临时文件
        val image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",  /* suffix */
            storageDirectory /* directory */
        )
        return image
    }

    /**
     * Starts the camera only if some app handles ACTION_IMAGE_CAPTURE and the temp file was
     * created. If the file cannot be made, nothing happens and no message is shown.
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // 确保一个相机应用程序来处理意图
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // 创建一个用于存放图片的文件
            var photoFile: File?
            try {
                photoFile = createImageFileCache()
            } catch (ex: IOException) {
                ex.printStackTrace()
                photoFile = null
            }
            photoFile?.let {
                // 将文件保存到FileProvider
                mCurrentPhotoUri = FileProvider.getUriForFile(
                    this, "com.mivarex.forum.fileProvider",
                    it
                )
                // The content URI comes from FileProvider, so the camera app can write to the file
                // without a raw file path.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCurrentPhotoUri)
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
            }
        }
    }



    /**
     * On a cancelled or failed result, neither branch adds anything, but the padding is still
     * recalculated.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            val returnedData = data?.data
            if (returnedData == null) {
                //data为空的话 说明data以Bundle形式返回的。需要从Bundle中取出来Uri List
                val extras = data?.extras
                // When the picker returns several images, it puts the list under this extras key
                // instead of in data; a single pick arrives in data.
                val uriList = extras?.getParcelableArrayList<Uri>("pick-result-data")
                uriList?.let { thumbnailAdapter.addThumbnails(it) }
            } else {
                thumbnailAdapter.addThumbnails(arrayListOf<Uri>().apply { add(returnedData) })
            }
        }
        else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK){
            // Adds the same URI that was handed to the camera. If mCurrentPhotoUri is null,
            // nothing is added.
            mCurrentPhotoUri?.let { thumbnailAdapter.addThumbnails(arrayListOf<Uri>().apply { add(it) }) }
        }
        updateThumbnailAreaLayout()
    }




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Util.setStatusbarTransparent(this)

        setContentView(R.layout.activity_thread_response)
        // Tapping this root layout cancels the editor with RESULT_CANCELED.
        findViewById<RelativeLayout>(R.id.contentFL).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        isReply = intent.getBooleanExtra(KEY_IS_REPLY,false)
        editorHint = intent.getStringExtra(KEY_RESPONSE_HINT)?:""
        tid = intent.getLongExtra(KEY_RESPONSE_TID,-1)
        rpid = intent.getLongExtra(KEY_RESPONSE_THREAD_REPLY_PID,-1)
        Log.d(TAG, "isReply=$isReply")
        if (isReply){
            showBottomBar(false)
        }else{
            showBottomBar(true)
        }

        // Restores the stored draft and puts the cursor at its end. This happens before the text
        // stream below is subscribed, so the restored text counts toward enabling the send button.
        val lastTypedDraft = SPUtils.getInstance().getString(PREF_KEY_LAST_DRAFT, "")
        if (!TextUtils.isEmpty(lastTypedDraft)){
            commentET.text = SpannableStringBuilder(lastTypedDraft)
            commentET.setSelection(lastTypedDraft.length)
        }

        // textChanges emits the current text on subscribe as well as on each edit. The send button
        // is enabled exactly when the text is not blank, so whitespace only keeps it disabled.
        val commentTextChangeEventStream : Observable<Boolean> =
            RxTextView.textChanges(commentET)
                .map {
                    !it.isBlank()
                }
        commentTextChangeEventStream
                .subscribe ({
                    commentBtnIV.isEnabled = it
                }, {
                    Log.e(TAG, it.message)
                    ToastUtils.showShort(R.string.hint_network_err)
                })

        addImagesBtn.setOnClickListener {
            toggleAddImagesBtns()
        }

        addViaGalleryBtn.setOnClickListener {
            addImagesViaGallery()
        }

        addViaCaptureBtn.setOnClickListener {
            dispatchTakePictureIntent()
        }

        val linearLayoutManager =  LinearLayoutManager(this)
        linearLayoutManager.orientation = RecyclerView.HORIZONTAL
        thumbnailsRV.layoutManager = linearLayoutManager
        thumbnailsRV.setHasFixedSize(false)
        // The adapter calls back when its contents change, so the padding follows removals as well
        // as additions.
        thumbnailAdapter = ThumbnailAdapter {
            updateThumbnailAreaLayout()
        }
        thumbnailsRV.adapter = thumbnailAdapter
    }

    /**
     * Above five thumbnails, the left padding becomes 54dp + 14dp = 68dp, converted to pixels. For
     * example, six thumbnails get 68dp and five get 0.
     */
    fun updateThumbnailAreaLayout(){
        if (thumbnailAdapter.count>5) {
            var offsetLeft = ConvertUtils.dp2px(54.0f + 14.0f)
            thumbnailsContainerFL.setPaddingRelative(offsetLeft,0,0,0)
        } else thumbnailsContainerFL.setPaddingRelative(0,0,0,0)

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Disables the exit animation for this activity.
        overridePendingTransition(0,0)

        // Runs on every pause, including the one before finish. After a successful send the text
        // was set to "", so the stored draft is removed there.
        val content = commentET.text.toString()
        if (!TextUtils.isEmpty(content)){
            SPUtils.getInstance().put(PREF_KEY_LAST_DRAFT,content)
        }else{
            SPUtils.getInstance().remove(PREF_KEY_LAST_DRAFT)
        }

        // Posted on every pause, whether or not anything was sent.
        EventBus.getDefault().post(NoticeOfCommentsEvent())
    }

    private fun showBottomBar(isReply: Boolean){
        addImagesBtn.visibility = if (isReply) View.GONE else View.VISIBLE

        commentET.hint = editorHint
        commentActionBarLL.visibility = View.VISIBLE

        commentBtnIV.setOnClickListener {
            if (isReply){
                submitReply(tid,rpid,commentET.text.toString())
            }else{
                submitComment()
            }
        }

        // Focuses the editor so typing can start right away.
        commentET.requestFocus()
    }

    /**
     * Returns false only when Util.gotoLoginOrContinue reports the user is not logged in; no
     * request is made in that case. Otherwise the send starts and true is returned before the
     * response arrives.
     */
    private fun submitComment(): Boolean{
        Log.i("ThreadDetailActivity", "submitComment")
        val logined = Util.gotoLoginOrContinue(this, Util.COMMENT_ACTION)
        if (!logined) {
            return false
        }

        // Swaps the button for the progress view while the request runs. Each doFinally below
        // swaps them back on success or error.
        commentBtnIV.visibility = View.GONE
        commentSendProgress.visibility = View.VISIBLE


        val rawText = commentET.text.toString()
        if (thumbnailAdapter.count > 0) { //check if it's a comment with thumbnails
            val imgContentFetcher =
                UtlCompressPhoto(this)
            val filesMap = HashMap<String, RequestBody>() //map of file_path:bodyContent
            // Appends one placeholder per thumbnail, numbered from 0, even for images whose
            // content comes back null. For example, "hi" with two images becomes
            // "hi\n[attachimg]comment_img_0[/attachimg][attachimg]comment_img_1[/attachimg]".
            var modifiedText = rawText + "\n"
            for (i in 0 until thumbnailAdapter.count) {
                modifiedText += "[attachimg]comment_img_$i[/attachimg]"
                val localUri: Uri = thumbnailAdapter.data[i]
                val content = imgContentFetcher.getUploadContent(contentResolver, localUri)
                if (content != null) {
                    // The map key is the part name followed by a quoted filename fragment. For i =
                    // 0 and path /a/b.jpg it reads comment_img_0";filename="/a/b.jpg, so whatever
                    // builds the part header from the key also gets a filename.
                    filesMap["comment_img_" + i + "\";filename=\"" + localUri.path] =
                        RequestBody.create(MediaType.parse("multipart/form-data"), content)
                }
            }

            // When no image could be read, this falls back to a text-only send of rawText without
            // placeholders.
            if (!filesMap.isEmpty()){
                App.forumRepository.sendCommentWithImages(tid,null,modifiedText,filesMap)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally {
                        commentBtnIV.visibility = View.VISIBLE
                        commentSendProgress.visibility = View.GONE
                    }
                    .subscribe({
                        onCommentSendCompleted(it)
                    },{
                        Log.e(TAG, it.message)
                        ToastUtils.showShort(R.string.hint_network_err)
                    })
            }else{
                Log.w("ThreadDetailActivity", "got invalid image data, only send text comment")
                App.forumRepository.sendComment(tid,null,rawText)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally {
                        commentBtnIV.visibility = View.VISIBLE
                        commentSendProgress.visibility = View.GONE
                    }
                    .subscribe({
                        onCommentSendCompleted(it)
                    },{
                        Log.e(TAG, it.message)
                        ToastUtils.showShort(R.string.hint_network_err)
                    })
            }

        } else { //tid,rpid,message
            // Without thumbnails, a plain text comment is sent with a null reply id.
            App.forumRepository.sendComment(tid,null,rawText)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    commentBtnIV.visibility = View.VISIBLE
                    commentSendProgress.visibility = View.GONE
                }
                .subscribe({
                    onCommentSendCompleted(it)
                },{
                    Log.e(TAG, it.message)
                    ToastUtils.showShort(R.string.hint_network_err)
                })
        }
        return true
    }

    /**
     * Any errornum other than "E00000" shows errormsg and leaves the editor open with its text.
     * The success path also shows errormsg as its toast.
     */
    private fun onCommentSendCompleted(resp: HttpResult<ThreadPost>){
        if (resp.errornum!= "E00000") {
            ToastUtils.showShort(resp.errormsg)
            return
        }

        val post =  resp.data
        // A response for a different thread than tid returns silently, so the text, thumbnails and
        // activity stay as they are.
        if (post.tid != tid) return

        ToastUtils.showShort(resp.errormsg)
        commentET.setText("")
        thumbnailAdapter.clearThumbnails()

        setResult(Activity.RESULT_OK)

        EventBus.getDefault().post(ThreadResponseEvent(resp.data))

        finish()
    }

    private fun submitReply(tid: Long,rpid: Long,message: String) :Boolean{
        // Relies on the text stream's enabled state, so blank text is never sent as a reply.
        if (!commentBtnIV.isEnabled) return false
        commentBtnIV.visibility = View.GONE
        commentSendProgress.visibility = View.VISIBLE
        App.forumRepository.sendReply(tid,rpid,message)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                commentBtnIV.visibility = View.VISIBLE
                commentSendProgress.visibility = View.GONE
            }
            .subscribe({
                handleReplyCallback(it)
            },{
                Log.e(TAG, it.message)
                ToastUtils.showShort(R.string.hint_network_err)
            })
        return true
    }

    /**
     * Same errornum check as onCommentSendCompleted, but with no tid comparison. Thumbnails are
     * not cleared here, because replies send only text.
     */
    private fun handleReplyCallback(resp: HttpResult<ThreadPost>){
        if (resp.errornum != "E00000"){
            ToastUtils.showShort(resp.errormsg)
            return
        }
        val post = resp.data

        Log.i("ThreadDetailActivity", "reply to " + post.replied_user + "-" + post.pid + " success")
        commentET.setText("")
        ToastUtils.showShort(R.string.reply_success)
        setResult(Activity.RESULT_OK)
        EventBus.getDefault().post(ThreadResponseEvent(resp.data))
        finish()
    }

    /**
     * Toggles the image source row and switches the icon between add and close. An INVISIBLE row
     * matches neither branch and is left unchanged.
     */
    private fun toggleAddImagesBtns(){
        when(addImagesLL.visibility){
            View.VISIBLE ->{
                addImagesLL.visibility = View.GONE
                addImagesBtn.setImageResource(R.drawable.ic_add)
            }
            View.GONE ->{
                addImagesLL.visibility = View.VISIBLE
                addImagesBtn.setImageResource(R.drawable.ic_close)
            }
        }
    }


}
