package com.mivarex.forum

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import shark.sdk.SceneContext
import shark.sdk.SharkSdk
import shark.sdk.listener.SharkSdkListener
import shark.sdk.scenes.NativeSceneContext
import shark.sdk.scenes.NativeSdkScene
import shark.sdk.scenes.NativeSdkSceneAdapter

class AdView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    interface AdViewListener {
        fun onAdDismiss()
    }

    data class AdData(val url: String, val res: NativeSdkSceneAdapter.Res)

    var mListener: AdViewListener? = null
    private var mCalled = false
    var mCount = 3
    private var mCurCount = 0
    private var mLoaded = false
    private var mCanceled = false

    /**
     * Bound to the looper of the thread that creates this view. It carries both the countdown
     * ticks and the load timeout from showAd, so clearing its messages stops both.
     */
    @SuppressLint("HandlerLeak")
    private val mCountdownHandler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            // Shows the current value, then decrements. With mCount = 3 it shows 3, 2, 1, 0 one
            // second apart and cancels on the tick that shows 0.
            Log.i(TAG, "countdown: $mCurCount")
            val tvSkip = findViewById<TextView>(R.id.tv_skip)
            tvSkip.text = resources.getString(R.string.skip_ad, mCurCount)
            -- mCurCount
            if (mCurCount >= 0) {
                sendEmptyMessageDelayed(1, 1000)
            } else {
                Log.i(TAG, "countdown finished.")
                cancel()
            }
        }
    }

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_advertisement, this, true)
    }

    private fun fadeOut() {
        animate()
            .alpha(0f)
            .setDuration(500)
            .withEndAction {
                // GONE after the fade, so the view no longer takes space or touches.
                visibility = View.GONE
            }
            .start()
    }

    private fun innerCancel(delay: Boolean) {
        // Makes cancel idempotent, so onAdDismiss fires at most once whether the cause is a skip,
        // a click, the timeout, a failure or the countdown ending.
        if (mCanceled) return

        mCanceled = true
        // Also drops a pending showAd timeout.
        mCountdownHandler.removeCallbacksAndMessages(null)
        if (delay) {
            // Triggered by an ad click: dismiss after a short delay.
            postDelayed({
                mListener?.onAdDismiss()
                fadeOut()
            }, 500)
        } else {
            mListener?.onAdDismiss()
            fadeOut()
        }
    }

    private fun loadAd() {
        SharkSdk.getInstance().apply {
            setAppid("10004")
            setDebug(false)
        }

        val sceneCtx: SceneContext = NativeSceneContext("10004131510").apply {
            addLabel("社区")
            setBrowser("com.mivarex.forum", "com.mivarex.forum.detail.InternalBrowser")
        }

        val scene = SharkSdk.getInstance().createSence(
            context,
            sceneCtx
        ) as NativeSdkScene
        scene.setListener(object : SharkSdkListener {
            override fun onClicked() {
                Log.i(TAG, "onClicked")
            }

            override fun onClosed() {
                Log.i(TAG, "onClosed")
            }

            override fun onError(code: Int, msg: String?) {
                Log.i(TAG, "onError: $code, $msg")
            }

            override fun onLoaded() {
                Log.i(TAG, "onLoaded: mCanceled? $mCanceled")
                if (mCanceled) return
                mLoaded = true
                // Clears the pending timeout so a slow render is not cancelled. mLoaded covers the
                // case where the timeout was already queued.
                mCountdownHandler.removeCallbacksAndMessages(null)
                scene.show(context)
            }

            override fun onShowed() {
                Log.i(TAG, "onShowed")
            }
        })

        scene.setAdapter(object : NativeSdkSceneAdapter() {
            private fun getAdImage(data: ViewData?): AdData? {
                data ?: return null
                // Exposure is reported for each resource visited until the first image URL is
                // found. Later resources are neither reported nor used.
                data.resources.forEach { res ->
                    exposure(data, res)
                    res.materialGroup?.let { group ->
                        group.imageList.forEach { url ->
                            return AdData(url, res)
                        }
                    }
                }
                return null
            }

            override fun onRender(data: ViewData?) {
                val adData = getAdImage(data)
                Log.i(TAG, "onRender: ${adData?.hashCode()}, mCanceled? $mCanceled")
                if (adData == null) {
                    cancel()
                    return
                }
                // Checked after the null case because cancel() is a no-op once already cancelled.
                if (mCanceled) return
                Glide.with(context)
                    .load(adData.url)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Returning true means Glide does not apply an error drawable to the
                            // target.
                            cancel()
                            return true
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            Log.i(TAG, "Glide#onResourceReady")
                            // Clicks are only wired once the image is visible, so an unrendered ad
                            // cannot be clicked.
                            findViewById<ImageView>(R.id.imgv_ad).setOnClickListener { view ->
                                BsAutoTrackHelper.trackViewOnClick(view)
                                Log.i(TAG, "imgv#onClick")
                                click(data, adData.res)
                                // The delay gives click() time before the view fades.
                                innerCancel(true)
                            }

                            startCountdown()
                            // Returning false lets Glide put the drawable into imgv_ad.
                            return false
                        }

                    })
                    .into(findViewById(R.id.imgv_ad))
            }

            override fun onStateChanged(
                data: ViewData?,
                res: Res?,
                errMsg: String?
            ) {
            }

        })
        scene.load()
    }

    private fun startCountdown() {
        Log.i(TAG, "startCountdown")
        findViewById<ImageView>(R.id.imgv_mask).animate()
            .alpha(0f)
            .setDuration(500)
            .withEndAction {
                findViewById<ImageView>(R.id.imgv_mask).visibility = View.GONE
                // Counting restarts from mCount only after the mask has faded, about 500 ms after
                // the image is ready.
                mCurCount = mCount
                mCountdownHandler.sendEmptyMessage(1)
                findViewById<TextView>(R.id.tv_skip).visibility = View.VISIBLE
            }
            .start()
    }

    fun cancel() {
        Log.i(TAG, "cancel")
        innerCancel(false)
    }

    /**
     * Runs only when AdView itself is inflated from XML. If the view is built in code, the skip
     * button gets no listener.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        findViewById<TextView>(R.id.tv_skip).setOnClickListener { view ->
            BsAutoTrackHelper.trackViewOnClick(view)
            Log.i(TAG, "btn_skip clicked, cur count is $mCurCount.")
            cancel()
        }
    }

    fun showAd() {
        Log.i(TAG, "showAd")
        // A second call would create another scene and a second timeout.
        if (mCalled) {
            Log.w(TAG, "showAd can only be called once!")
            return
        }
        mCalled = true
        loadAd()
        // If onLoaded has not arrived within 1 s, the ad is dropped.
        mCountdownHandler.postDelayed({
            Log.i(TAG, "showAd#timeup: mLoaded? $mLoaded")
            // When timeout, if the ad view has not been loaded successfully,
            // then we cancel the ad view.
            if (!mLoaded) this.cancel()
        }, 1_000)
    }

    companion object {
        private const val TAG = "AdView"
    }
}
