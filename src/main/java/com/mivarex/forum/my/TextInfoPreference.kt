/*
 * A preference that shows a text value in its widget area. The value is kept in info, so text set
 * before the row is bound is applied when onBindViewHolder runs.
 */
package com.mivarex.forum.my

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.mivarex.forum.R

class TextInfoPreference : Preference {
    val TAG = "TextInfoPreference"
    var infoTV: TextView? = null
    var info = ""

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Only this constructor sets the widget layout that holds infoTV.
        widgetLayoutResource = R.layout.layout_widget_text_info
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        holder?.let {
            // infoTV is looked up again on each bind because the row's views can be recycled.
            infoTV = it.findViewById(R.id.infoTV) as TextView
            infoTV?.let {it.text = info}
        }
    }

    fun updateInfo(i:String){
        Log.d(TAG,"updateInfo")
        // Empty input is ignored, so the text shown before stays in place.
        if (!TextUtils.isEmpty(i)){
            info = i
            infoTV?.let { it.text = info }
        }
    }

}
