package com.mivarex.forum.fullEditor.view

import android.content.Context
import android.widget.ImageView

class DragImageView : ImageView {

    private val TAG = "DragImageView"

    constructor(context: Context) : super(context)

    interface onDeletePopListener {
        fun deleteItem()
    }

    interface onReplacePopListener {
        fun replaceItem()
    }

    /**
     * At most one delete and one replace listener are kept; each setter replaces whatever was set
     * before.
     */
    private var mDeletelistener: onDeletePopListener? = null
    private var mReplacelistener: onReplacePopListener? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    fun setDeleteListener(deletePopListener: onDeletePopListener) {
        mDeletelistener = deletePopListener
    }

    fun setReplaceListener(replacePopListener: onReplacePopListener) {
        mReplacelistener = replacePopListener
    }

}
