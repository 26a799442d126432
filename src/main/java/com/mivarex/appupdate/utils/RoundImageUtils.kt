/*
 * Downloads an image with OkHttp, rounds its corners and shows it in an ImageView. loadRoundImg
 * stores the target view in img and enqueues the request. The OkHttp callback runs off the main
 * thread, so it only posts the bytes, or a failure code, to handler. The handler decodes the
 * bytes, draws them through a rounded-rectangle mask and sets the result, or the error drawable,
 * on img. setRoundMap runs the same masking on the bundled error drawable at once, on the caller's
 * thread.
 */
package com.mivarex.appupdate.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Message
import android.widget.ImageView

import com.mivarex.appupdate.R
import com.mivarex.appupdate.main.BsuApplication
import com.mivarex.appupdate.utils.logutils.LogUtils

import java.io.IOException

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class RoundImageUtils {
    /**
     * SUCCESS and FAILED are the only message.what values the handler acts on; any other code is
     * ignored.
     */
    private val SUCCESS = 1
    private val FAILED = 2
    /**
     * Each loadRoundImg call overwrites this, so a reply that arrives later is shown in the view
     * from the most recent call.
     */
    private var img: ImageView? = null

    //接收handler消息的回调对象
    private val handler = object : Handler() {
        //主线程中回调
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SUCCESS -> {
                    val b = msg.obj as ByteArray                    //获取bmp图片的输入流
                    //生成bitmap对象
                    val bmp = BitmapFactory.decodeByteArray(b, 0, b.size) ?: run {
                        img!!.setImageResource(R.drawable.error)
                        return
                    }

                    //创建根据需要圆角矩形的bitmap图片，以便在画布显示用
                    //（显示的图形效果，但是这个图形不能直接显示，需要在画布上显示）
                    //利用圆角矩形的bitmap对象创建画布
                    //获得图片的宽高
                    val width = bmp.width
                    val height = bmp.height
                    // ARGB_8888 keeps an alpha channel, so the masked-off corners stay
                    // transparent.
                    val clipImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(clipImage)

                    //创建画笔
                    val paint = Paint()

                    //获得圆角矩形区域
                    val rect = Rect(0, 0, width, height)
                    val rectF = RectF(rect)
                    // The 19-pixel radius is applied to the full-size bitmap, but the final image
                    // drops its bottom 48 rows, which cuts away the lower rounded corners. For
                    // example, a 200x150 image is shown as 200x102. An image 48 pixels tall or
                    // less gives a height of zero or less, and createBitmap throws.
                    val roundPX = 19f
                    //设置抗锯齿
                    paint.isAntiAlias = true
                    //用此图形先在画布上做“底板”显示
                    canvas.drawRoundRect(rectF, roundPX, roundPX, paint)

                    //设置xfermode的mode
                    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                    //将原始图形绘制到画板上
                    canvas.drawBitmap(bmp, null, rect, paint)

                    //设置图片
                    img!!.setImageBitmap(
                        Bitmap.createBitmap(
                            clipImage,
                            0,
                            0,
                            width,
                            height - 48
                        )
                    )
                }
                // On a network failure, the error drawable replaces whatever the view showed.
                FAILED -> img!!.setImageResource(R.drawable.error)
            }
            super.handleMessage(msg)
        }
    }

    //url为网络路径，view为需要加载网络图片的ImageView
    fun loadRoundImg(url: String, view: ImageView) {
        this.img = view
        // A new client is built on every call, with default settings.
        val client = OkHttpClient()
        val request = Request.Builder().url(url).build()
        val call = client.newCall(request)
        // enqueue returns at once; the callbacks run later on an OkHttp worker thread, which is
        // why they only post to handler.
        call.enqueue(object : okhttp3.Callback {
            //加载图片失败
            override fun onFailure(call: Call, e: IOException) {
                LogUtils.log("加载图片失败", "e")
                //在消息队列上添加消息，handler在主线程中接收信息
                val msg = handler.obtainMessage()
                msg.what = FAILED
                handler.sendMessage(msg)
            }

            //加载图片成功
            override fun onResponse(call: Call, response: Response) {
                // The whole body is read into memory. An HTTP error status also takes this path,
                // and its body bytes go to the decoder like any other.
                val b = response.body()!!.bytes()
                //在消息队列上添加消息，handler在主线程中接收信息
                val msg = handler.obtainMessage()
                msg.obj = b
                msg.what = SUCCESS
                //发送消息
                handler.sendMessage(msg)
            }
        })
    }

    /**
     * Synchronous and does no network work. It needs BsuApplication's myApplication to be set, or
     * the !! throws.
     */
    fun setRoundMap(view: ImageView) {
        val context = BsuApplication.getInstance().myApplication!!
        //生成bitmap对象
        val bmp = BitmapFactory.decodeResource(context.resources, R.drawable.error)
        //利用圆角矩形的bitmap对象创建画布
        //获得图片的宽高
        val width = bmp.width
        val height = bmp.height
        val clipImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(clipImage)

        //创建画笔
        val paint = Paint()

        //获得圆角矩形区域
        val rect = Rect(0, 0, width, height)
        val rectF = RectF(rect)
        val roundPX = 19f
        //设置抗锯齿
        paint.isAntiAlias = true
        //用此图形先在画布上做“底板”显示
        canvas.drawRoundRect(rectF, roundPX, roundPX, paint)

        //设置xfermode的mode
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        //将原始图形绘制到画板上
        canvas.drawBitmap(bmp, null, rect, paint)

        //设置图片
        view.setImageBitmap(
            Bitmap.createBitmap(
                clipImage,
                0,
                0,
                width,
                height - 48
            )
        )
    }

}
