/*
 * Binds a UserExBean to the top card of the experience screen as a multitype ItemViewBinder.
 * onBindViewHolder picks one of two level layouts from the size of the members list, then always
 * fills the description section through updateViews. With two or more members, the first two
 * entries are the current and next level, with both titles, thresholds and a computed progress
 * bar; with exactly one member, the max-level views are shown instead. Each helper sets visibility
 * in both directions, because a recycled row keeps whatever state the previous bind left.
 */
package com.mivarex.forum.my

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivarex.forum.R
import com.mivarex.forum.data.UserExBean
import com.mivarex.forum.data.UserExMembersBean
import com.blankj.utilcode.util.StringUtils

import kotlin.math.abs

import me.drakeet.multitype.ItemViewBinder

class UserExTopViewHolder : ItemViewBinder<UserExBean, UserExTopViewHolder.ViewHolder>() {

    /**
     * Holds only the inflated row; each child view is looked up with findViewById on every bind
     * and nothing is cached.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onBindViewHolder(holder: ViewHolder, item: UserExBean) {
        if (item.members != null) {
            // Members beyond the second are ignored; a null or empty list skips both level
            // layouts, leaving those views as the last bind set them, while the description is
            // still refreshed below.
            if (item.members.size > 1) {
                val current = item.members[0]
                val next = item.members[1]
                updateViewsOfNormalLevel(holder.itemView, item, current, next)
            } else if (item.members.isNotEmpty()) {
                val current = item.members[0]
                updateViewsOfMaxLevel(holder.itemView, item, current)
            }
        }
        updateViews(holder.itemView, item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        val itemView = inflater.inflate(R.layout.item_user_ex_top, parent, false)
        return ViewHolder(itemView)
    }

    private fun updateViewsOfNormalLevel(
        itemView: View?,
        item: UserExBean,
        current: UserExMembersBean?,
        next: UserExMembersBean?
    ) {
        if (itemView != null) {
            itemView.findViewById<TextView>(R.id.userExMaxLevelTv).visibility = View.GONE
            itemView.findViewById<View>(R.id.userExMaxLevelPoint).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.userExMaxLevelValueTv).visibility = View.GONE
            itemView.findViewById<View>(R.id.userExNormalLevelPoint).visibility = View.VISIBLE

            itemView.findViewById<TextView>(R.id.userExNextGroupLevelTv).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.userExNextGroupLevelValueTv).visibility =
                View.VISIBLE
            itemView.findViewById<TextView>(R.id.userExCurrentGroupLevelTv).visibility =
                View.VISIBLE
            itemView.findViewById<TextView>(R.id.userExCurrentGroupLevelValueTv).visibility =
                View.VISIBLE

            itemView.findViewById<TextView>(R.id.userExDisUpgradeTv).text =
                StringUtils.getString(R.string.user_ex_upgrade, item.more_experience)

            // The safe calls mean a null current or next entry leaves the label empty instead of
            // throwing.
            itemView.findViewById<TextView>(R.id.userExCurrentGroupLevelTv).text = current?.grouptitle
            itemView.findViewById<TextView>(R.id.userExCurrentGroupLevelValueTv).text = current?.creditshigher?.toString()

            itemView.findViewById<TextView>(R.id.userExNextGroupLevelTv).text = next?.grouptitle
            itemView.findViewById<TextView>(R.id.userExNextGroupLevelValueTv).text = next?.creditshigher?.toString()

            if (current != null) {
                // share of the current level's credit range already reached, in percent
                val gap = abs(current.creditslower - current.creditshigher)
                // Example: creditslower 100 and creditshigher 300 give gap 200; with
                // more_experience 50 the result is (200 - 50) / 200 * 100 = 75. The abs makes the
                // gap the same whichever bound is larger.
                var n2 = (gap - item.more_experience).toDouble()/gap*100
                // If more_experience exceeds the whole gap the value goes negative, e.g. gap 200
                // with 260 remaining gives -30, which is clamped to 0; there is no upper clamp.
                if (n2 < 0) {
                    n2 = 0.toDouble()
                }
                itemView.findViewById<ProgressBar>(R.id.userExDisUpgradeProgressBar).progress =
                    n2.toInt()
            }
        }
    }

    private fun updateViewsOfMaxLevel(
        itemView: View?,
        item: UserExBean,
        current: UserExMembersBean?,
    ) {
        if (itemView != null) {
            // At max level the bar gets the constant 60 instead of a value computed from credits.
            itemView.findViewById<ProgressBar>(R.id.userExDisUpgradeProgressBar).progress =
                60
            itemView.findViewById<TextView>(R.id.userExMaxLevelTv).visibility = View.VISIBLE
            itemView.findViewById<View>(R.id.userExMaxLevelPoint).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.userExMaxLevelValueTv).visibility =
                View.VISIBLE
            itemView.findViewById<View>(R.id.userExNormalLevelPoint).visibility = View.GONE

            itemView.findViewById<TextView>(R.id.userExNextGroupLevelTv).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.userExNextGroupLevelValueTv).visibility =
                View.GONE
            itemView.findViewById<TextView>(R.id.userExCurrentGroupLevelTv).visibility =
                View.GONE
            itemView.findViewById<TextView>(R.id.userExCurrentGroupLevelValueTv).visibility =
                View.GONE

            // The single member's title and upper credit bound go to the max-level labels, and the
            // bottom text shows total experience instead of the amount still needed.
            itemView.findViewById<TextView>(R.id.userExMaxLevelTv).text = current?.grouptitle
            itemView.findViewById<TextView>(R.id.userExMaxLevelValueTv).text = current?.creditshigher?.toString()
            itemView.findViewById<TextView>(R.id.userExDisUpgradeTv).text =
                StringUtils.getString(R.string.experience, item.experience)
        }
    }

    private fun updateViews(itemView: View?, item: UserExBean) {
        if (itemView != null) {
            var title: String? = null
            var text: String? = null
            if (item.description != null) {
                // When several entries share a type, the later one wins because each match
                // overwrites the variable; other type values are ignored.
                item.description.forEach {
                    when (it.type) {
                        "title" -> {
                            title = it.text
                        }
                        "body" -> {
                            text = it.text
                        }
                    }
                }
            }
            // isNullOrBlank treats whitespace-only text like a missing entry, so the title view is
            // hidden.
            if (!title.isNullOrBlank()) {
                itemView.findViewById<TextView>(R.id.userExDescTitleTv).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.userExDescTitleTv).text = title
            } else {
                itemView.findViewById<TextView>(R.id.userExDescTitleTv).visibility = View.GONE
            }

            if (!text.isNullOrBlank()) {
                itemView.findViewById<TextView>(R.id.userExDescTextTv).visibility = View.VISIBLE
                // The body is parsed as HTML, so markup in it renders as styled text rather than
                // literal tags.
                itemView.findViewById<TextView>(R.id.userExDescTextTv).text = Html.fromHtml(text)
            } else {
                itemView.findViewById<TextView>(R.id.userExDescTextTv).visibility = View.GONE
            }
        }
    }
}
