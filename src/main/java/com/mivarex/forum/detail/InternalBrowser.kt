/*
 * Hosts a forum web page in an Html5WebView inside an activity, with a progress bar, an error
 * overlay with retry, a title bar and a JavaScript bridge. onCreate configures the view and reads
 * the target URL through getParameter before loading it. Callbacks from the view then drive the
 * UI: load results toggle the error overlay and the isNetError flag, and history changes rebuild
 * the toolbar menu. Page titles update the title text unless the last failure was a disconnect.
 * Back and close navigate the web history first, while .apk links and a menu item hand the URL to
 * an external browser.
 */
package com.mivarex.forum.detail

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.MainActivity
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.events.ProfileChangeEvent
import com.mivarex.forum.events.RefreshRedDotEvent
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.tencent.smtt.sdk.WebView

import org.greenrobot.eventbus.EventBus

class InternalBrowser : AppCompatActivity(), Html5WebView.HistoryChangedListener,Html5WebView.OnUrlChangeListener {
    private var mWebView: Html5WebView? = null
    private lateinit var mUrl: String
    /**
     * Is true only after a failure whose code is -2 and whose description is the disconnected
     * message, and is cleared on the next successful load; while it is true, updateTitle ignores
     * page titles.
     */
    private var isNetError = false
    private var title:String?=null
    /**
     * Is set by onHistoryStatusChanged and read only when the menu is rebuilt.
     */
    private var showCloseBtn = false

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The menu is inflated only when no title extra was passed, so pages opened with a fixed
        // title get no close or external-browser items.
        if(title.isNullOrBlank()){
            menuInflater.inflate(R.menu.menu_internal_browser, menu)
            menu?.findItem(R.id.menu_close)?.isVisible = showCloseBtn
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        BsAutoTrackHelper.trackViewOnClick(this, item)
        when(item?.itemId){
            R.id.menu_close -> finish()
            R.id.menu_open_with_external -> chooseExternalBrowser(mUrl)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * The system back key and the toolbar arrow share myOnBack, so both step back through web
     * history before leaving.
     */
    override fun onBackPressed() {
        myOnBack()
    }

    override fun onPageLoadFailed(errorCode: Int?, errorDesc: CharSequence?) {
        // The overlay stays shown until onPageLoadSucceeded hides it; the retry button reloads the
        // page in the meantime.
        if (findViewById<View>(R.id.network_error).visibility == View.GONE) {
            findViewById<View>(R.id.network_error).visibility = View.VISIBLE
        }

        isNetError = errorCode == -2 && "net::ERR_INTERNET_DISCONNECTED" == errorDesc
    }

    override fun onPageLoadSucceeded() {
        isNetError = false
        if (findViewById<View>(R.id.network_error).visibility == View.VISIBLE) {
            findViewById<View>(R.id.network_error).visibility = View.GONE
        }
    }

    /**
     * Any navigation whose URL ends in .apk is handed to an external app, and this activity
     * finishes if one starts.
     */
    override fun onUrlChange(url: String) {
        if (url.endsWith(".apk")) {
            chooseExternalBrowser(url)
        }
    }

    /**
     * Two intents are built, one pinned to the com.android.browser package and one open to any
     * handler.
     */
    private fun chooseExternalBrowser(url: String) {
        val intent0 = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage("com.android.browser")
        val intent1 = Intent(Intent.ACTION_VIEW, Uri.parse(url))

        var intent: Intent? = null

        // The resolve checks only decide between the toast and a launch attempt.
        if (intent0.resolveActivity(packageManager) != null) {
            intent = intent0
        } else if (intent1.resolveActivity(packageManager) != null) {
            intent = intent1
        }

        if (intent == null) {
            ToastUtils.showShort(R.string.no_handle_activity)
        } else {
            // The pinned intent is tried first, and the open one is tried only if that launch
            // throws ActivityNotFoundException; the activity finishes only after a successful
            // start.
            try {
                startActivity(intent0)
                finish()
            } catch (e: ActivityNotFoundException) {
                Log.w(TAG, "intent0 failed")
                e.printStackTrace()

                try {
                    startActivity(intent1)
                    finish()
                } catch (e: ActivityNotFoundException) {
                    Log.w(TAG, "intent1 failed")
                    e.printStackTrace()
                    ToastUtils.showShort(R.string.no_handle_activity)
                }
            }

        }
    }

    /**
     * Must run before any use of mUrl, because mUrl is lateinit and is loaded right after this
     * call in onCreate.
     */
    private fun getParameter() {

        val data = intent.data
        val url = data?.toString()

        // The URL comes from the intent data first, then from the "url" string in the "bundle"
        // extra, then falls back to about:blank.
        if (url.isNullOrBlank()) {
            intent.getBundleExtra("bundle")?.getString("url").also { mUrl = it ?: BLANK_URL }
        } else mUrl = url.toString()

        intent?.apply{
            title = getStringExtra(EXTRA_WEB_TITLE)
            findViewById<TextView>(R.id.webTitleTv)?.text = title

        }

        Log.d(TAG, "load--  url-->$mUrl")
    }

    /**
     * If there is no web view, or it has nothing to go back to, the activity is finished.
     */
    private fun myOnBack() {
        mWebView?.let {
            if (it.canGoBack()) {
                it.goBack()
            } else {
                finish()
            }
        } ?: run {
            finish()
        }
    }

    @SuppressLint("Recycle", "SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Util.setStatusbarTransparent(this)
        setContentView(R.layout.activity_browser)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        Util.initCustomToolbarBackRes(findViewById<Toolbar>(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // Exceptions from going back are caught here; a log line is written only when the message
        // mentions WebView, and any other exception is dropped.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { view ->
            BsAutoTrackHelper.trackViewOnClick(view)
            try {
                myOnBack()
            } catch (e: Exception) {
                e.message?.let {
                    if (it.contains("WebView")) {
                        Log.w(TAG, "WebView not ready")
                    }
                }
            }
        }


        mWebView=Html5WebView(this)
        mWebView?.apply {
            // Settings are applied before the page is loaded, so the first page already runs with
            // JavaScript, file access and storage enabled.
            with(settings) {
                allowContentAccess = true
                allowFileAccess = true
                javaScriptEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
                setAppCacheEnabled(true)
                setAllowFileAccessFromFileURLs(true)
                databaseEnabled = true
            }
        }

        getParameter()

        findViewById<TextView>(R.id.retry_button).setOnClickListener { view ->
            BsAutoTrackHelper.trackViewOnClick(view)
            mWebView?.reload()
        }

        mWebView?.mHistoryChangedListener = this
        mWebView?.setOnUrlChangeListener(this)

        mWebView?.layoutParams=FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT)

        findViewById<FrameLayout>(R.id.webviewHolder).addView(mWebView)

        // The chrome client connects load progress to the seek bar and page titles to the title
        // view.
        mWebView?.webChromeClient = object:Html5WebView.BaseWebChromeClient() {

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                val seekBar = findViewById<ProgressBar>(R.id.seekBar)
                // A progress of 0 to 10 only shows the bar, 11 to 94 moves it, and 95 or more sets
                // it and hides it; for example, 50 sets the bar to 50, and 100 hides it.
                when{
                    newProgress in 0..10 ->{
                        seekBar.visibility=View.VISIBLE
                    }
                    newProgress in 11..94 ->run {
                        seekBar.progress=newProgress
                    }
                    else ->run{
                        seekBar.apply {
                            progress=newProgress
                            visibility=View.GONE
                        }

                    }
                }
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)

                updateTitle(title)
            }

        }
        // Pages reach the bridge below under the bsforum_android global, and it is added before
        // loadUrl so the first page can already call it.
        mWebView?.addJavascriptInterface(AndroidForJsInterface(this@InternalBrowser),ANDROID_FOR_JS_NAME_SPACE)
        mWebView?.loadUrl(mUrl)
    }

    /**
     * The page is reloaded on every resume, which includes the first resume after onCreate.
     */
    override fun onResume() {
        super.onResume()
        mWebView?.reload()
    }

    /**
     * Empty titles are skipped, and so is any title that arrives while the last failure was a
     * disconnect, so the error state keeps the earlier text.
     */
    private fun updateTitle(title: String?) {
        if (!StringUtils.isEmpty(title) && !isNetError) {
            findViewById<TextView>(R.id.webTitleTv)?.apply {
                // The text is assigned through the view's message queue rather than inline.
                Runnable {
                    this.text = title
                }.also { post(it) }
            }
        }
}

    /**
     * Teardown order is: remove the bridge, load empty HTML, clear history, detach from the holder
     * and destroy; mWebView is then cleared so later callbacks see null.
     */
    override fun onDestroy() {
        mWebView?.apply {
            removeJavascriptInterface(ANDROID_FOR_JS_NAME_SPACE)
            loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
            clearHistory()
            ((parent) as ViewGroup).removeView(this)
            destroy()
        }
        mWebView=null
        super.onDestroy()
    }

    companion object {
        const val TAG = "ForumBrowser"
        const val EXTRA_WEB_TITLE="extra_web_title"
        const val BLANK_URL = "about:blank"

        const val ANDROID_FOR_JS_NAME_SPACE="bsforum_android"
        /**
         * These values are the activityType numbers that pages pass to jsStartActivity.
         */
        const val JS_FLAG_GO_TO_HOME_PAGE =0
        const val JS_FLAG_GO_TO_POST_PAGE =1
        const val JS_FLAG_GO_TO_PERSONAL_INFO_PAGE =2
    }

    /**
     * invalidateOptionsMenu makes onCreateOptionsMenu run again and apply the new visibility of
     * the close item.
     */
    override fun onHistoryStatusChanged(hasHistory: Boolean) {
        showCloseBtn=hasHistory
        invalidateOptionsMenu()
    }

    /**
     * Notice: this java script interface object must be Activity type
     */
    class AndroidForJsInterface(private val mContext: Context) {

        private fun startActivityOfJs(activityType:Int, taskid: Int) {
            when(activityType){
                // The home case clears activities above MainActivity and asks it to show fragment
                // index 0; an unknown type does nothing.
                JS_FLAG_GO_TO_HOME_PAGE -> {
                    val intent = Intent(mContext, MainActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    intent.putExtra("extra_go_fragment_index", 0)
                    mContext.startActivity(intent)
                }
                JS_FLAG_GO_TO_POST_PAGE -> {
                    App.navigator.gotoPostThread(mContext, 0, null)
                }
                JS_FLAG_GO_TO_PERSONAL_INFO_PAGE -> {
                    App.navigator.gotoMyProfile(mContext)
                }
            }
        }

        /** The token goes only to the forum's own pages, not to another site the browser shows. */
        @JavascriptInterface
        fun getToken() = (if (Html5WebView.isForumPage((mContext as InternalBrowser).mWebView?.pageUrl))
            App.forumRepository.getToken() else "").also {
            // The token lookup returns the repository token only when Html5WebView.isForumPage
            // accepts the current page URL, and an empty string otherwise; the cast to
            // InternalBrowser is why the context must be this activity.
            Log.d(TAG,"token--->"+mContext)
        }

        @JavascriptInterface
        fun jsStartActivity(activityType:Int, taskid: Int){
            startActivityOfJs(activityType, taskid)
        }

        /**
         * Pages call this to post a profile change event and a red-dot refresh event on the
         * default EventBus.
         */
        @JavascriptInterface
        fun refreshPoints(){
            EventBus.getDefault().post(ProfileChangeEvent())
            EventBus.getDefault().post(RefreshRedDotEvent(true))

        }

    }
}
