/*
 * Shows a user avatar as a circular image in the widget area of a settings row. The avatar URL is
 * kept in avatar and drawn whenever the row is bound or updateAvatar is called. Binding caches the
 * ImageView that renderAvatar loads into with Glide, and an empty URL falls back to the bundled
 * default picture.
 */
package com.mivarex.forum.my

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.widget.ImageView

import com.mivarex.forum.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.BitmapImageViewTarget

class AvatarInfoPreference : Preference {
    constructor(context: Context) : super(context)

    val TAG = "AvatarInfoPreference"

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Supplies the widget layout containing avatarIV, which onBindViewHolder looks up on each
        // bind.
        widgetLayoutResource = R.layout.layout_widget_avatar_info
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Cached from the latest bind and null until the row is first bound, so rendering before then
     * does nothing.
     */
    var avatarIV : ImageView? = null
    var avatar:String = ""

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        Log.d(TAG, "onBindViewHolder")
        super.onBindViewHolder(holder)

        if (null != holder) {
            avatarIV = holder.findViewById(R.id.avatarIV) as ImageView

            // An empty URL, which is the initial value, shows the default picture instead of
            // starting a load.
            if (!TextUtils.isEmpty(avatar)) {
                renderAvatar()
            }
            else {
                avatarIV?.setImageResource(R.drawable.avatar_default)
            }
        }
    }

    fun updateAvatar(url:String) {
        Log.d(TAG, "updateAvatar: $url")
        // Empty URLs are ignored, so the previous avatar stays. If no view is bound yet, the URL
        // is only stored and gets drawn on the next bind.
        if (!TextUtils.isEmpty(url)) {
            this.avatar = url
            renderAvatar()
        }
    }

    private fun renderAvatar() {
        avatarIV?.let { avatarIV ->
            Log.d(TAG, "renderAvatar")
            // Shows the loaded bitmap as a circle, or the default avatar when nothing was loaded
            val target = object : BitmapImageViewTarget(avatarIV) {
                override fun setResource(resource: Bitmap?) {
                    var drawable: Drawable? = null
                    // A null bitmap falls back to the default picture.
                    if (null != resource) {
                        val circularBitmapDrawable = RoundedBitmapDrawableFactory.create(avatarIV.context.resources, resource)
                        circularBitmapDrawable.setCircular(true)
                        drawable = circularBitmapDrawable
                    } else {
                        drawable = avatarIV.context.getDrawable(R.drawable.avatar_default)
                    }
                    avatarIV.setImageDrawable(drawable)
                }
            }

            // centerCrop squares the bitmap before setResource makes it circular; the returned
            // target is not used afterwards.
            val bitmapRequest = Glide.with(avatarIV.context)
                    .asBitmap()
                    .load(avatar)
                    .centerCrop()
                    .into(target)
        }
    }

}
