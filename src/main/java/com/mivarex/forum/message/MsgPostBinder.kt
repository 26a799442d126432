/*
 * Fills a message card in a multitype RecyclerView list from one ThreadPost. The card shows the
 * author, a group label, parsed rich-text content, an image grid, the avatar, the post time, a
 * summary of the parent thread and up to three recent replies. MsgPostBinder inflates the card and
 * hands each item to the ViewHolder together with the constructor's listener. Reply-button and
 * reply-line taps reach the caller that way, while links, user pages, thread detail and post
 * detail go through App.navigator. Because holders are reused, each bind sets the visibility of
 * its optional views on every path instead of relying on what the last item left behind.
 */
package com.mivarex.forum.message

import android.app.Activity
import android.content.Context
import android.text.Spannable
import android.text.SpannableString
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
import com.mivarex.forum.common.ExpandableTextView
import com.mivarex.forum.common.TextViewWorkWithHref
import com.mivarex.forum.data.ThreadPost
import com.mivarex.forum.detail.CommentParser
import com.mivarex.forum.glide.loadContentImage
import com.mivarex.forum.glide.userIconImage
import com.mivarex.forum.utils.ninegridimageview.NineGridImageView
import com.mivarex.forum.utils.ninegridimageview.NineGridImageViewAdapter
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.Utils
import com.bumptech.glide.Glide
import com.mzelzoghbi.zgallery.ZGallery
import com.mzelzoghbi.zgallery.entities.ZColor

import de.hdodenhof.circleimageview.CircleImageView

import java.util.UUID

import me.drakeet.multitype.ItemViewBinder

/**
 * The activity is used to open the image gallery and user pages. The listener receives the tapped
 * view, the post, and either the tapped reply or null when the post's own reply button was
 * pressed.
 */
class MsgPostBinder(val activity: Activity,
        val listener: (view: View, threadPost: ThreadPost, reply: ThreadPost?) -> Unit
) : ItemViewBinder<ThreadPost, MsgPostBinder.ViewHolder>() {

    companion object {
        /**
         * Used only for the debug log written when a post has images.
         */
        val TAG = "MsgPostBinder"
    }

    /**
     * Keeps no view references; each bind looks its views up again by id on itemView.
     */
    class ViewHolder(itemView: View) :  RecyclerView.ViewHolder(itemView) {

        /**
         * Builds one reply line: the author in the primary color, an optional "reply to" target, a
         * full-width colon, then the reply's text paragraphs. For example, a reply whose
         * replied_pid equals its pid renders as "author：text" with no target name.
         */
        private fun bindReplyTextView(
            textView : TextView, reply: ThreadPost
        ) {
            val builder = SpanUtils()
            // A differing replied_pid means this reply answers another reply, so the replied
            // user's name is added, also in the primary color.
            if(reply.replied_pid!=reply.pid){
                builder.append(reply.author).setForegroundColor(ColorUtils.getColor(R.color.colorPrimary)).append(itemView.context.getString(R.string.post_detail_reply_to)).append(reply.replied_user).setForegroundColor(ColorUtils.getColor(R.color.colorPrimary)).append("：")
            } else {
                builder.append(reply.author).setForegroundColor(ColorUtils.getColor(R.color.colorPrimary)).append("：")
            }

            val contentList = reply.content

            // With null content the line keeps only the author prefix; paragraphs whose type is
            // not "text" are skipped.
            if(contentList!=null) {
                contentList!!.forEachIndexed { index, paragraph ->
                    if ("text" == paragraph.type) {
                        val paragraphValueList = paragraph.value
                        if (paragraphValueList != null) {
                            paragraphValueList!!.forEach {
                                // CommentParser appends each value into the same builder, and any
                                // link tapped in it is routed with the application context.
                                CommentParser.parse(builder, it, null, { url ->
                                    App.navigator.handleUrlRoute(
                                        Utils.getApp(),
                                        url
                                    )
                                })
                            }
                            // The break is decided against the whole content list. Three text
                            // paragraphs give two breaks, but a text paragraph followed only by
                            // non-text ones still gets one.
                            if (index < contentList.size - 1) {
                                builder.appendLine()
                            }
                        }
                    }
                }
            }

            // Without a link movement method the clickable spans built above would not react to
            // taps.
            textView.movementMethod = TextViewWorkWithHref.CompatibleLinkMovementMethod.get()
            textView.text = builder.create()

            // Needed because bindThreadPost hides all three reply views before binding any of
            // them.
            textView.visibility = View.VISIBLE
        }

        /**
         * Post detail is opened with the post's reply_id together with the parent thread's pid.
         */
        fun gotoPostDetails(post : ThreadPost) {
            App.navigator.gotoPostDetails(itemView.context, post.reply_id, post.thread.pid)
        }

        /**
         * hideDivider is true only for the last row in the adapter, see onBindViewHolder.
         */
        fun bindThreadPost(activity: Activity, post : ThreadPost,
                         listener: (view: View, threadPost: ThreadPost, reply: ThreadPost?) -> Unit,hideDivider: Boolean)
        {
            //hide the divider in last item
            itemView.findViewById<View>(R.id.divider).visibility = if(hideDivider) View.GONE else View.VISIBLE

            itemView.findViewById<TextView>(R.id.postItemAuthor).text = post.author
            // The name opens the user page through the application context, while the avatar below
            // uses the item view's context.
            itemView.findViewById<TextView>(R.id.postItemAuthor).setOnClickListener {
                App.navigator.gotoUserDetail(activity.applicationContext, post.authorid)
            }

            //group label
            if (TextUtils.isEmpty(post.groupname))
            {
                itemView.findViewById<TextView>(R.id.groupLabelTV).visibility = View.GONE
            }
            else {
                itemView.findViewById<TextView>(R.id.groupLabelTV).text = post.groupname
                // Admin groups get white text on the privilege background; other groups get
                // primary-colored text on the normal background.
                itemView.findViewById<TextView>(R.id.groupLabelTV).setTextColor(if (post.isadmingroup) itemView.context.getColor(android.R.color.white) else itemView.context.getColor(R.color.colorPrimary))
                itemView.findViewById<TextView>(R.id.groupLabelTV).background = if (post.isadmingroup) itemView.context.getDrawable(R.drawable.bg_group_privilege) else itemView.context.getDrawable(R.drawable.bg_group_normal)
                itemView.findViewById<TextView>(R.id.groupLabelTV).visibility = View.VISIBLE
            }

            // A new builder per bind, so content from the previous item is never carried over.
            var builder = SpanUtils()

            val contentList = post.content

            if(contentList!=null) {
                contentList!!.forEachIndexed { index, paragraph ->
                    if ("text" == paragraph.type) {
                        val paragraphValueList = paragraph.value
                        if (paragraphValueList != null) {
                            paragraphValueList!!.forEach {
                                CommentParser.parse(builder, it, null, { url ->
                                    App.navigator.handleUrlRoute(
                                        Utils.getApp(),
                                        url
                                    )
                                })
                            }
                            if (index < contentList.size - 1) {
                                builder.appendLine()
                            }
                        }
                    }
                }
            }
            (itemView.findViewById<View>(R.id.postItemMessage) as ExpandableTextView).apply {
                // findViewById on the view that itself carries this id returns that same view, so
                // the text is set on the ExpandableTextView.
                this.findViewById<ExpandableTextView>(R.id.postItemMessage).text = builder.create()
                // Taps on the inner text view open post details, the same action as tapping the
                // card.
                findViewById<ExpandableTextView>(R.id.postItemMessage).tv.setOnClickListener {
                    gotoPostDetails(post)
                }
            }

            // The grid is shown only for a non-null, non-empty list; otherwise it is hidden.
            if (post.imagelist != null && !post.imagelist.isEmpty()) {
                Log.d(TAG, "has images")
                itemView.findViewById<NineGridImageView>(R.id.imagesNGIV).visibility = View.VISIBLE
                itemView.findViewById<NineGridImageView>(R.id.imagesNGIV).setAdapter(object : NineGridImageViewAdapter() {
                    override fun onDisplayImage(context: Context?, imageView: ImageView?, s: String?) {
                        imageView?.loadContentImage(s)
                    }
                    override fun onItemImageClick(
                        context: Context?,
                        imageVie: ImageView?,
                        position: Int,
                        srcStrings: List<String>?
                    ) {
                        // Opens a full-screen gallery over the grid's image list, starting at the
                        // tapped position.
                        ZGallery.with(activity, srcStrings as ArrayList<String>)
                            .setToolbarTitleColor(ZColor.WHITE).setGalleryBackgroundColor(
                                ZColor.BLACK).setToolbarColorResId(R.color.z_gallery_toolbar)
                            .setTitle("")
                            .setSelectedImgPosition(position) // first displayed image
                            .show()
                    }
                })

                // Data is set after the adapter, which renders each cell through onDisplayImage.
                itemView.findViewById<NineGridImageView>(R.id.imagesNGIV).setImagesData(post.imagelist)
            }
            else{
                itemView.findViewById<NineGridImageView>(R.id.imagesNGIV).visibility = View.GONE
            }

            itemView.findViewById<CircleImageView>(R.id.postItemAvatar).setOnClickListener {
                App.navigator.gotoUserDetail(itemView.context, post.authorid)
            }

            // The random suffix makes the string passed to userIconImage different on every bind,
            // even for the same avatar.
            itemView.findViewById<CircleImageView>(R.id.postItemAvatar).userIconImage(post.avatar + UUID.randomUUID().toString())

            //post time
            itemView.findViewById<TextView>(R.id.postTimeTV).text = Util.getTimeString(post.dateline)

            // Passing null as the reply tells the listener the post itself was chosen rather than
            // one of its reply lines.
            itemView.findViewById<TextView>(R.id.replyBtnTV).setOnClickListener {
                listener(it, post, null)
            }

            itemView.setOnClickListener {
               gotoPostDetails(post)
            }

            // A null author becomes empty, so the span below then covers zero characters.
            var threadAuthor = post.thread.author
            if(threadAuthor == null)
                threadAuthor = ""

            // For author "Ann" and subject "Hi" the title is "Ann Hi", and the span from 0 to 3
            // colors only "Ann". A null subject leaves a trailing space.
            val threadTitle = "$threadAuthor ${post.thread.subject?:""}"
            val ssb = SpannableString(threadTitle)
            ssb.setSpan(ForegroundColorSpan(itemView.context.getColor(R.color.colorPrimary)), 0, threadAuthor.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            itemView.findViewById<TextView>(R.id.threadTitle).text = ssb

            // Tapping the summary opens the parent thread by its tid.
            itemView.findViewById<LinearLayout>(R.id.threadSummaryLL).setOnClickListener {
                App.navigator.gotoThreadDetail(itemView.context, post.thread.tid)
            }

            //thread cover image
            if(post.thread.image!=null && post.thread.image.length>0){
                Glide.with(itemView.context).load(post.thread.image).into(itemView.findViewById<ImageView>(R.id.threadImage))
                itemView.findViewById<ImageView>(R.id.threadImage).visibility = View.VISIBLE
            }
            else{
                itemView.findViewById<ImageView>(R.id.threadImage).visibility = View.GONE
            }

            //hide the comments area first
            itemView.findViewById<TextViewWorkWithHref>(R.id.firstRecentReplyTV).visibility = View.GONE
            // All reply views, the "show more" button and their container start hidden, so a
            // recycled holder never shows the previous post's replies.
            itemView.findViewById<TextViewWorkWithHref>(R.id.secondRecentReplyTV).visibility = View.GONE
            itemView.findViewById<TextViewWorkWithHref>(R.id.thirdRecentReplyTV).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.showMoreBtnTV).visibility = View.GONE
            itemView.findViewById<LinearLayout>(R.id.commentsLL).visibility = View.GONE

            if(post.replies!=null) {

                // The replies are known to be non-null here, so this is simply the list size.
                val recentRepliesCount = if(post.replies!=null) post.replies!!.size else 0

                if (recentRepliesCount > 0) {
                    val reply = post.replies?.first()
                    // The container becomes visible only in this branch, so it appears exactly
                    // when there is at least one reply.
                    bindReplyTextView(itemView.findViewById<TextViewWorkWithHref>(R.id.firstRecentReplyTV), reply!!)
                    itemView.findViewById<TextViewWorkWithHref>(R.id.firstRecentReplyTV).setOnClickListener {
                        listener(it, post, reply)
                    }
                    itemView.findViewById<LinearLayout>(R.id.commentsLL).visibility = View.VISIBLE
                }

                if (recentRepliesCount > 1) {
                    // The second and third lines follow the same pattern; each tap reports its own
                    // reply to the listener.
                    val reply = post.replies?.get(1)
                    bindReplyTextView(
                        itemView.findViewById<TextViewWorkWithHref>(R.id.secondRecentReplyTV),
                        reply!!
                    )
                    itemView.findViewById<TextViewWorkWithHref>(R.id.secondRecentReplyTV)
                        .setOnClickListener {
                            listener(it, post, reply)
                        }
                }

                if (recentRepliesCount > 2) {
                    val reply = post.replies?.get(2)
                    bindReplyTextView(
                        itemView.findViewById<TextViewWorkWithHref>(R.id.thirdRecentReplyTV),
                        reply!!
                    )
                    itemView.findViewById<TextViewWorkWithHref>(R.id.thirdRecentReplyTV)
                        .setOnClickListener {
                            listener(it, post, reply)
                        }
                }

                // With more than three replies the button shows the total count, e.g. five replies
                // fill the string with 5, and opens post details.
                if (recentRepliesCount > 3) {
                    // The button text is the show_all_replies string formatted with the full reply
                    // count.
                    itemView.findViewById<TextView>(R.id.showMoreBtnTV).text = itemView.context.getString(R.string.show_all_replies).format(post.replies?.size)
                    itemView.findViewById<TextView>(R.id.showMoreBtnTV).setOnClickListener {
                        gotoPostDetails(post)
                    }
                    itemView.findViewById<TextView>(R.id.showMoreBtnTV).visibility = android.view.View.VISIBLE
                }
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, item: ThreadPost) {
        // The divider is hidden when the holder's position is the adapter's last index, e.g.
        // position 9 of 10 items.
        holder.bindThreadPost(activity, item, listener, holder.adapterPosition == adapter.getItemCount() -1)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the returned view itself.
        val root = inflater.inflate(R.layout.msg_post_card, parent, false)
        return ViewHolder(root)
    }
}
