/*
 * Lets the user compose a forum thread and upload it. A thread has a title, a category (forum id
 * plus type) and a body of text, picture and sharkcode rows held in a SortRichEditor. Publishing
 * runs through these steps: postToServer, then checkIfFormatValid, then an agreement screen on a
 * first post, then showProgressBar and composePostInfo. getContent's worker thread turns the
 * editor rows into text and picture parts, and mHandler sends them through App.forumRepository,
 * ending in onPostThreadCompleted. Drafts go to shared preferences on pause, on stop and from the
 * leave dialog, and restoreUsrDataFromPref reads them back only while Key_Actived is true. The
 * commit_* values live in the companion object, so every instance reads and writes the same
 * copies.
 */
package com.mivarex.forum.post

import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.BaseActivity
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.agreement.AgreementActivity
import com.mivarex.forum.data.HttpResult
import com.mivarex.forum.data.SharkCode
import com.mivarex.forum.data.source.local.PreferenceHelper
import com.mivarex.forum.events.ProfileChangeEvent
import com.mivarex.forum.fullEditor.SEditorData
import com.mivarex.forum.fullEditor.SortRichEditor
import com.mivarex.forum.utils.UtlCompressPhoto
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.greenrobot.eventbus.EventBus

class PostThreadsActivity : BaseActivity(), SortRichEditor.sortStatusListener, SortRichEditor.replacePhotoCallback {
    val TAG = "PostThreadsActivity"
    /**
     * Sentinel for no forum id or type chosen. commit_fid and commit_type start at the same -1, so
     * the category counts as invalid until one is picked or restored.
     */
    private val ERROR_CODE = -1

    /**
     * The activity itself; the dialog handlers cast it back to PostThreadsActivity to call finish.
     */
    private val mContext: Context = this

    private var mSaveAlert: AlertDialog.Builder? = null
    private var mSharedPref: SharedPreferences? = null

    /**
     * These flags feed isReady2Post, where only the title and category flags decide whether the
     * send button is enabled.
     */
    private var isTitleValid = false
    private var isCategoryValid = false
    private var isContentValid = false

    /**
     * A title needs at least 1 character to pass checkIfFormatValid. The value 5 is passed to the
     * editor's isContentEmpty and also used by this class's isContentEmpty.
     */
    private val LENGTH_TITLE_MIN = 1
    private val LENGTH_CONTENT_MIN = 5
    private val POST_CATEGORY = 1
    private val POST_SUCCESSFUL = true
    var POST_FAIL = false
    /**
     * Mirrored into the Key_Actived preference by isSaveThread. restoreUsrDataFromPref and
     * insertSharkCodeFlow treat a stored draft as present only when that preference is true.
     */
    private var isActive = true
    /**
     * Loaded from the repository at the end of onCreate; when true, postToServer sends the user
     * through the agreement screen first.
     */
    private var isFirstPost = false
    /**
     * Set by insertSharkCodeFlow. While it is true, onPause skips saveUserData, though onStop
     * still calls it.
     */
    private var insertSharkCode = false
    private var isPickPhotoAnyWhere = false

    /**
     * Each showProgressBar call creates a new dialog here. cancelProgressBar checks isInitialized
     * because reading this before the first showProgressBar would throw.
     */
    private lateinit var mPostProgressDialog: ProgressDialog

    /**
     * Dismisses the spinner only when one has been created and is showing, so every failure path
     * can call it without checking state first.
     */
    fun cancelProgressBar() {
        if(::mPostProgressDialog.isInitialized){
            if(mPostProgressDialog.isShowing){
                mPostProgressDialog?.dismiss()
            }
        }
    }

    /**
     * Reads the title into commit_subject and starts building the body. The string taken here is
     * whatever the builder holds when getContent returns; mHandler replaces commit_message with
     * the finished text once MSG_POST_READY arrives.
     */
    private fun composePostInfo(){
        commit_subject = findViewById<EditText>(R.id.id_post_title).text.toString()
        commit_message = getContent().toString()
    }

    /**
     * Clears result_content and picArray on the calling thread, then returns the builder at once
     * while a worker thread fills it. The filled content is ready only when MSG_POST_READY reaches
     * mHandler; until then a second call returns the builder without starting another worker.
     */
    private fun getContent(): StringBuilder{
        if (isBuildingContent) return result_content
        isBuildingContent = true
        result_content.setLength(0)
        // Numbers pictures 0, 1, 2 in editor order; the same number ties each [attachimg] tag to
        // its picArray key.
        var picName = 0
        picArray.clear()

        // Reads the rows and compresses pictures off the UI thread. Example: rows "Hi", a picture,
        // "ok" and an empty row give "Hi\n[attachimg]forum_pic0[/attachimg]ok\n\n". The picture
        // tag brings its own leading newline, isFirstLine makes the text row after a picture end
        // with a newline, and the empty row adds one more.
        object : Thread(){
                    override fun run() {
                        super.run()
                        var isFirstLine = false
                        val mCompressPhoto = UtlCompressPhoto(this@PostThreadsActivity)
                        val listData = findViewById<SortRichEditor>(R.id.id_input_box).generateOutputDataOfEditor()

                        for(oneRow in listData){
                            if (oneRow.bitmap != null) {
                            //This is a picture
                                result_content.append("\n[attachimg]forum_pic${picName}[/attachimg]")
                                val fileTmp: File = File(oneRow.imagePath)

                                // When chkPhotoIfNeedCompress returns true, the upload uses the
                                // file compressPhoto returns instead of the original.
                                if (mCompressPhoto.chkPhotoIfNeedCompress(fileTmp)) {
                                    val photoFile = mCompressPhoto.compressPhoto(oneRow.imagePath)
                                    // The key is the part name forum_pic<n> followed by a closing
                                    // quote and a filename fragment, so the name and the file name
                                    // travel in one map key. A picture numbered 0 from a.jpg gets
                                    // forum_pic0";filename="a.jpg.
                                    picArray["forum_pic" + picName + "\";filename=\"" + photoFile.name] = RequestBody.create(MediaType.parse("multipart/form-data"), photoFile)

                                } else {
                                    picArray["forum_pic" + picName + "\";filename=\"" + fileTmp.name] = RequestBody.create(MediaType.parse("multipart/form-data"), fileTmp)
                                }

                                picName++
                                isFirstLine = true
                            } else if(oneRow.inputStr != null && oneRow.inputStr!!.isNotEmpty()){
                                // A text row that also carries a code becomes
                                // [sharkcode]name;icon;code[/sharkcode], with the icon before the
                                // code; rows without a code keep their raw text.
                                if(oneRow.code != null){
                                //This is a sharkcode
                                    Log.i(TAG, "this is a sharkcode ========> ")

                                    val name = oneRow.code.name
                                    val code = oneRow.code.code
                                    val icon = oneRow.code.icon

                                    result_content.append("[sharkcode]$name;$icon;$code[/sharkcode]")
                                } else {
                                //This is a plain text
                                    Log.i(TAG, "this is a text line ========> ")
                                    result_content.append(oneRow.inputStr)
                                }

                              // Only the first non-empty text row after a picture is closed with a
                              // newline. Resetting isFirstLine makes the following text rows join
                              // directly.
                              if(isFirstLine){
                                  result_content.append("\n")
                              }
                              isFirstLine = false
                            } else { //This is a empty line
                                // A row with no picture and null or empty text counts as a blank
                                // line.
                                result_content.append("\n")
                                isFirstLine = false
                            }// end of if (oneRow.bitmap != null)
                        } //end of for loop

                        //try to notify the main (UI) Thread to send Http Req to server.
                        val msg = Message()
                        // Posting through mHandler moves the upload to the thread that created the
                        // handler, after result_content and picArray are complete.
                        msg.what = MSG_POST_READY
                        mHandler.sendMessage(msg)
                    }   //end of run
                }.start()

        return result_content
    }

    /**
     * Builds a camera file name from the literal IMG, an underscore, the current local date and
     * time (with a space and colons) and .jpg. Two captures in the same second get the same name.
     */
    private fun getPhotoFileName(): String {
        val date = Date(System.currentTimeMillis())
        val dateFormat = SimpleDateFormat("'IMG'_yyyy-MM-dd HH:mm:ss")
        return dateFormat.format(date) + ".jpg"
    }

    /**
     * Hides the soft keyboard using the decor view's token. It acts only while an input method is
     * active and the focused view has a window token; otherwise it does nothing.
     */
    private fun hideInputKeyboard(){
        Log.i(TAG,"hideInputKeyboard() ===========> ")
        val imm =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if(imm.isActive && currentFocus != null){
            Log.i(TAG,"hideInputKeyboard() 1 ===========> ")
            if(currentFocus!!.windowToken != null){
                Log.i(TAG,"hideInputKeyboard() 2 ===========> ")
                imm.hideSoftInputFromWindow(
                    window.decorView.windowToken,
                    0)
            }
        }
    }

    /**
     * Asks the editor to build draft rows for one sharkcode and loads them through
     * restoreDataOfEditor, the same call used when a saved draft is restored.
     */
    private fun insertSharkCode(code: String, name: String, icon: String){
        val data: List<SortRichEditor.SimpleRowDraft> = findViewById<SortRichEditor>(R.id.id_input_box).genSharkCodeDraft(code, name, icon)
        findViewById<SortRichEditor>(R.id.id_input_box).restoreDataOfEditor(data)
    }

    /**
     * Handles the insert-code intent. Setting insertSharkCode first stops onPause from saving over
     * the stored draft. When Key_Actived flags a draft, the user chooses between inserting now and
     * restoring the draft; otherwise the code is inserted only if the name, code and icon extras
     * are all non-blank.
     */
    private fun insertSharkCodeFlow(){
        insertSharkCode = true
        val name1 = intent.getStringExtra("name")
        val code1 = intent.getStringExtra("code")
        val icon1 = intent.getStringExtra("icon")

        if(PreferenceHelper.getBooleanPreference(mContext, "Key_Actived", false) == true){
            showDraftExistAlert(SharkCode(code=code1, name=name1, icon=icon1))
        } else {    //save the normal exit for this activity, so directly insert the code
            if(!code1.isNullOrBlank() && !name1.isNullOrBlank() && !icon1.isNullOrBlank()){
                insertSharkCode(code1, name1, icon1)
            }
        }
    }

    /**
     * Enables the send button exactly when both the title flag and the category flag are true;
     * isContentValid is not consulted.
     */
    private fun isReady2Post(){
        val menuGo = findViewById<ImageButton>(R.id.id_post_go) as ImageButton
        if(isTitleValid && isCategoryValid){
            if(isTitleValid && isCategoryValid){
                menuGo.isEnabled = true
            }else {
                menuGo.isEnabled = false
            }
        }else {
            menuGo.isEnabled = false
        }
    }

    /**
     * Keeps isActive and the Key_Actived preference in step.
     */
    private fun isSaveThread(isSave: Boolean){
        isActive = isSave
        PreferenceHelper.setBooleanPreference(this, "Key_Actived", this.isActive)
    }

    /**
     * Both outcomes show resultMessage as a toast. Only a success on a first post clears
     * isFirstPost and stores that through the repository.
     */
    fun notifyProcessStatus(isSuccessful: Boolean, resultMessage: String){
        if(isSuccessful){
            Toast.makeText(mContext,resultMessage,Toast.LENGTH_SHORT).show()
            if(isFirstPost) {
                isFirstPost = false
                App.forumRepository.updateIsFirstPost(this,isFirstPost)
            }
        }else{
            Toast.makeText(mContext,resultMessage,Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Creates the photo directory, picks a new file in it and starts the camera for that file.
     * mCurrentPhotoFile keeps the path so the REQUEST_CODE_CAPTURE_CAMEIA result can add it to the
     * editor. If no app can handle the capture intent, the exception is caught and nothing
     * happens.
     */
    private fun openCamera(){
        try {
            PHOTO_DIR.mkdirs()//创建照片的存储目录
            mCurrentPhotoFile = File(PHOTO_DIR, getPhotoFileName())//给新照的照片文件命名
            val intent = getTakePickIntent(mCurrentPhotoFile!!)
            startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMEIA)
        }catch (anfe: ActivityNotFoundException) {

        }
    }

    /**
     * Entry point of the send button. On invalid input, checkIfFormatValid has already shown its
     * toast, and any spinner is dismissed. A first post waits for the agreement screen, whose
     * RESULT_OK in onActivityResult runs the same showProgressBar and composePostInfo steps.
     */
    private fun postToServer(){
        if(!checkIfFormatValid()){
            cancelProgressBar()
            return
        }

        if(isFirstPost){
            firstPostToServer()
        } else {
            showProgressBar()
            composePostInfo()
        }
    }

    /**
     * Rebuilds the title, category and editor rows from the draft, but only when Key_Actived is
     * true. It then sets Key_Actived to false at once, so a draft is restored once unless a later
     * save flags it again.
     */
    private fun restoreUsrDataFromPref(){
        val mTitle = findViewById<EditText>(R.id.id_post_title)
        val mSubTitle = findViewById<EditText>(R.id.id_post_sub_title)
        var lengthOfContent: Int
        Log.i(TAG,"restoreUsrDataFromPref() ==========> ")

        if(PreferenceHelper.getBooleanPreference(mContext, "Key_Actived", false) == true){
            mTitle.setText(PreferenceHelper.getStringPreference(mContext, "Key_Title"))
            mSubTitle.setText(PreferenceHelper.getStringPreference(mContext, "Key_SubTitle"))
            commit_fid = PreferenceHelper.getIntegerPreference(mContext, "Key_Fid", ERROR_CODE)
            commit_type = PreferenceHelper.getIntegerPreference(mContext, "Key_Type", ERROR_CODE)
            isSaveThread(false)
            // Rows are stored under Key_Content_0 to Key_Content_<n-1>. A missing length defaults
            // to 1, so then only Key_Content_0 is looked up.
            lengthOfContent =   PreferenceHelper.getIntegerPreference(mContext, "Key_EditorContent_Length",1)
            if(lengthOfContent > 0){
                val data : MutableList<SortRichEditor.SimpleRowDraft> = ArrayList()
                var contentKeyArray = Array(lengthOfContent) {""}
                Log.i(TAG,"lengthOfContent = $lengthOfContent ==========> ")

                for( index in 0 until lengthOfContent) {
                    contentKeyArray[index] = "Key_Content_${index}"
                }

                val contentArray = PreferenceHelper.getStringPreferenceArray(mContext,contentKeyArray, null)

                for(index in contentArray.indices){
                    val draftTmp: SortRichEditor.SimpleRowDraft = findViewById<SortRichEditor>(R.id.id_input_box).SimpleRowDraft()
                    Log.i(TAG,"contentArray[$index] = ${contentArray[index]} ==========> ")
                    // Each stored value starts with the one-letter tag saveUserData wrote: s for
                    // text, p for an image path, c for sharkcode JSON. removeRange(0,1) drops the
                    // tag, so "shello" restores the text hello.
                    if(contentArray[index].first() == 's'){ //this is a normal string
                        Log.i(TAG,"restore a string ==========> ")
                        draftTmp.rowText = contentArray[index].removeRange(0,1).toString()
                    }else if(contentArray[index].first() == 'p'){ //this is a picture
                        Log.i(TAG,"restore a picture ==========> ")
                        draftTmp.rowImgPath = contentArray[index].removeRange(0,1).toString()

                        Log.i(TAG,"img path = ${draftTmp.rowImgPath} ==============> ")
                    }else if(contentArray[index].first() == 'c'){ //this is a sharkcode
                        Log.i(TAG,"restore a sharkcode ==========> ")
                        val sharkInfo = contentArray[index].removeRange(0,1).toString()
                        // Sharkcode JSON that cannot be parsed is logged, and the row comes back
                        // as a single newline instead.
                        val sharkCodeTmp : SharkCode? = try {
                            Gson().fromJson<SharkCode>(sharkInfo, SharkCode::class.java)
                        } catch (e: JsonSyntaxException) {
                            e.printStackTrace()
                            null
                        }

                        if(sharkCodeTmp != null){
                            // A parsed code is shown through the sharkcode_str_template string,
                            // code first and then name. The SharkCode object stays on the row so a
                            // later save writes it out again as JSON.
                            draftTmp.rowText = String.format(this.applicationContext.getString(R.string.sharkcode_str_template), sharkCodeTmp.code, sharkCodeTmp.name)
                            draftTmp.sharkCode = sharkCodeTmp
                        }else{
                            draftTmp.rowText = "\n"
                        }
                    }
                    data.add(draftTmp)
                }
                findViewById<SortRichEditor>(R.id.id_input_box).restoreDataOfEditor(data)
            }

            // Recomputes the validity flags from the restored values so the send button matches
            // the draft.
            isTitleValid = mTitle.length()>0
            isCategoryValid = commit_fid != ERROR_CODE
            isContentValid = findViewById<SortRichEditor>(R.id.id_input_box).isContentEmpty(LENGTH_CONTENT_MIN)
            isReady2Post()
        }
    }

    /**
     * A non-null bundle receives only the title, subtitle, fid and type. Each call in this class
     * passes null, which writes to the default shared preferences instead. When the editor's
     * isContentEmpty(LENGTH_CONTENT_MIN) returns true, Key_Actived is set to false and nothing is
     * written.
     */
    private fun saveUserData(data: Bundle?){
        val mTitle = findViewById<EditText>(R.id.id_post_title)
        val mSubTitle = findViewById<EditText>(R.id.id_post_sub_title)
        var lengthOfContent: Int = 0

        if(findViewById<SortRichEditor>(R.id.id_input_box).isContentEmpty(LENGTH_CONTENT_MIN)){
            Log.i(TAG,"empty issue, do not save it =======> ")
            isSaveThread(false)
            return
        }

        if(data != null){
            data.putString("Key_Title", mTitle.text.toString())
            data.putString("Key_SubTitle", mSubTitle.text.toString())
            data.putInt("Key_Fid", commit_fid)
            data.putInt("Key_Type", commit_type)
        }else if(mSharedPref != null){
            val editor = mSharedPref!!.edit()
            editor.putString("Key_Title", mTitle.text.toString())
            editor.putString("Key_SubTitle", mSubTitle.text.toString())
            editor.putInt("Key_Fid", commit_fid)
            editor.putInt("Key_Type", commit_type)

            // Writes the current isActive into Key_Actived. A save after onResume flags the draft
            // for restore, while a save after isSaveThread(false) leaves it unflagged.
            isSaveThread(this.isActive)

            val data : MutableList<SortRichEditor.SimpleRowDraft> = ArrayList()

            // Each row becomes one tagged string: c plus the SharkCode as JSON, s plus the text,
            // or p plus the image path when the row has no text. Example: a text row "hi" and an
            // image at /a.jpg give Key_Content_0 = "shi", Key_Content_1 = "p/a.jpg" and a stored
            // length of 2.
            if(findViewById<SortRichEditor>(R.id.id_input_box).bakUpDataOfEditor(data)) {
                PreferenceHelper.clearSpecialPreference(mContext,"")//let's start with a clean list

                val shMap : HashMap<String, String> = HashMap()
                for((index, data_s) in data.withIndex()){
                    if(data_s.rowText != null){
                        if(data_s.sharkCode != null){   //we got a sharkcode here
                            val sharkInfo = Gson().toJson(data_s.sharkCode)
                            shMap["Key_Content_${index}"] = "c$sharkInfo"
                        }else{  //just an normal line
                            shMap["Key_Content_${index}"] = "s${data_s.rowText}"
                        }
                    }else{  //save the image path
                        Log.d(TAG, "save img path : ${data_s.rowImgPath} ===========> ")
                        shMap["Key_Content_${index}"] = "p${data_s.rowImgPath}"
                    }
                    //Counting the index starting from 0, we need to +1 to get the right length.
                    lengthOfContent = index + 1
                }
                editor.putInt("Key_EditorContent_Length", lengthOfContent)
                Log.i(TAG, "storeHouse size is ${data.size}, shMap size is ${shMap.size} ===========> ")
                PreferenceHelper.setStringPreferenceArray(mContext, shMap, null)

            }else{
                // When the editor backup returns false, the stored length is 0, which
                // restoreUsrDataFromPref treats as no rows to rebuild.
                editor.putInt("Key_EditorContent_Length", lengthOfContent)
            }
            // commit() writes synchronously, so the title, ids and length are stored before the
            // caller continues.
            editor.commit()
        }
    }

    /**
     * Shown when a code arrives while a draft exists. The positive button inserts the code; the
     * negative button restores the draft instead.
     */
    private fun showDraftExistAlert(code: SharkCode)
    {
        val draftExistAlert: AlertDialog = AlertDialog.Builder(this).setTitle(null).setIcon(null)
            .setMessage(R.string.insert_but_drafted)
            .setPositiveButton(R.string.insert_now, object: DialogInterface.OnClickListener{
                override fun onClick(dialog: DialogInterface, which: Int) {
                    BsAutoTrackHelper.trackViewOnClick(dialog, which)
                    insertSharkCode(code.code, code.name, code.icon)
                }
            })
            .setNegativeButton(R.string.insert_later, object: DialogInterface.OnClickListener{
                override fun onClick(dialog: DialogInterface, which: Int) {
                    BsAutoTrackHelper.trackViewOnClick(dialog, which)
                    restoreUsrDataFromPref()
                }
            })
            .create()

        draftExistAlert.show()
    }

    /**
     * Creates a new spinner dialog on each call and replaces the previous reference. It can be
     * cancelled with back but not by touching outside.
     */
    private fun showProgressBar(){
        mPostProgressDialog = ProgressDialog(mContext)
        mPostProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        mPostProgressDialog.setCanceledOnTouchOutside(false)
        mPostProgressDialog.setTitle(R.string.post_wait_hint)
        mPostProgressDialog.setCancelable(true)
        mPostProgressDialog.show()
    }

    /**
     * Returns false and clears Key_Actived when the title and subtitle are empty and the editor's
     * isContentEmpty(5) is true, so onBackPressed can close normally. Otherwise it shows the
     * prompt and returns true. Yes flags and saves the draft before finishing; No clears
     * Key_Actived and the draft preferences before finishing.
     */
    private fun showSaveAlert() : Boolean
    {
        val mTitle = findViewById<EditText>(R.id.id_post_title).text
        val mSubTitle = findViewById<EditText>(R.id.id_post_sub_title).text
        if(mTitle.isEmpty() && mSubTitle.isEmpty() &&
                findViewById<SortRichEditor>(R.id.id_input_box).isContentEmpty(LENGTH_CONTENT_MIN)) {
            isSaveThread(false)
            return false
        }

        mSaveAlert = AlertDialog.Builder(this).setTitle(null).setIcon(null)
            .setMessage(R.string.post_save_draft_hint)
            .setPositiveButton(R.string.post_save_draft_yes, object: DialogInterface.OnClickListener{
                override fun onClick(dialog: DialogInterface, which: Int) {
                    BsAutoTrackHelper.trackViewOnClick(dialog, which)
                    isSaveThread(true)
                    saveUserData(null)
                    (mContext as PostThreadsActivity).finish()
                }
            })
            .setNegativeButton(R.string.post_save_draft_no, object: DialogInterface.OnClickListener{
                override fun onClick(dialog: DialogInterface, which: Int) {
                    BsAutoTrackHelper.trackViewOnClick(dialog, which)
                    isSaveThread(false)
                    //if not save that, we need to clear the previous draft if it has exist at this point
                    PreferenceHelper.clearSpecialPreference(mContext,"")
                    (mContext as PostThreadsActivity).finish()
                }
            })

        mSaveAlert!!.show()

        return true
    }

    /**
     * Checks the title, then the category, then the body; the first failure shows its toast and
     * returns false. It also refreshes commit_subject from the title field.
     */
    fun checkIfFormatValid(): Boolean
    {
        //check title
        commit_subject = findViewById<EditText>(R.id.id_post_title).text.toString()
        if(commit_subject.length < LENGTH_TITLE_MIN ){
            Toast.makeText(this,R.string.post_thread_title_error,Toast.LENGTH_SHORT).show()
            return false
        }

        //check block list
        if(commit_fid == ERROR_CODE){
            Toast.makeText(this,R.string.post_thread_block_error,Toast.LENGTH_SHORT).show()
            return false
        }

        //check content
        if(findViewById<SortRichEditor>(R.id.id_input_box).isContentEmpty(LENGTH_CONTENT_MIN)) {
            Toast.makeText(this, R.string.post_thread_content_error, Toast.LENGTH_SHORT).show()
            return false
        }


        return true
    }


    /**
     * Opens the agreement screen with RECULT_CODE (1); onActivityResult continues the post only on
     * RESULT_OK.
     */
    fun firstPostToServer(){
        startActivityForResult(Intent(this, AgreementActivity::class.java), RECULT_CODE)
    }

    /**
     * actionType doubles as the request code. This lets onActivityResult tell a new pick
     * (REQUEST_PICK_IMAGE, several images allowed) from a replacement (REQUEST_REPLACE_IMAGE, a
     * single image).
     */
    fun getPicFromGallery(actionType: Int, isMultiple: Boolean){

        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        if (isMultiple) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        } else {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        }

        //By default pick the photo from the MIUI gallery when it is installed
        if(!isPickPhotoAnyWhere){
            // The named picker is targeted only when ActivityUtils finds it installed; otherwise
            // the system resolves ACTION_PICK.
            if(ActivityUtils.isActivityExists(GalleryPackageName, GalleryPackagePickActivityName)) {
                intent.component = ComponentName(
                    GalleryPackageName,
                    GalleryPackagePickActivityName
                )
            }
        }
        startActivityForResult(intent, actionType)
    }

    /**
     * The capture app writes straight into f through a content URI from the FileProvider authority
     * PHOTOAUTHORITY.
     */
    fun getTakePickIntent(f : File) : Intent{
        val uri = FileProvider.getUriForFile(this, Companion.PHOTOAUTHORITY,f)
        val intent = Intent("android.media.action.IMAGE_CAPTURE", null)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)

        return intent
    }

    /**
     * Opens the category chooser with REQUEST_FORUM_ID. A known fid preselects a block, and
     * insertSharkCode is forwarded only when true. Always returns false, so the subtitle's touch
     * listener does not consume the event.
     */
    fun gotoPostCategoryPage(fid: Int = ERROR_CODE, blockName: String ="", insertSharkCode: Boolean = false): Boolean {
        val postIntent = Intent(this, PostCategoryActivity::class.java)

        if(fid != ERROR_CODE) {
            postIntent.putExtra(Util.BLOCK_FID, fid)
            postIntent.putExtra(Util.BLOCK_NAME, blockName)
        }

        if(insertSharkCode){
            postIntent.putExtra(Util.FROM_INSERT_CODE, insertSharkCode)
        }

        startActivityForResult(postIntent, PostCategoryActivity.REQUEST_FORUM_ID)

        return false
    }

    /**
     * Returns true as soon as a picture row appears, or once the concatenated row text grows past
     * 5 characters; otherwise it returns false. Example: rows "abc" and "de" join to 5 characters
     * and give false, while "abcdef" gives true.
     */
    fun isContentEmpty(): Boolean {
        val listData = findViewById<SortRichEditor>(R.id.id_input_box).generateOutputDataOfEditor()
        var contentTmp : String = ""

        for(oneRow in listData){
            if (oneRow.bitmap != null) {
                return true
            } else {
                contentTmp += oneRow.inputStr
                if(contentTmp.length > LENGTH_CONTENT_MIN){
                    return true
                }
            }
        }

        return false
    }

    /**
     * Handles four independent results in turn: category choice, picked or replacement images, a
     * camera capture and the agreement screen. Each block checks its own request code and
     * RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PostCategoryActivity.REQUEST_FORUM_ID && resultCode == Activity.RESULT_OK) {
            data.run {
                // With a category name, the subtitle shows block-category and commit_type is
                // updated. Without one, only the block name is shown and commit_type keeps its
                // previous value.
                commit_fid = data!!.getIntExtra("fid", ERROR_CODE)
                val categoryName = data.getStringExtra("category_list_name")
                if (categoryName != null) {
                    commit_type = data!!.getIntExtra("category_list_type", ERROR_CODE)
                    findViewById<EditText>(R.id.id_post_sub_title).setText(data.getStringExtra("block_name")+"-"+categoryName)
                } else {
                    findViewById<EditText>(R.id.id_post_sub_title).setText(data!!.getStringExtra("block_name"))
                }
                isCategoryValid = commit_fid != ERROR_CODE
                isReady2Post()
            }
        }

        // If the editor is still in sort mode, the label returns to post_content_sort, the text
        // onSortStatusChanged uses when not sorting.
        if(findViewById<SortRichEditor>(R.id.id_input_box).isDoSorting() == true){
            findViewById<TextView>(R.id.id_tv_sort).setText(R.string.post_content_sort)
        }

        if ((requestCode == REQUEST_PICK_IMAGE || requestCode == REQUEST_REPLACE_IMAGE) && resultCode == Activity.RESULT_OK) {
            val extras = data!!.extras
            // Without extras, the result is the single data URI; with extras, the URI list comes
            // from "pick-result-data".
            var dataTmp: List<Uri>? = if (extras == null) mutableListOf<Uri>(data.data!!) else extras.getParcelableArrayList<Uri>("pick-result-data")
            dataTmp?.let {
                val uriList = mutableListOf<Uri>()
                it.mapTo(uriList) { it }
                val stringUriArray: Array<String> = Array(uriList.size) { "" }

                uriList.forEachIndexed { index, uri ->
                    val fpath = resolveImagePath(uri)
                    // A path beginning /raw/ loses those five characters, so
                    // /raw//storage/emulated/0/a.jpg becomes /storage/emulated/0/a.jpg. Any other
                    // path has external_files rewritten, turning /external_files/DCIM/a.jpg into
                    // /storage/emulated/0/DCIM/a.jpg.
                    if (fpath.startsWith("/raw/")) {
                        stringUriArray[index] = fpath.substring(5)
                    } else {
                        stringUriArray[index] = fpath.replace("external_files", "storage/emulated/0")
                    }
                }

                // A replacement uses only the first path.
                if(requestCode == REQUEST_REPLACE_IMAGE){
                    findViewById<SortRichEditor>(R.id.id_input_box).removePhotoBefReplace(stringUriArray[0])
                }else{
                    findViewById<SortRichEditor>(R.id.id_input_box).addImageArray(stringUriArray)
                }

            }
        }

        if (requestCode == REQUEST_CODE_CAPTURE_CAMEIA && resultCode == Activity.RESULT_OK){
            // Adds the file chosen in openCamera, or restored in onCreate; a null file adds
            // nothing.
            mCurrentPhotoFile?.let { findViewById<SortRichEditor>(R.id.id_input_box).addImage(it.absolutePath) }
        }

        // Agreement accepted: the first post continues the same way postToServer handles later
        // posts.
        if(requestCode == RECULT_CODE && resultCode == Activity.RESULT_OK){
            showProgressBar()
            composePostInfo()
        }

    }

    /**
     * Back first leaves sort mode. Otherwise it shows the save prompt, or finishes normally when
     * showSaveAlert finds nothing to save.
     */
    override fun onBackPressed() {
            if(findViewById<SortRichEditor>(R.id.id_input_box).isDoSorting()){
                findViewById<SortRichEditor>(R.id.id_input_box).sort()
            }else {
                if (!showSaveAlert()) super.onBackPressed()
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the camera target saved in onSaveInstanceState, so a capture result can still
        // be added if the activity was recreated while the camera was open.
        savedInstanceState?.getString("current_photo_file")?.let { mCurrentPhotoFile = File(it) }

        Util.setStatusbarTransparent(this)

        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        setContentView(R.layout.activity_post_thread)

        SEditorData().getPermission(this)

        findViewById<Toolbar>(R.id.id_postToolbar).title = ""
        setSupportActionBar(findViewById<Toolbar>(R.id.id_postToolbar))
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        Util.initCustomToolbarBackRes(findViewById<Toolbar>(R.id.id_postToolbar))

        findViewById<Toolbar>(R.id.id_postToolbar).setNavigationOnClickListener { view ->
            BsAutoTrackHelper.trackViewOnClick(view)
            onBackPressed()
        }

        //Only from PostThreadsActivity to PostCategoryActivity
        findViewById<EditText>(R.id.id_post_sub_title).setOnTouchListener(View.OnTouchListener { view, motionEvent ->
            when (motionEvent.action) {
                // ACTION_DOWN opens the chooser and passes insertSharkCode along. Every touch
                // returns false, so the field still receives the event.
                MotionEvent.ACTION_DOWN -> {
                    return@OnTouchListener gotoPostCategoryPage(ERROR_CODE,"",insertSharkCode)
                }
            }
            return@OnTouchListener false
        })

        findViewById<ImageButton>(R.id.id_block_category_imageButton).setOnClickListener { view ->
            BsAutoTrackHelper.trackViewOnClick(view)
            gotoPostCategoryPage()
        }

        findViewById<ImageButton>(R.id.id_post_go).setOnClickListener { view ->
            BsAutoTrackHelper.trackViewOnClick(view)
            postToServer()
        }

        //Init ImageButton State
        val menuGo = findViewById<ImageButton>(R.id.id_post_go) as ImageButton
        // The button starts disabled. The title watcher, the category result and draft restore
        // later enable it through isReady2Post.
        menuGo.isEnabled = false

        findViewById<EditText>(R.id.id_post_title).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // On every edit, updates the counter as length/25 and re-evaluates the send button.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                findViewById<TextView>(R.id.id_post_title_hint).setText("" + findViewById<EditText>(R.id.id_post_title).length() + "/25")
                isTitleValid = findViewById<EditText>(R.id.id_post_title).length() > 0
                isReady2Post()
            }
        })

        findViewById<ImageView>(R.id.id_camera).setOnClickListener { view ->
            BsAutoTrackHelper.trackViewOnClick(view)
            openCamera()
        }
        findViewById<ImageView>(R.id.id_gallery).setOnClickListener { view ->
            BsAutoTrackHelper.trackViewOnClick(view)
            getPicFromGallery(REQUEST_PICK_IMAGE, true)
        }
        findViewById<TextView>(R.id.id_tv_sort).setOnClickListener { view ->
            BsAutoTrackHelper.trackViewOnClick(view)
            sort()
        }
        findViewById<SortRichEditor>(R.id.id_input_box).setSortStatusListener(this)
        findViewById<SortRichEditor>(R.id.id_input_box).setReplacePhotoCallback(this)

        // The insert-code action requires a login: cancelling the login finishes the activity,
        // while logging in runs insertSharkCodeFlow. Other launches restore the draft first, then
        // let any block extras override the restored fid, type and subtitle.
        if("com.mivarex.SHARKCODE.INSERT".equals(intent.getAction())){
             if(App.forumRepository.isLoggedIn()){
                 insertSharkCodeFlow()
             } else{
                 Util.navToLogin(this) { info ->
                    if(info == null) {
                        Log.i(TAG, "login cancel by user when insert code")
                        finish()
                    } else {
                        insertSharkCodeFlow()
                    }
                 }
             }
        } else {
            restoreUsrDataFromPref()
            //block info passed in by the caller preselects the category
            intent?.run {
                val extras = intent!!.extras
                extras?.run {
                    // Bundle.getInt returns 0 for a missing key. So extras without BLOCK_FID set
                    // commit_fid to 0 rather than ERROR_CODE, and the category is marked valid
                    // either way.
                    commit_fid = extras.getInt(Util.BLOCK_FID)
                    commit_block_name = extras.getString(Util.BLOCK_NAME) ?: ""
                    category = extras.getString(Util.CATEGORY_LIST_NAME) ?: ""
                    commit_type = extras.getInt(Util.CATEGORY_LIST_TYPE,ERROR_CODE)
                    if(!category.isBlank()) {
                        findViewById<EditText>(R.id.id_post_sub_title).setText(commit_block_name+"-"+category)
                    }else {
                        findViewById<EditText>(R.id.id_post_sub_title).setText(commit_block_name)
                    }
                    isActive = true
                    isCategoryValid = true
                } //if(extras != null) END
            } //intent?.run END
        }

        isFirstPost = App.forumRepository.isFirstPost(this)
    }

    /**
     * Hides the keyboard before the window loses focus, and saves the draft unless an insert-code
     * flow is running.
     */
    override fun onPause() {
        hideInputKeyboard()
        if(!insertSharkCode) {
            saveUserData(null)
        }
        super.onPause()
    }

    /**
     * Message code the content worker sends to mHandler once the body is built.
     */
    val MSG_POST_READY = 1

    /**
     * Created as a field on the activity's main thread, so handleMessage runs there.
     */
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: android.os.Message) {
            if (msg.what == MSG_POST_READY) {
                commit_message = Util.extractUrl(result_content)
                // picArray is copied and isBuildingContent cleared before the request, so a new
                // getContent can clear picArray without changing this upload's files. The request
                // runs on the io scheduler, and its result arrives on the main thread.
                val picsToPost = HashMap(picArray)
                isBuildingContent = false
                App.forumRepository.postToServer(commit_subject, commit_fid, commit_message, picsToPost)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer(this@PostThreadsActivity::onPostThreadCompleted), Consumer<Throwable> {
                        // On failure, dismisses the spinner and shows the generic failure toast;
                        // the draft flags are left as they are.
                        Log.w(TAG, "post thread fail ===========> ")
                        cancelProgressBar()
                        val resultMessage = getString(R.string.post_fail_hint)
                        notifyProcessStatus(POST_FAIL,resultMessage)
                        Log.e("ThreadDetailActivity", it.message ?: "")

                    })
            }
        }
    }

    /**
     * Only errornum "E00000" takes the success branch: the draft flag and draft preferences are
     * cleared, the new thread opens, a ProfileChangeEvent is posted and the activity finishes.
     * Clearing Key_Actived before finish means the saves onPause and onStop make on the way out
     * are not restored later. Any other errornum keeps the editor open and toasts errormsg.
     */
    fun onPostThreadCompleted(result: HttpResult<PostThreadResult>) {
        if (result.errornum == "E00000") {
            Log.w(TAG, "post thread successfully ===========> ")

            isSaveThread(false)

            PreferenceHelper.clearSpecialPreference(this,"")

            App.navigator.gotoThreadDetail(mContext,result.data.tid)

            cancelProgressBar()

            EventBus.getDefault().post(ProfileChangeEvent())

            val resultMessage = result.errormsg

            notifyProcessStatus(POST_SUCCESSFUL,resultMessage)

            finish()

        } else {
            cancelProgressBar()
            ToastUtils.showShort(result.errormsg)
        }
    }

    /**
     * Filled by the content worker and read by mHandler after MSG_POST_READY.
     */
    var result_content : StringBuilder = StringBuilder()
    /**
     * True from the start of getContent until mHandler takes the finished content.
     */
    private var isBuildingContent = false

    /**
     * For MediaStore URIs, the DATA column supplies a file path. Any other URI, or a missing row
     * or path, falls back to the URI's path, and to an empty string when that is null too.
     */
    private fun resolveImagePath(uri: Uri): String {
        if (uri.authority == MediaStore.AUTHORITY) {
            contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val path = cursor.getString(0)
                    if (path != null) return path
                }
            }
        }
        return uri.path ?: ""
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with onCreate to keep the pending camera file path across recreation.
        mCurrentPhotoFile?.let { outState.putString("current_photo_file", it.absolutePath) }
    }

    override fun onResume() {
        super.onResume()
        // Setting isActive back to true makes the next save flag the draft again in Key_Actived.
        isActive = true

        //record the Y position of the editor as its top anchor
        findViewById<SortRichEditor>(R.id.id_input_box).getLocationOnScreen(mRichEditorTopPosition)
        // getLocationOnScreen fills [x, y]; index 1, the y position, becomes the editor's top
        // anchor.
        findViewById<SortRichEditor>(R.id.id_input_box).setAnchorPositionOfTop(mRichEditorTopPosition[1])
    }

    /**
     * Editor callback: the label shows post_content_sort_completed while sorting and
     * post_content_sort otherwise.
     */
    override fun onSortStatusChanged(isSorting: Boolean) {
        if(isSorting){
            findViewById<TextView>(R.id.id_tv_sort).setText(R.string.post_content_sort_completed)
        } else {
            findViewById<TextView>(R.id.id_tv_sort).setText(R.string.post_content_sort)
        }
    }

    override fun onStop() {
        // Saves on every stop, including after onPause skipped the save during an insert-code
        // flow.
        saveUserData(null)
        super.onStop()
    }


    override fun replacePhoto() {
        // Editor callback: opens a single-image pick whose result goes to removePhotoBefReplace.
        getPicFromGallery(REQUEST_REPLACE_IMAGE, false)
    }

    fun sort(){
        // Toggles sort mode through the editor and sets the label from the value sort() returns.
        if(findViewById<SortRichEditor>(R.id.id_input_box).sort()){
            findViewById<TextView>(R.id.id_tv_sort).setText(R.string.post_content_sort_completed)
        } else {
            findViewById<TextView>(R.id.id_tv_sort).setText(R.string.post_content_sort)
        }
    }

    /**
     * Set by openCamera and by onCreate's restore; read when the capture result arrives.
     */
    private var mCurrentPhotoFile: File? = null
    /**
     * Multipart bodies keyed as built in getContent. Cleared at the start of each build and copied
     * by mHandler before upload.
     */
    val picArray :  HashMap<String, RequestBody> = HashMap<String,RequestBody>()

    inner class DealPictures {
        var cameraFiles: File? = null
        var targetFile: File? = null

        // Takes the camera file current at construction; composeFileBody returns null when there
        // is none.
        init {
            cameraFiles = mCurrentPhotoFile
            if(cameraFiles != null){
                targetFile = cameraFiles
            }
        }

        fun composeFileBody(): Map<String, RequestBody>? {
            if(targetFile == null){
                Log.i(TAG,"no pic ===========> ")
                return null
            }

            val  cpRequestBodyMap: MutableMap<String, RequestBody> = HashMap()

            val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), targetFile!!)
            MultipartBody.Part.createFormData("upload", targetFile?.name, requestFile)

            return cpRequestBodyMap
        }
    }

    /**
     * Shared by all instances for the life of the process. Restore, launch extras and
     * onActivityResult write the commit_* fields, and mHandler reads them when sending.
     */
    companion object {
        const val PHOTOAUTHORITY = "com.mivarex.forum.fileProvider"

        const val REQUEST_PICK_IMAGE = 111
        const val REQUEST_REPLACE_IMAGE = 112
        const val REQUEST_CODE_CAPTURE_CAMEIA = 1022

        var commit_subject: String = "Macro Test Title - China"
        var commit_message: String = "Example Maker of Example City"
        /**
         * -1 equals ERROR_CODE, so no category counts as chosen until one is set.
         */
        var commit_fid: Int = -1
        var commit_block_name: String = ""
        var category: String = ""
        var commit_type: Int = -1

        /**
         * Read once when the companion is initialised; PHOTO_DIR joins it with STORE_PATH_SUB.
         */
        val STORE_PATH: String = Environment.getExternalStorageDirectory().toString()
        var STORE_PATH_SUB: String = "/DCIM/Camera"
    }

    private val PHOTO_DIR = File(STORE_PATH + STORE_PATH_SUB)

    private val GalleryPackageName = "com.miui.gallery"
    private val GalleryPackagePickActivityName = "com.miui.gallery.picker.PickGalleryActivity"

    /**
     * Holds the [x, y] that onResume gets from getLocationOnScreen.
     */
    private val mRichEditorTopPosition = IntArray(2)
    /**
     * Request code for the agreement screen, checked in onActivityResult.
     */
    private val RECULT_CODE = 1


}
