package com.mivarex.forum.my

import android.content.Context
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import android.util.AttributeSet
import com.mivarex.forum.R
import com.mivarex.forum.data.UserInfo

/**
 * Row that hosts a MedalWallEnterView. The view reference is looked up again on every bind.
 * Updates made before the first bind only store the user.
 */
class MedalWallPreference : Preference {
    companion object {
        val TAG = "MedalWallPreference"
    }
    var medal_wall_view: MedalWallEnterView? = null
    var mUserInfo: UserInfo? = null
    var listener: ItemClickListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Only this constructor, the one used for XML inflation, assigns the medal wall layout.
        layoutResource=R.layout.my_medal_wall_item
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    }


    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        if (holder == null)
            return
        holder.setDividerAllowedBelow(false)
        // Re-fetched each bind because the holder's item view can be a recycled one.
        medal_wall_view=holder!!.findViewById(R.id.medal_wall_view) as MedalWallEnterView
        medal_wall_view?.showDividerView(false)
        medal_wall_view?.setTitleName(context.getString(R.string.my_medal))
        setMedalWall()
        // mUserInfo is read when the click happens, so the listener gets the latest user, possibly
        // null.
        holder.itemView.setOnClickListener({
            listener?.onMedalWallItemClick(mUserInfo)
        })
    }

    fun updateMedalWall(userInfo: UserInfo?) {
        mUserInfo = userInfo
        setMedalWall()
    }

    /**
     * A missing user or profile clears the medals by passing null. Nothing happens while the view
     * is unbound.
     */
    private fun setMedalWall() {
        val profile = mUserInfo?.profile
        if (profile != null)
            medal_wall_view?.setMedalView(profile.user_medals)
        else {
            medal_wall_view?.setMedalView(null)
        }

    }

    interface ItemClickListener {
        fun onMedalWallItemClick(userInfo: UserInfo?)
    }
}
