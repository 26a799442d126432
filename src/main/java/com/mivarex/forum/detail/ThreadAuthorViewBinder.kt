/*
 * Binds an author card with avatar, name, bio, group label and gender icon. A tap on the card is
 * logged to analytics and then opens that author's user detail page by authorid. Each optional
 * view is set visible or gone on every bind, because reused holders would otherwise keep a
 * previous author's state.
 */
package com.mivarex.forum.detail

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.data.ThreadAuthor
import com.mivarex.forum.glide.userIconImage
import de.hdodenhof.circleimageview.CircleImageView
import me.drakeet.multitype.ItemViewBinder

class ThreadAuthorViewBinder : ItemViewBinder<ThreadAuthor, ThreadAuthorViewBinder.ViewHolder>() {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.item_thread_author_card, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, author: ThreadAuthor) {
        holder.itemView.setOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            App.navigator.gotoUserDetail(holder.itemView.context, author.authorid)
        }

        holder.itemView.findViewById<CircleImageView>(R.id.avatarIV).userIconImage(author.avatar)
        val biographyTV = holder.itemView.findViewById<TextView>(R.id.userBioTV)
        // A blank signature falls back to the bio_default string.
        biographyTV.text = if (author.sightml.isNotBlank()) {
            author.sightml
        } else {
            holder.itemView.context.getString(R.string.bio_default)
        }

        holder.itemView.findViewById<TextView>(R.id.authorTV).text = author.author

        val groupLabelTV = holder.itemView.findViewById<TextView>(R.id.groupLabelTV)
        // TextUtils.isEmpty covers both a null and an empty group name, and either way the label
        // is hidden.
        if (TextUtils.isEmpty(author.groupname)) {
            groupLabelTV.visibility = View.GONE
        } else {
            groupLabelTV.text = author.groupname

            // Admin groups get white text on bg_group_privilege, and other groups get colorPrimary
            // text on bg_group_normal.
            groupLabelTV.setTextColor(
                if (author.isadmingroup) holder.itemView.context.getColor(
                    android.R.color.white
                ) else holder.itemView.context.getColor(
                    R.color.colorPrimary
                )
            )
            groupLabelTV.background =
                if (author.isadmingroup) holder.itemView.context.getDrawable(
                    R.drawable.bg_group_privilege
                ) else holder.itemView.context.getDrawable(R.drawable.bg_group_normal)
            // Set explicitly because a reused holder may have hidden the label for an author
            // without a group.
            groupLabelTV.visibility = View.VISIBLE
        }

        val genderIV = holder.itemView.findViewById<ImageView>(R.id.genderIV)
        // Only 1 and 2 show an icon, male and female. 0 or any other value hides it.
        when (author.gender) {
            1 -> {
                genderIV.setImageResource(R.drawable.male)
                genderIV.visibility = View.VISIBLE
            }
            2 -> {
                genderIV.setImageResource(R.drawable.female)
                genderIV.visibility = View.VISIBLE
            }
            else -> genderIV.visibility = View.GONE
        }



    }


}
