/*
 * Shows a single medal's image and name, with a confirm button that closes the dialog. The caller
 * sets medal and dismissListener before calling show. These are plain properties rather than
 * fragment arguments, so they are lost when the system recreates the fragment. Each dismissal is
 * passed on to the listener after the fragment's own handling.
 */
package com.mivarex.forum

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.data.MedalBean
import com.mivarex.forum.glide.loadBoardIcon
import com.blankj.utilcode.util.StringUtils

class MedalsDialog : DialogFragment() {
    companion object {
        private const val TAG = "MedalsDialog"
    }

    var medal: MedalBean? = null
    var dismissListener: DialogInterface.OnDismissListener? = null

    /**
     * Without a medal, the image and name keep their layout defaults, but the confirm button is
     * still wired.
     */
    private fun initView(view: View) {
        medal?.run {
            val imgvMedal = view.findViewById<ImageView>(R.id.imgv_medal)
            imgvMedal.loadBoardIcon(medalImage)

            val tvMedalName = view.findViewById<TextView>(R.id.tv_medal_name)
            // The medal name is inserted into the get_a_medal format string.
            tvMedalName.text = StringUtils.getString(R.string.get_a_medal, this.name)
        }

        view.findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // The click is passed to the tracking helper before the dialog closes.
            BsAutoTrackHelper.trackViewOnClick(it)
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system (a rotation, a restored process), it has no medal and no listener:
        // it closes rather than show blank.
        if (medal == null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.layout_one_medal_owned, container, false)
        initView(rootView)
        return rootView
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Forwarded after super, so the listener acts on an already dismissed dialog; a null
        // listener chains nothing.
        dismissListener?.onDismiss(dialog)
    }
}
