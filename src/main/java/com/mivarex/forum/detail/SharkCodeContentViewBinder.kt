/*
 * Shows a shark-code item in a RecyclerView list as a card with the code, game name and icon, and
 * links its import button to a remote service reached through a Messenger. With a service, each
 * bind sends a check message carrying the code, and a reply handler on the main thread later sets
 * the button's label and enabled state from the JSON status it gets back. A tap then sends an
 * import message with the same code. Without a service, the button only shows a toast.
 */
package com.mivarex.forum.detail

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.R
import com.mivarex.forum.data.SharkCodeContent
import com.mivarex.forum.data.SharkCodeStatus
import com.mivarex.forum.glide.userIconImage
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import me.drakeet.multitype.ItemViewBinder

/**
 * A null mService selects the toast-only path in onBindViewHolder, and nothing is sent to any
 * service.
 */
class SharkCodeContentViewBinder(private val mService: Messenger?) :
    ItemViewBinder<SharkCodeContent, SharkCodeContentViewBinder.ViewHolder>() {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * These are the `what` values of the messages sent to the service and of the reply that the
     * check handler accepts.
     */
    private val MSG_IMPORT_CODE = 1
    private val MSG_CHECK_CODE = 2
    val MSG_CHECK_CODE_RESULT = 3
    /**
     * Puts the code in a Bundle under the key "sharkCode" and sends it as the message obj. A
     * RemoteException is only printed, so the user gets no feedback if the import cannot be sent.
     */
    private fun importCode(code: String, messenger: Messenger) {
        Log.i("ThreadDetailActivity", "import: $code")
        val message = Bundle().apply {
            putString("sharkCode", code)
        }
        val msg = Message.obtain(null, MSG_IMPORT_CODE, message)
        try {
            messenger.send(msg)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, item: SharkCodeContent) {
        Log.d("xml", "onBindViewHolder")
        val context = holder.itemView.context

        // When item.value is null, no view is touched, and the holder keeps whatever a previous
        // bind set.
        item.value?.let { value ->
            //对控件进行赋值
            val attributes = if (value.isNotEmpty()) value[0].attrs else null
            var code = ""
            var appName = ""
            var icon = ""
            attributes?.let { shareCodeValue ->
                appName = shareCodeValue.game ?: ""
                code = shareCodeValue.sharkcode ?: ""
                shareCodeValue.icon?.let {
                    icon = it
                }
            }


            holder.itemView.findViewById<TextView>(R.id.codeTV).text = code
            holder.itemView.findViewById<ShapedImageView>(R.id.appIcon).userIconImage(icon)
            holder.itemView.findViewById<TextView>(R.id.nameTV).text = appName
            holder.itemView.findViewById<Button>(R.id.importBtn).text =
                context.getString(R.string.import_sharkcode)

            // With no service, the button keeps its import label and stays clickable, so taps
            // reach the toast.
            if (mService == null) {
                holder.itemView.findViewById<Button>(R.id.importBtn)
                    .setOnClickListener {
                        BsAutoTrackHelper.trackViewOnClick(it)
                        ToastUtils.showShort(R.string.game_dock_too_low)
                    }
            } else {
                // The button stays disabled until a check reply arrives or the check cannot be
                // sent, and every bind sends a new check.
                holder.itemView.findViewById<Button>(R.id.importBtn).text =
                    context.getString(R.string.checking_sharkcode)
                holder.itemView.findViewById<Button>(R.id.importBtn).isEnabled = false
                //在此发送查询消息
                val message = Bundle().apply {
                    putString("sharkCode", code)
                }
                val msg = Message.obtain(null, MSG_CHECK_CODE, message)
                // Replies are handled on the main looper, so the button can be changed directly; a
                // reply whose code differs from the code this holder now shows is ignored.
                msg.replyTo = Messenger(object : Handler(Looper.getMainLooper()) {

                    override fun handleMessage(msg: Message) {
                        // Any other `what` goes to the default Handler behaviour.
                        if (msg.what == MSG_CHECK_CODE_RESULT) {
                            // The reply must carry a Bundle as obj, or this cast throws.
                            val data = msg.obj as Bundle
                            val sharkCode = data.getString("sharkCode")
                            if (sharkCode != holder.itemView.findViewById<TextView>(R.id.codeTV).text.toString()) {
                                return
                            }
                            val resultData = data.getString("resultData")
                            // The status stays null if the JSON is malformed, and Gson also
                            // returns null for a null resultData. In either case the button keeps
                            // the checking label and stays disabled.
                            var sharkCodeStatus: SharkCodeStatus? = null
                            try {
                                sharkCodeStatus =
                                    Gson().fromJson(resultData, SharkCodeStatus::class.java)
                            } catch (e: JsonSyntaxException) {
                                e.printStackTrace()
                            }
                            sharkCodeStatus?.apply {
                                holder.itemView.findViewById<Button>(R.id.importBtn).text =
                                    this.message
                                // Example: status code 1 enables the button with the service's
                                // message as its label. Code 3 or -1 shows the message, but the
                                // button stays disabled.
                                if (this.code in 0..2) {
                                    holder.itemView.findViewById<Button>(R.id.importBtn).isEnabled =
                                        true
                                }
                            }
                        } else {
                            super.handleMessage(msg)
                        }

                    }
                })
                // If the check cannot be sent, the label and enabled state are restored, so the
                // user can still try the import.
                try {
                    mService.send(msg)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                    holder.itemView.findViewById<Button>(R.id.importBtn).text =
                        context.getString(R.string.import_sharkcode)
                    holder.itemView.findViewById<Button>(R.id.importBtn).isEnabled = true
                }


                // The listener captures the code read in this bind. It is set while the button is
                // disabled and becomes reachable once a reply enables it.
                holder.itemView.findViewById<Button>(R.id.importBtn)
                    .setOnClickListener {
                        BsAutoTrackHelper.trackViewOnClick(it)
                        importCode(code, mService)
                    }
            }
        }


    }


    /**
     * Inflates with attachToRoot false, because RecyclerView attaches item views itself.
     */
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        //加载布局
        val view: View = inflater.inflate(R.layout.thread_content_sharkcode, parent, false)

        return ViewHolder(view)
    }

}
