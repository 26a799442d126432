/*
 * A RelativeLayout that, on each long click, calls doSort on its one registered listener before
 * the normal long-click handling runs.
 */
package com.mivarex.forum.fullEditor.view

import android.content.Context
import android.util.Log
import android.widget.RelativeLayout

class DragRelativeLayout(context:Context):RelativeLayout(context){

    private val TAG = "DragRelativeLayout"

    private var mOnLongClickListener: onLongClickListener? = null

    override fun performLongClick(): Boolean {
        Log.i(TAG,"long click ===========> ")
        // Does nothing when no listener is set; a later setLongClickListener call replaces the
        // earlier listener.
        mOnLongClickListener?.doSort()
        return super.performLongClick()
    }

    fun setLongClickListener(ls:onLongClickListener){
        this.mOnLongClickListener = ls
    }

    interface onLongClickListener{
        fun doSort()
    }
}
