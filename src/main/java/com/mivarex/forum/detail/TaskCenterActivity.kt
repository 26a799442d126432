/*
 * Shows a task-center web page in an in-app WebView and opens it with a POST whose body carries
 * the stored user's union id and the app version code, encrypted and wrapped in JSON. onCreate
 * reads the URL and title from the intent, sets up the WebView and a JavaScript bridge, then
 * posts. Through the bridge, page scripts can get the login token, open native screens and ask for
 * profile and red-dot refreshes over EventBus. Html5WebView callbacks update shared state: history
 * drives the close menu item, load results toggle the error panel and isNetError, and .apk URLs go
 * to an external browser.
 */
package com.mivarex.forum.detail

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
import com.mivarex.deviceinfosdk.EncryptUtils
import com.mivarex.forum.App
import com.mivarex.forum.MainActivity
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.UserInfo
import com.mivarex.forum.data.source.local.PreferenceHelper
import com.mivarex.forum.events.ProfileChangeEvent
import com.mivarex.forum.events.RefreshRedDotEvent
import com.mivarex.forum.utils.EncryptUtil
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.tencent.smtt.sdk.WebView
import org.apache.http.util.EncodingUtils
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class TaskCenterActivity : AppCompatActivity(), Html5WebView.HistoryChangedListener,
    Html5WebView.OnUrlChangeListener {


    /**
     * Set only in getParameter, which onCreate runs before postUrl and before any menu can read
     * it; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mUrl: String

    /**
     * Holds the latest hasHistory value from onHistoryStatusChanged; onCreateOptionsMenu copies it
     * onto menu_close.
     */
    private var showCloseBtn = false

    /**
     * Taken from EXTRA_WEB_TITLE; when it is non-blank the options menu is never inflated.
     */
    private var title: String? = null

    /**
     * True only after a failure with code -2 and exactly the disconnected description; while true,
     * page titles do not replace the toolbar text.
     */
    private var isNetError = false

    companion object {

        /**
         * Page scripts reach the bridge under this name, e.g. window.bsforum_android.getToken().
         */
        const val ANDROID_FOR_JS_NAME_SPACE = "bsforum_android"

        /**
         * Values page scripts pass as activityType to jsStartActivity; any other value matches no
         * branch and does nothing.
         */
        const val JS_FLAG_GO_TO_HOME_PAGE = 0
        const val JS_FLAG_GO_TO_POST_PAGE = 1
        const val JS_FLAG_GO_TO_PERSONAL_INFO_PAGE = 2

        const val BLANK_URL = "about:blank"
        const val TAG = "ForumBrowser"
        const val EXTRA_WEB_TITLE = "extra_web_title"
    }

    private var mWebView: Html5WebView? = null

    class AndroidForJsInterface(private val mContext: Context) {

        private fun startActivityOfJs(activityType: Int, taskid: Int) {
            when (activityType) {
                JS_FLAG_GO_TO_HOME_PAGE -> {
                    // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity, finishing the
                    // activities above it, this one included, and hands it the intent instead of
                    // creating a new instance. The extra asks for fragment index 0.
                    val intent = Intent(mContext, MainActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    intent.putExtra("extra_go_fragment_index", 0)
                    mContext.startActivity(intent)
                }

                JS_FLAG_GO_TO_POST_PAGE -> {
                    App.navigator.gotoPostThread(mContext, 0, null)
                }

                JS_FLAG_GO_TO_PERSONAL_INFO_PAGE -> {
                    // go to mine fragment
                    App.navigator.gotoMyProfile(mContext)
                }
            }
        }

        /**
         * Runs on a bridge thread rather than the main thread. It returns "" whenever
         * Html5WebView.isForumPage rejects the WebView's current pageUrl, so scripts must expect
         * an empty token.
         */
        @JavascriptInterface
        fun getToken(): String {
            // Only the forum's own pages get it, not a site a link leads to.
            val token = if (Html5WebView.isForumPage((mContext as TaskCenterActivity).mWebView?.pageUrl))
                App.forumRepository.getToken() else ""
            // Logs the activity instance, not the token value.
            Log.d(TAG, "token requested$mContext")
            return token
        }

        @JavascriptInterface
        fun jsStartActivity(activityType: Int, taskid: Int) {
            startActivityOfJs(activityType, taskid)
        }

        @JavascriptInterface
        fun refreshPoints() {
            // Posts the two events in this order; subscribers elsewhere act on them.
            EventBus.getDefault().post(ProfileChangeEvent())
            EventBus.getDefault().post(RefreshRedDotEvent(true))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Util.setStatusbarTransparent(this)

        setContentView(R.layout.activity_browser)
        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        Util.initCustomToolbarBackRes(findViewById<Toolbar>(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        // The toolbar arrow behaves like the back key. Any exception from myOnBack is swallowed,
        // and only those whose message mentions WebView are logged.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            try {
                myOnBack()
            } catch (e: Exception) {
                if (e.message?.contains("WebView") == true) {
                    Log.w(TAG, "WebView not ready")
                }
            }
        }

        mWebView = Html5WebView(this)
        mWebView?.settings?.apply {
            allowContentAccess = true
            allowFileAccess = true
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            setAppCacheEnabled(true)
            setAllowFileAccessFromFileURLs(true)
            databaseEnabled = true
        }

        // Must run before postUrl, because it is the only place mUrl is set.
        getParameter()
        findViewById<TextView>(R.id.retry_button).setOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            mWebView?.reload()
        }

        // Registered before the first load, so the first history and load events already reach
        // this activity.
        mWebView?.mHistoryChangedListener = this
        mWebView?.setOnUrlChangeListener(this)
        mWebView?.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        findViewById<FrameLayout>(R.id.webviewHolder).addView(mWebView)

        mWebView?.webChromeClient = object : Html5WebView.BaseWebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // For example, progress 5 shows the bar and leaves its value unchanged, 50 sets
                // the value, and 95 to 100 set it and hide the bar. Negative values also fall into
                // the else branch.
                when {
                    newProgress in 0..10 -> {
                        // default state
                        findViewById<ProgressBar>(R.id.seekBar).visibility = View.VISIBLE
                    }

                    newProgress in 11..94 -> {
                        // loading phase
                        findViewById<ProgressBar>(R.id.seekBar).progress = newProgress
                    }

                    else -> {
                        // completed phase
                        findViewById<ProgressBar>(R.id.seekBar).progress = newProgress
                        findViewById<ProgressBar>(R.id.seekBar).visibility = View.GONE
                    }
                }
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                updateTitle(title)
            }
        }

        // Added before postUrl, so the first page can call the bridge.
        mWebView?.addJavascriptInterface(AndroidForJsInterface(this), ANDROID_FOR_JS_NAME_SPACE)

        val taskUrl = mUrl
        // Built by string concatenation. For union id u1 and version 42 it gives
        // {"union_id":"u1","apps":[{"package":<app package>,"version_code":42}]}; with no stored
        // user the id is "".
        val param = "{\"union_id\":\"" + getCurrentUserId(this) + "\"," +
                "\"apps\":[{\"package\":\"" + "com.mivarex.forum" + "\",\"version_code\":" +
                AppUtils.getAppVersionCode() + "}]}"
        val encryptData = JSONObject()
        // A single timestamp read feeds both the encryption call and the timestamp field, so the
        // two always match.
        val timeStamp = EncryptUtil.timeStamp
        encryptData.put("data", EncryptUtils.getBsEncryptBody(param, "YOUR_APP_ID", timeStamp))
        encryptData.put("timestamp", timeStamp)
        encryptData.put("model", EncryptUtil.model)
        encryptData.put("app_id", "YOUR_APP_ID")

        // Sends the UTF-8 bytes of the JSON as the POST body to mUrl.
        mWebView?.postUrl(taskUrl, EncodingUtils.getBytes(encryptData.toString(), "UTF-8"))
    }

    /**
     * Returns "" when the preference is missing, the JSON is malformed (JsonSyntaxException is
     * swallowed), or unionid is null.
     */
    private fun getCurrentUserId(context: Context): String {
        val userInfoJson = PreferenceHelper.getStringPreference(context, "com.mivarex.forum.PREF_ACCOUNT_USERINFO")
        var userInfo: UserInfo? = null
        try {
            userInfo = Gson().fromJson<UserInfo>(userInfoJson, UserInfo::class.java)
        } catch (ignored: JsonSyntaxException) {
        }

        return if (userInfo == null) {
            ""
        } else userInfo.unionid ?: ""
    }

    /**
     * The intent's data URI wins. When it is null or blank, the bundle extra "url" is used, and
     * failing that, about:blank.
     */
    private fun getParameter() {
        val data = intent.data
        val toString = data?.toString()

        mUrl = if (toString == null || toString.isBlank()) {
            intent.getBundleExtra("bundle")?.getString("url") ?: BLANK_URL
        } else {
            data.toString()
        }

        // A null extra still sets webTitleTv to empty text, clearing it.
        intent?.apply {
            title = getStringExtra(EXTRA_WEB_TITLE)
            val commentBtn = findViewById<TextView>(R.id.webTitleTv)
            commentBtn?.text = title
        }

        Log.d(TAG, "load--  url-->$mUrl")
    }

    /**
     * Steps back through WebView history first and finishes only when there is none left or no
     * WebView exists.
     */
    private fun myOnBack() {
        if (mWebView != null) {
            if (mWebView!!.canGoBack()) {
                mWebView!!.goBack()
            } else {
                finish()
            }
        } else {
            finish()
        }
    }

    /**
     * Null or empty titles are ignored. post queues the text change on the view's message queue
     * instead of setting it right away.
     */
    private fun updateTitle(newTitle: String?) {
        if (!StringUtils.isEmpty(newTitle)) {
            if (!isNetError) {
                val tvTitle = findViewById<TextView>(R.id.webTitleTv)
                tvTitle?.post { tvTitle.text = newTitle }
            }
        }
    }

    override fun onBackPressed() {
        myOnBack()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (title.isNullOrBlank()) {
            // don't have title, so we should create menu
            menuInflater.inflate(R.menu.menu_internal_browser, menu)
            if (menu != null) {
                menu.findItem(R.id.menu_close).isVisible = showCloseBtn
            }
        }
        // Returning the super result decides whether the menu is shown at all.
        return super.onCreateOptionsMenu(menu)
    }

    override fun onHistoryStatusChanged(hasHistory: Boolean) {
        showCloseBtn = hasHistory
        // Makes the system call onCreateOptionsMenu again, so the new showCloseBtn value reaches
        // menu_close.
        invalidateOptionsMenu()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        BsAutoTrackHelper.trackViewOnClick(this, item)
        return when (item?.itemId) {
            R.id.menu_close -> {
                finish()
                true
            }

            R.id.menu_open_with_external -> {
                // Opens mUrl, the URL first loaded, not the page shown now.
                chooseExternalBrowser(mUrl)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onUrlChange(url: String) {
        // Only URLs ending in .apk leave the WebView; all other URL changes are ignored here.
        if (url.endsWith(".apk")) {
            chooseExternalBrowser(url)
        }
    }

    /**
     * Checks the package-bound intent first, then any handler for the URL, and shows a toast when
     * neither resolves. Otherwise it starts the package-bound intent and, on
     * ActivityNotFoundException, the unbound one. Whichever start succeeds finishes this activity.
     */
    private fun chooseExternalBrowser(url: String) {
        val uri = Uri.parse(url)
        val browserIntent = Intent(Intent.ACTION_VIEW, uri).setPackage("com.android.browser")
        val anotherIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val reActivityIntent = when {
            browserIntent.resolveActivity(packageManager) != null -> browserIntent
            anotherIntent.resolveActivity(packageManager) != null -> anotherIntent
            else -> null
        }
        if (reActivityIntent == null) {
            ToastUtils.showShort(R.string.no_handle_activity)
        } else {
            try {
                startActivity(browserIntent)
                finish()
            } catch (noHandleError: ActivityNotFoundException) {
                Log.w(TAG, "intent0 failed")
                noHandleError.printStackTrace()

                try {
                    startActivity(anotherIntent)
                    finish()
                } catch (noHandleError1: ActivityNotFoundException) {
                    Log.w(TAG, "intent1 failed")
                    noHandleError1.printStackTrace()
                    ToastUtils.showShort(R.string.no_handle_activity)
                }
            }

        }
    }

    /**
     * Any failure shows the error panel, but only the disconnected case sets isNetError. For
     * example, code -6 shows the panel and still lets titles update.
     */
    override fun onPageLoadFailed(errorCode: Int?, errorDesc: CharSequence?) {
        if (findViewById<View>(R.id.network_error).visibility == View.GONE) {
            findViewById<View>(R.id.network_error).visibility = View.VISIBLE
        }
        isNetError = errorCode == -2 && "net::ERR_INTERNET_DISCONNECTED" == errorDesc
    }

    /**
     * Clears both the flag and the panel, so titles update again.
     */
    override fun onPageLoadSucceeded() {
        isNetError = false
        if (findViewById<View>(R.id.network_error).visibility == View.VISIBLE) {
            findViewById<View>(R.id.network_error).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, including the first one right after onCreate's postUrl.
        mWebView?.reload()
    }

    /**
     * 销毁Webview
     */
    override fun onDestroy() {
        // Removes the bridge and loads empty content before detaching the view from its parent and
        // calling destroy. Nulling mWebView afterwards makes later ?. calls do nothing.
        mWebView?.apply {
            removeJavascriptInterface(ANDROID_FOR_JS_NAME_SPACE)
            loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
            clearHistory()
            (this.parent as ViewGroup).removeView(this)
            destroy()
        }
        mWebView = null
        super.onDestroy()
    }

}
