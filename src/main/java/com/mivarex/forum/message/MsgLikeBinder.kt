/*
 * Renders one like notification as a card in a multitype RecyclerView list. onCreateViewHolder
 * inflates msg_like_card, and onBindViewHolder hands the MsgLike to the holder's bindThreadPost
 * along with whether the row is the last one. The holder fills the praiser half of the card (name,
 * group badge, source and time, like text, avatar) from like.praiser. It fills the thread summary
 * half (coloured title, optional image) from like.thread. Taps on the name, the avatar and the
 * summary go through App.navigator.
 */
package com.mivarex.forum.message

import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.MsgLike
import com.mivarex.forum.glide.userIconImage
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import me.drakeet.multitype.ItemViewBinder
import java.util.UUID

class MsgLikeBinder : ItemViewBinder<MsgLike, MsgLikeBinder.ViewHolder>() {
    class ViewHolder (itemView: View): RecyclerView.ViewHolder(itemView){
        fun bindThreadPost(like: MsgLike, hideDivider: Boolean) {
            // The divider is dropped only for the last row, as onBindViewHolder decides.
            itemView.findViewById<View>(R.id.divider).visibility = if (hideDivider) View.GONE else View.VISIBLE
            itemView.findViewById<TextView>(R.id.likeAuthor).apply {
                text = like.praiser.username
                setOnClickListener {
                    App.navigator.gotoUserDetail(itemView.context, like.praiser.uid)
                }
            }
            // Both branches set visibility, because a recycled holder may still show the badge
            // from an earlier like.
            if (TextUtils.isEmpty(like.praiser.groupname)) {
                itemView.findViewById<TextView>(R.id.groupLabelTV).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.groupLabelTV).apply {
                    text = like.praiser.groupname
                    // Admin groups get white text on the privilege background, and every other
                    // group gets primary-coloured text on the normal background.
                    setTextColor(if (like.praiser.isadmingroup) {
                        itemView.context.getColor(android.R.color.white)
                    } else {
                        itemView.context.getColor(R.color.colorPrimary)
                    })
                    background = when {
                        like.praiser.isadmingroup -> {
                            itemView.context.getDrawable(R.drawable.bg_group_privilege)
                        }
                        else -> {
                            itemView.context.getDrawable(R.drawable.bg_group_normal)
                        }
                    }
                    visibility = View.VISIBLE
                }
            }

            // With a postfrom of "web" the line reads "web · <time>", while a null or blank
            // postfrom leaves only the time.
            itemView.findViewById<TextView>(R.id.postMetaTV).text =
                    if (like.praiser.postfrom != null && !like.praiser.postfrom.isBlank()) {
                        "${like.praiser.postfrom} · ${Util.getTimeString(like.praiser.dateline)}"
                    }  else {
                        Util.getTimeString(like.praiser.dateline)
                    }
            // A like of type "thread" shows the fixed thread text, and any other type shows the
            // post text followed by the liked comment in double quotes.
            itemView.findViewById<TextView>(R.id.likeTextTV).text =
                    if (like.praiser.type == "thread") itemView.context.getString(R.string.like_my_thread)
                    else itemView.context.getString(R.string.like_my_post) + " \"${like.praiser.praised_comment}\""
            itemView.findViewById<CircleImageView>(R.id.postItemAvatar).apply {
                // A random UUID is appended, so the string passed to userIconImage differs on
                // every bind, even for the same avatar.
                userIconImage(like.praiser.avatar + UUID.randomUUID().toString())
                setOnClickListener {
                    App.navigator.gotoUserDetail(itemView.context, like.praiser.uid)
                }
            }
            val titleBuilder: String = "${like.thread.author} ${like.thread.subject}"
            val sb: SpannableString = SpannableString(titleBuilder)
            // Only the author prefix is coloured. For author "Ann" and subject "Hi" the title is
            // "Ann Hi", and the span covers indices 0 to 3, leaving the space and the subject in
            // the default colour.
            sb.setSpan(ForegroundColorSpan(itemView.context.getColor(R.color.colorPrimary)), 0, like.thread.author.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            itemView.findViewById<TextView>(R.id.threadTitle).apply {
                text = sb
            }
            itemView.findViewById<LinearLayout>(R.id.threadSummaryLL).setOnClickListener {
                App.navigator.gotoThreadDetail(itemView.context, like.thread.tid)
            }
            // The image view is hidden when the thread has no image and made visible again once a
            // load is started, so a recycled holder never keeps the previous row's visibility.
            if ( like.thread.image.isNullOrBlank() ) {
                itemView.findViewById<ImageView>(R.id.threadImage).visibility =View.GONE
            } else {
                Glide.with(itemView.context)
                    .load(like.thread.image).into(itemView.findViewById<ImageView>(R.id.threadImage))
                itemView.findViewById<ImageView>(R.id.threadImage).visibility =View.VISIBLE
            }
        }

    }
    companion object {
        val TAG = "MsgLikeBinder"
    }
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        Log.d("BasicPostBinder", "onCreateViewHolder")
        val root = inflater.inflate(R.layout.msg_like_card, parent, false)
        return ViewHolder(root)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: MsgLike) {
        Log.d("BasicPostBinder", "onBindViewHolder")
        holder.apply {
            // adapterPosition is compared with the adapter's last index, so with 5 items only
            // position 4 hides its divider.
            bindThreadPost(item, adapterPosition == adapter.itemCount - 1)
        }
    }
}
