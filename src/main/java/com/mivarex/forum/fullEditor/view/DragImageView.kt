/*
 * An image view that, when tapped, pops up a menu offering to replace or delete the picture. It
 * hands the chosen action to whichever listener the owner registered through the two setters.
 */
package com.mivarex.forum.fullEditor.view

import android.content.Context
import android.widget.ImageView
import android.widget.PopupMenu
import com.mivarex.forum.R

class DragImageView : ImageView {

    private val TAG = "DragImageView"

    constructor(context: Context) : super(context) {
        // A tap pops the choice of replacing or deleting the picture.
        setOnClickListener {
            PopupMenu(context, this).apply {
                menu.add(0, 0, 0, R.string.editor_image_replace)
                menu.add(0, 1, 1, R.string.editor_image_delete)
                setOnMenuItemClickListener { item ->
                    if (item.itemId == 0) mReplacelistener?.replaceItem() else mDeletelistener?.deleteItem()
                    true
                }
                show()
            }
        }
    }

    interface onDeletePopListener {
        fun deleteItem()
    }

    interface onReplacePopListener {
        fun replaceItem()
    }

    /**
     * Both listeners start null and change only through the setters below, so a tap before they
     * are set shows the menu but does nothing.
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
