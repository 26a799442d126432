package com.mivarex.forum.my

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.mivarex.forum.R

/**
 * The consultation row; its widget shows how many chat messages are unread.
 */
class ChaPrefrence : Preference {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        widgetLayoutResource = R.layout.layout_widget_chat
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var chatCountTV: TextView? = null
    var unreadCount = 0

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        chatCountTV = holder?.findViewById(R.id.chatCountTV) as TextView?
        showCount()
    }

    /**
     * Shows count on the row, or nothing when it is 0; kept for the row's next bind as well.
     */
    fun updateChat(count: Int) {
        unreadCount = count
        showCount()
    }

    private fun showCount() {
        chatCountTV?.apply {
            visibility = if (unreadCount > 0) View.VISIBLE else View.GONE
            text = unreadCount.toString()
        }
    }
}
