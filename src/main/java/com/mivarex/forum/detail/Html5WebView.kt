/*
 * A WebView subclass that sets up scripting, zoom and no-cache loading, keeps the current page
 * url, and turns page events into callbacks on two optional listeners. loadUrl, postUrl and
 * onPageStarted record pageUrl, and onPageStarted also adds the url to mLoadingUrls.
 * onReceivedError adds failed main-frame urls to mErrUrls. onPageFinished compares the two sets to
 * choose between success and failure handling, then empties mErrUrls and reports whether back
 * history exists. Listeners are called null-safely, so events that fire before they are set are
 * dropped.
 */
package com.mivarex.forum.detail

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.view.View
import com.mivarex.forum.App
import com.mivarex.forum.utils.taskCenter
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

class Html5WebView : WebView {

  var mHistoryChangedListener: HistoryChangedListener? = null
  private var mOnUrlChangeListener: OnUrlChangeListener? = null
  lateinit var mHostContext: Context
  /**
   * Main-frame urls that failed since the last finished page; onPageFinished clears the whole set.
   */
  val mErrUrls = hashSetOf<String>()
  /**
   * Urls started but not yet finished; onPageFinished needs a url to be here before it reports
   * success.
   */
  val mLoadingUrls = hashSetOf<String>()
  /** The page loading or shown. The screens' bridges, called off the main thread, read it. */
  @Volatile var pageUrl: String? = null

  /**
   * Only this constructor stores mHostContext and applies init(); the attribute-set constructors
   * keep the superclass defaults.
   */
  constructor(context: Context) : super(context) {
    mHostContext = context
    init()
  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
  constructor(
      context: Context,
      attrs: AttributeSet, defStyleAttr: Int
  ) : super(context, attrs, defStyleAttr)

  @SuppressLint("SetJavaScriptEnabled")
  private fun init() {
    val webSetting = this.settings
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webSetting.mixedContentMode = webSetting.mixedContentMode
    }
    webSetting.loadsImagesAutomatically = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
    webSetting.setSupportZoom(true)
    webSetting.loadWithOverviewMode = true
    webSetting.useWideViewPort = true
    webSetting.defaultTextEncodingName = "utf-8"
    webSetting.loadsImagesAutomatically = true
    webSetting.cacheMode = WebSettings.LOAD_NO_CACHE
    webSetting.javaScriptEnabled = true
    webSetting.setSupportMultipleWindows(true)
    // Runs after the line above, so multiple windows end up off while scripts may still open
    // windows.
    newWin(webSetting)
    setWebChromeClient(BaseWebChromeClient())
    // The lambdas read the listener fields each time an event fires, so listeners set after
    // construction still receive events.
    webViewClient = BaseWebViewClient({
      mHistoryChangedListener?.onHistoryStatusChanged(it)
    }, {
      mOnUrlChangeListener?.onUrlChange(it)
    })
  }

  /**
   * pageUrl is set before the load starts, so bridges see the new url even before onPageStarted
   * fires.
   */
  override fun loadUrl(url: String) {
    pageUrl = url
    super.loadUrl(url)
  }

  override fun postUrl(url: String, postData: ByteArray) {
    pageUrl = url
    super.postUrl(url, postData)
  }

  private fun newWin(mWebSettings: WebSettings) {
    mWebSettings.setSupportMultipleWindows(false)
    mWebSettings.javaScriptCanOpenWindowsAutomatically = true
  }

  open class BaseWebChromeClient : WebChromeClient() {

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
      // Hands back this same view as the new window, so pages opened as new windows load in place;
      // returning true accepts the request.
      val transport = resultMsg.obj as WebViewTransport
      transport.webView = view
      resultMsg.sendToTarget()

      return true
    }
  }

  inner class BaseWebViewClient(
      private val listener: (Boolean) -> Unit,
      private val urlListener: (String) -> Unit
  ) : WebViewClient() {

    override fun onPageFinished(
        webview: WebView?,
        url: String?
    ) {
      url?.let {
        // Success needs the url to have passed through onPageStarted with no main-frame error;
        // e.g. a url that onReceivedError put in mErrUrls takes the else branch and only makes the
        // view visible.
        if (!mErrUrls.contains(it) && mLoadingUrls.contains(it)) {
          mHistoryChangedListener?.onPageLoadSucceeded()
        } else {
          webview?.visibility = View.VISIBLE
        }
        mLoadingUrls.remove(it)
        // Every recorded error is dropped here, whichever url it belonged to.
        if (!mErrUrls.isEmpty()) {
          mErrUrls.clear()
        }
      }
      webview?.let {
        if (webview.canGoBack()) {
          listener.invoke(true)
        } else {
          listener.invoke(false)
        }
        if (!webview.settings.loadsImagesAutomatically) {
          webview.settings.loadsImagesAutomatically = true
        }
      }
    }

    override fun onPageStarted(
        webview: WebView?,
        url: String?,
        favicon: Bitmap?
    ) {
      url?.let {
        mLoadingUrls.add(it)
      }
      // Set even when url is null, in which case pageUrl becomes null.
      pageUrl = url
      super.onPageStarted(webview, url, favicon)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        url: String
    ): Boolean {
      // History state and the new url are reported before the scheme check, for every navigation
      // this client handles.
      listener.invoke(view.canGoBack())
      urlListener.invoke(url)
      // Web links load in this view, and any other scheme goes to an external app through
      // ACTION_VIEW; every path returns true, so the WebView never loads these urls itself.
      if (url.startsWith("http:") or url.startsWith("https:")) {
        view.loadUrl(url)
        return true
      }
      val uri = Uri.parse(url)
      try {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        return true
      } catch (e: ActivityNotFoundException) {
        Log.w("Html5WebView", "cannot find app to resolve: " + uri.scheme)
      } catch (t: Throwable) {
      }

      return true
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
      Log.w(
          "Html5WebView",
          "onReceivedError: ${error?.errorCode}, ${error?.description}"
      )
      // Only main-frame failures are recorded and reported; failed sub-resources are just logged.
      if (request != null && request.isForMainFrame) {
        mErrUrls.add(request.url.toString())
        mHistoryChangedListener?.onPageLoadFailed(error?.errorCode, error?.description)
      }
      super.onReceivedError(view, request, error)
    }
  }

  fun setOnUrlChangeListener(listener: OnUrlChangeListener) {
    mOnUrlChangeListener = listener
  }

  interface OnUrlChangeListener {

    fun onUrlChange(url: String)
  }

  interface HistoryChangedListener {

    fun onHistoryStatusChanged(hasHistory: Boolean)

    /**
     * The empty default bodies mean implementers only have to override onHistoryStatusChanged.
     */
    fun onPageLoadFailed(
        errorCode: Int?,
        errorDesc: CharSequence?
    ) {
    }

    fun onPageLoadSucceeded() {

    }
  }

  companion object {
    /** Whether the url is on the forum's or the task centre's host, the pages given the user's token. */
    fun isForumPage(url: String?) = Uri.parse(url ?: "").host.let {
      // Hosts must match exactly: a null url or one with no host gives false, and a subdomain does
      // not match.
      it != null && (it == Uri.parse(App.BASE_URL).host || it == Uri.parse(taskCenter).host)
    }
  }
}
