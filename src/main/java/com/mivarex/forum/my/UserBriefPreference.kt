/*
 * A preference row that shows a short user card: round avatar, username, bio, group label and
 * gender icon. Binding looks up the row's views and attaches the click handler, then applies the
 * stored user through updateUser, which fills each view. A null user, or one without a positive
 * uid, falls back to setDefaultInfo. A click passes whatever user is stored at that moment to the
 * listener.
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
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.data.UserInfo
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.BitmapImageViewTarget

class UserBriefPreference : Preference {

    constructor(context: Context) : super(context)
    /**
     * Only this constructor sets the custom layout; the other two keep the default Preference
     * layout.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        layoutResource = R.layout.my_user_brief_item
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    /**
     * Called from the row's click handler with the stored user, which may be null.
     */
    var listener: ItemClickListener? = null

    var avatarIV: ImageView? = null
    var usernameTV: TextView? = null
    var userBioTV: TextView? = null
    var genderIV: ImageView? = null
    var groupLabelTV: TextView? = null

    /**
     * Last value passed to updateUser; each bind re-applies it so recycled views show the current
     * user.
     */
    var mUserInfo: UserInfo? = null
    interface ItemClickListener {
        fun onItemClick(userInfo: UserInfo?)
    }

    companion object {
        val TAG = "UserBriefPreference"
    }

    /**
     * The view fields stay null until the first bind, so updateUser before that only stores
     * mUserInfo because every view access is null-safe; each bind applies the stored user.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)

        holder?.let {
             holder.apply {
                 // Stops the preference list from drawing its divider under this row.
                 isDividerAllowedBelow = false

                // The layout must contain these ids with these view types, or the casts throw.
                avatarIV = findViewById(R.id.avatar) as ImageView
                usernameTV = findViewById(R.id.username) as TextView
                userBioTV = findViewById(R.id.user_bio) as TextView
                genderIV = findViewById(R.id.gender) as ImageView
                groupLabelTV = findViewById(R.id.usergroup) as TextView

                // mUserInfo is read when the click happens, so a later updateUser changes what the
                // listener gets without rebinding.
                itemView.setOnClickListener {
                    listener?.onItemClick(mUserInfo)
                }
            }
        }
        mUserInfo?.let { updateUser(it) }
    }

    fun updateUser(userInfo: UserInfo?) {
        Log.d(TAG, "updateUser")
        mUserInfo = userInfo
        if (mUserInfo == null) {
            setDefaultInfo()
        } else {
            mUserInfo?.run {
                // A uid of null, 0 or any negative number gets the default card, just as a null
                // user does.
                if (uid != null && uid!! > 0) {
                    avatarIV?.apply {
                        // The Bitmap target replaces Glide's plain display so the avatar can be
                        // drawn as a circle.
                        Glide.with(context)
                                .asBitmap()
                                .load(profile?.avatar)
                                .centerCrop()
                                .into(object : BitmapImageViewTarget(this) {
                                    override fun setResource(resource: Bitmap?) {
                                        val drawable: Drawable?

                                        // Show the loaded avatar as a circle, or the default avatar
                                        if (resource != null) {
                                            val factory = RoundedBitmapDrawableFactory.create(context.resources, resource)
                                            factory.isCircular = true
                                            drawable = factory
                                        } else {
                                            drawable = context.getDrawable(R.drawable.avatar_default)
                                        }

                                        setImageDrawable(drawable)
                                    }
                                })
                    }

                    usernameTV?.apply {
                        text = username
                    }

                    userBioTV?.apply {
                        // A null bio shows the bio_default string instead. The view is made
                        // visible again because setDefaultInfo hides it.
                        text = profile?.sightml ?: this@UserBriefPreference.context.getString(R.string.bio_default)
                        visibility = View.VISIBLE
                    }

                    // A missing group name becomes "", so the label is hidden. A missing admin
                    // flag counts as a normal group.
                    val groupname = profile?.groupname ?: ""
                    val isadmingroup = profile?.isadmingroup ?: false
                    groupLabelTV?.apply {
                        if (TextUtils.isEmpty(groupname)) {
                            visibility = View.GONE
                        } else {
                            text = groupname
                            // Admin groups get white text on the privilege background; other
                            // groups get primary-colored text on the normal background.
                            setTextColor(if (isadmingroup) {
                                context.getColor(android.R.color.white)
                            } else {
                                context.getColor( R.color.colorPrimary)
                            })
                            background = context.getDrawable(if (isadmingroup) {
                                R.drawable.bg_group_privilege
                            } else {
                                R.drawable.bg_group_normal
                            })
                            visibility = View.VISIBLE
                        }
                    }

                    // Local copy of the field, so the branches below refer to the preference's
                    // view and not to any same-named member of the user object.
                    val genderIV = this@UserBriefPreference.genderIV
                    if (profile != null) {
                        // Gender 1 shows the male icon, 2 the female icon. Any other value, or a
                        // missing profile, hides the icon.
                        when (profile!!.gender) {
                            1 -> {
                                genderIV?.setImageResource(R.drawable.male)
                                genderIV?.visibility = View.VISIBLE
                            }
                            2 -> {
                                genderIV?.setImageResource(R.drawable.female)
                                genderIV?.visibility = View.VISIBLE
                            }
                            else -> {
                                genderIV?.visibility = View.GONE
                            }
                        }
                    } else {
                        genderIV?.visibility = View.GONE
                    }

                } else {
                    setDefaultInfo()
                }
            }
        }

        // Asks for a new layout pass, since the username text may have changed length.
        usernameTV?.requestLayout()
    }

    private fun setDefaultInfo() {
        avatarIV?.setImageResource(R.drawable.avatar_default)
        // A logged-out user sees a placeholder name. A logged-in session with no valid user gets a
        // blank name.
        if (!App.forumRepository.isLoggedIn()) {
            usernameTV?.text = context.getString(R.string.username_default)
        } else {
            usernameTV?.text = ""
        }
        userBioTV?.visibility = View.GONE
        genderIV?.visibility = View.GONE
        groupLabelTV?.visibility = View.GONE
    }
}
