/*
 * Displays a read-only text value in the widget area of a settings row. The text lives in info,
 * and each bind caches infoTV and writes info into it. updateInfo stores a new value and also
 * writes it straight to the view when one is already bound.
 */
package com.mivarex.forum.my

import android.content.Context
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.widget.TextView

import com.mivarex.forum.R

class InfoOnlyPreference : Preference {
    constructor(context: Context) : super(context)

    val TAG = "InfoOnlyPreference"

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Supplies the widget layout containing infoTV.
        widgetLayoutResource = R.layout.layout_widget_info_only
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var infoTV : TextView? = null
    var info:String = ""

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        Log.d(TAG, "onBindViewHolder")
        super.onBindViewHolder(holder)

        if (null != holder) {
            // Turns off clicking on the bound row view.
            holder.itemView.isClickable = false

            infoTV = holder.findViewById(R.id.infoTV) as TextView
            infoTV!!.text = info
        }
    }

    fun updateInfo(i: String) {
        Log.d(TAG, "updateInfo")
        // Empty strings are ignored, so this method cannot clear the shown value.
        if (!TextUtils.isEmpty(i)) {
            this.info = i
            if (null != infoTV) {
                infoTV!!.text = i
            }
        }
    }

}
