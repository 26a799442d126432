/*
 * Shows one forum post as a card in a MultiType RecyclerView list, along with up to three of its
 * newest replies. onCreateViewHolder inflates the card layout. onBindViewHolder fills in the
 * author and group label, then builds the message text by passing text paragraphs through
 * CommentParser into a SpanUtils builder. It also sets up the image grid, which opens ZGallery,
 * plus the time, floor label, counters and the reply lines drawn by bindReplyTextView. Taps go out
 * through the three constructor callbacks. The like button calls App.forumRepository and then
 * writes the new state back into the item's praised and praise_num fields, so a later bind shows
 * it.
 */
package com.mivarex.forum.detail

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.common.ExpandableTextView
import com.mivarex.forum.common.TextViewWorkWithHref
import com.mivarex.forum.data.ThreadPost
import com.mivarex.forum.glide.loadContentImage
import com.mivarex.forum.glide.userIconImage
import com.mivarex.forum.utils.ninegridimageview.NineGridImageViewAdapter
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.ToastUtils
import com.mzelzoghbi.zgallery.ZGallery
import com.mzelzoghbi.zgallery.entities.ZColor

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.replied_post_card_item.view.*

import me.drakeet.multitype.ItemViewBinder

import java.util.UUID

/**
 * activity gives colours, the gallery host and the login check. listener receives the post and the
 * reply being answered, or null when the reply button targets the post itself. onPostClicked
 * receives a post pid, and onUrlClicked is passed to CommentParser for links inside text.
 */
class RepliedPostBinder(
    val activity: Activity,
    val listener: (orgPost: ThreadPost, replyToPost: ThreadPost?) -> Unit,
    val onPostClicked: (postId: Long) -> Unit,
    val onUrlClicked: (href: String) -> Unit
) : ItemViewBinder<ThreadPost, RepliedPostBinder.ViewHolder>() {
    companion object {
        /**
         * Log tag for the debug, warning and error messages written while binding and liking.
         */
        const val TAG = "RepliedPostBinder"
    }

    /**
     * Holds no view references of its own; the binder reaches child views through the kotlinx
     * synthetic properties on itemView.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        /**
         * attachToRoot is false because the RecyclerView attaches the inflated card itself.
         */
        val view = inflater.inflate(
            R.layout.replied_post_card_item,
            parent,
            false
        )
        return ViewHolder(view)
    }

    /**
     * Writes one reply into tv: the clickable author name, an optional "reply to" part naming the
     * replied user, a full-width colon and a space, then the reply's text paragraphs.
     * commentAuthorId is the author id of the parent post. onTextClickListener is handed to
     * CommentParser for taps on the text. The view is made visible at the end, which undoes the
     * GONE that an earlier bind of a recycled holder may have set.
     */
    private fun bindReplyTextView(
        itemView: View,
        tv: TextView,
        reply: ThreadPost,
        commentAuthorId: Long,
        onTextClickListener: () -> Unit
    ) {
        // The "reply to" part appears only when the reply targets someone other than the post
        // author. For example, with post author uid 10, a reply with replied_uid 25 shows "A
        // reply-to B： text", while replied_uid 10 shows just "A： text".
        if (reply.replied_uid != commentAuthorId) {
            val replyToText = itemView.context.getString(R.string.post_detail_reply_to)
            val spanUtils = SpanUtils()
                .append(reply.author).setClickSpan(object : ClickableSpan() {
                    override fun onClick(widget: View?) {
                        // Tapping the author name opens that user's detail page, using the
                        // TextView's own context.
                        App.navigator.gotoUserDetail(tv.context, reply.authorid)
                    }

                    // Replaces the default link look with the primary colour and no underline, so
                    // names read as coloured text rather than hyperlinks.
                    override fun updateDrawState(ds: TextPaint?) {
                        ds?.apply {
                            this.color = activity.getColor(R.color.colorPrimary)
                            isUnderlineText = false
                        }
                    }
                }).append(replyToText)
                .append(reply.replied_user).setClickSpan(object : ClickableSpan() {
                    override fun onClick(widget: View?) {
                        App.navigator.gotoUserDetail(tv.context, reply.replied_uid)
                    }

                    override fun updateDrawState(ds: TextPaint?) {
                        ds?.apply {
                            this.color = activity.getColor(R.color.colorPrimary)
                            isUnderlineText = false
                        }
                    }
                }).append("：").append(" ")
            // Only "text" paragraphs go into the reply line, and other paragraph types are
            // skipped. Each value item is appended by CommentParser in order.
            reply.content?.let { paragraphs ->
                paragraphs.forEachIndexed { index, content ->
                    if (content.type == "text") {
                        content.value?.let { value ->
                            value.forEach {
                                CommentParser.parse(spanUtils, it, onTextClickListener, onUrlClicked)
                            }
                            // The index is checked against the full paragraph list, so with three
                            // text paragraphs a line break follows indices 0 and 1 but not 2.
                            if (index < paragraphs.size - 1) {
                                spanUtils.appendLine()
                            }
                        }
                    }
                }
            }
            tv.text = spanUtils.create()
        } else {
            // Same layout as the branch above, but without the "reply to" part, because the reply
            // is addressed to the post author.
            val spanUtils = SpanUtils()
                .append(reply.author).setClickSpan(object : ClickableSpan() {
                    override fun onClick(widget: View?) {
                        App.navigator.gotoUserDetail(tv.context, reply.authorid)
                    }

                    override fun updateDrawState(ds: TextPaint?) {
                        ds?.apply {
                            this.color = activity.getColor(R.color.colorPrimary)
                            isUnderlineText = false
                        }
                    }
                })
                .append("：").append(" ")
            reply.content?.let { paragraphs ->
                paragraphs.forEachIndexed { index, content ->
                    if (content.type == "text") {
                        content.value?.let { value ->
                            value.forEach {
                                CommentParser.parse(spanUtils, it, onTextClickListener, onUrlClicked)
                            }
                            if (index < paragraphs.size - 1) {
                                spanUtils.appendLine()
                            }
                        }
                    }
                }
            }
            tv.text = spanUtils.create()
        }
        // Set on both paths so a view hidden by an earlier bind comes back.
        tv.visibility = View.VISIBLE
    }

    override fun onBindViewHolder(holder: ViewHolder, item: ThreadPost) {
        // Comparing against itemCount - 1 marks only the final card. With 5 items, position 4 gets
        // bg_post_content and positions 0 to 3 get the bottom-line divider background.
        val adapterPosition: Int = holder.adapterPosition

        val isLast = adapterPosition == this.adapter.itemCount - 1
        holder.itemView.apply {
            if (!isLast) {
                contentLL.background = activity.applicationContext.getDrawable(R.drawable.bg_bottom_line)
            } else {
                contentLL.background = activity.applicationContext.getDrawable(R.drawable.bg_post_content)
            }
            postItemAuthor.text = item.author


            // A post with hide equal to 1 that the current user did not write is faded to 0.2
            // alpha. The else branch restores full alpha, because a recycled view could still
            // carry the faded value.
            if (item.hide?.toInt() == 1 && item.authorid.toInt() != Util.getCurrentUserId(context)) {
                ivISHide.visibility = View.GONE
                llPostState.alpha = 0.2f
            } else {
                ivISHide.visibility = View.GONE
                llPostState.alpha = 1F

            }

            // Opens the author's profile through the application context rather than the activity.
            postItemAuthor.setOnClickListener {
                App.navigator.gotoUserDetail(activity.applicationContext, item.authorid)
            }
            //bs group info
            if (TextUtils.isEmpty(item.groupname)) {
                // An empty group name hides the label. Admin groups get white text on the
                // privilege background, and other groups get primary-coloured text on the normal
                // background.
                groupLabelTV.visibility = View.GONE
            } else {
                groupLabelTV.text = item.groupname
                groupLabelTV.setTextColor(
                    if (item.isadmingroup) {
                        context.getColor(android.R.color.white)
                    } else {
                        context.getColor(R.color.colorPrimary)
                    }
                )
                groupLabelTV.background = context.getDrawable(if (item.isadmingroup) {
                    R.drawable.bg_group_privilege
                } else {
                    R.drawable.bg_group_normal
                })
                groupLabelTV.visibility = View.VISIBLE
            }
            //parse post message
            val imageUrls = ArrayList<String>()
            // Text paragraphs are parsed into spanUtils without a text click listener. Image
            // paragraphs add each non-blank attrs.src to imageUrls and leave the text untouched.
            val spanUtils = SpanUtils()
            item.content?.let { paragraphs ->
                paragraphs.forEachIndexed { index, paragraph ->
                    when (paragraph.type) {
                        "text" -> {
                            paragraph.value?.let { value ->
                                value.forEach {
                                    CommentParser.parse(spanUtils, it, null, onUrlClicked)
                                }
                                // Same rule as in the reply lines: a break goes between
                                // paragraphs, counted by position in the whole list, so an image
                                // paragraph also counts toward the index.
                                if (index < paragraphs.size - 1) {
                                    spanUtils.appendLine()
                                }
                            }
                        }
                        "img" -> {
                            paragraph.value?.forEach { content ->
                                content.attrs?.src?.let { url ->
                                    if (url.isNotBlank()) {
                                        imageUrls.add(url)
                                    }
                                }
                            }
                        }
                    }
                }
            }


            // The message view is an ExpandableTextView. Its inner TextView gets the built spans,
            // and tapping that inner text reports the post id like a tap on the card does.
            val postMsgTV = this.findViewById<View>(R.id.postItemMessage) as ExpandableTextView
            postMsgTV.postItemMessage.text = spanUtils.create()
            postMsgTV.postItemMessage.tv.setOnClickListener {
                onPostClicked(item.pid)
            }

            // Whether the grid shows depends on item.imagelist, while the cells are filled from
            // the src URLs collected above.
            if (item.imagelist.isEmpty()) {
                imagesNGIV.visibility = View.GONE
            } else {
                Log.d(TAG, "has images")
                imagesNGIV.visibility = View.VISIBLE
                imagesNGIV.setAdapter(object : NineGridImageViewAdapter() {
                    // Each cell loads its URL through the loadContentImage extension.
                    override fun onDisplayImage(context: Context?, imageView: ImageView?, t: String?) {
                        (imageView as ImageView).loadContentImage(t)
                    }

                    override fun onItemImageClick(
                        context: Context?,
                        imageView: ImageView?,
                        index: Int,
                        list: MutableList<String>?
                    ) {
                        // The gallery opens on item.imagelist, cast to ArrayList, starting at the
                        // tapped cell's index.
                        ZGallery.with(activity, item.imagelist as ArrayList<String>)
                            .setToolbarTitleColor(ZColor.WHITE)
                            .setGalleryBackgroundColor(ZColor.BLACK)
                            .setToolbarColorResId(R.color.z_gallery_toolbar)
                            .setTitle("")
                            .setSelectedImgPosition(index) // set position of image clicked to it, in the list of urls.
                            .show()
                    }

                })
                imagesNGIV.setImagesData(imageUrls)
            }

            // A new random UUID is appended to the avatar string on every bind, so the string
            // passed to userIconImage differs each time.
            postItemAvatar.userIconImage("${item.avatar}${UUID.randomUUID()}")

            postItemAvatar.setOnClickListener {
                App.navigator.gotoUserDetail(context, item.authorid)
            }

            postTimeTV.text = Util.getTimeString(item.dateline)

            // Positions 2, 3 and 4 get fixed text labels. Any other position shows its number with
            // "#", so position 7 shows "7#".
            val floorLabel = when(item.position) {
                4 -> { "地板" }
                3 -> { "板凳" }
                2 -> { "沙发" }
                else -> item.position.toString()+"#"
            }

            floorLabelTV.text = floorLabel
            // The pinned icon is cleared explicitly when isstick is not 1, so a recycled view does
            // not keep it.
            if (item.isstick == 1) {
                floorLabelTV.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_pinned,0,0,0)
            } else {
                floorLabelTV.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,0,0)
            }
            fromLabelTV.text = item.postfrom

            // A null or empty reply list shows a single space. Otherwise the count is shown, so
            // four replies show "4".
            if (item.replies == null || item.replies!!.isEmpty()) {
                replyBtnTV.text = " "
            } else {
                replyBtnTV.text = item.replies!!.size.toString()

            }
            // A zero count shows blank text. The like handlers below read this text back as the
            // current count, and treat blank as zero.
            if (item.praise_num > 0) {
                likeBtnTV.text = item.praise_num.toString()
            } else {
                likeBtnTV.text = ""
            }
            replyBtnTV.setOnClickListener {
                listener(item, null)
            }

            setOnClickListener {
                onPostClicked(item.pid)
            }
            // praised is compared as the string "1". A liked post starts its animation at the last
            // frame and uses the primary text colour, and any other value resets both.
            likeAnimView.progress = if (("1" == item.praised)) {
                1F
            } else {
                0F
            }
            likeBtnTV.setTextColor(context.getColor( if (("1" == item.praised)) R.color.colorPrimary else R.color.body_text))
            // Re-enabled on every bind, so a holder disabled during an earlier request can be
            // tapped again.
            likeAnimView.isEnabled = true

            likeAnimView.setOnClickListener {
                Log.d(TAG, "liked=$item.praised")
                // gotoLoginOrContinue returning false stops the tap, and no request is sent.
                if (!Util.gotoLoginOrContinue(activity,Util.COMMENT_THUMB_UP)) {
                    return@setOnClickListener
                }
                if ("1" == item.praised) {
                    //unlike
                    App.forumRepository.unlikePost(item.tid, item.pid)
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe {
                            // Disabled while the unlike request runs so extra taps do not start a
                            // second one. doFinally turns it back on after success or error.
                            likeAnimView.isEnabled = false
                        }
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally {
                            likeAnimView.isEnabled = true
                        }
                        .subscribe({
                            // The new count comes from the displayed text, not from praise_num.
                            // For example, "5" becomes 4 and is shown as "4", while "1" becomes 0
                            // and is shown blank. Blank text fails to parse, is logged, and gives
                            // 0.
                            likeAnimView.progress = 0F
                            val oldLikeCount = try{
                                (likeBtnTV.text.toString().toInt()) - 1
                            } catch (e : java.lang.NumberFormatException) {
                                Log.w(TAG, "cannot parse ${likeBtnTV.text}")
                                0
                            }
                            if (oldLikeCount > 0) {
                                likeBtnTV.text = oldLikeCount.toString()
                            } else {
                                likeBtnTV.text = ""
                            }
                            // Updating the item keeps the bound data in step with the view, so
                            // rebinding after scrolling shows the unliked state.
                            item.praised = "0"
                            // praise_num follows the shown count, and is set to 0 when the count
                            // drops to blank.
                            if(likeBtnTV.text.toString()!=""){
                                item.praise_num = likeBtnTV.text.toString().toInt()
                            } else {
                                item.praise_num = 0
                            }
                            likeBtnTV.setTextColor(context.getColor(R.color.body_text))
                        }, {
                            Log.e(TAG, it.message)
                            ToastUtils.showShort(R.string.hint_network_err)
                        })
                } else {
                    //like
                    App.forumRepository.likePost(item.tid, item.pid)
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe {
                            // Disabled while the like request runs. Here the button is re-enabled
                            // on error, or at the end of the animation on success.
                            likeAnimView.isEnabled = false
                        }
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError {
                                likeAnimView.isEnabled = true
                        }
                        .subscribe({
                            // A failed parse leaves the count at 0, so blank text becomes "1"
                            // after liking, and "5" becomes "6".
                            var oldLikeCount : Int = 0
                            try{
                                oldLikeCount = (likeBtnTV.text.toString().toInt())
                            } catch (e : Exception) {
                            }
                            // The count, colour, enabled state and item fields change only when
                            // the like animation finishes. The listener removes itself there so
                            // that later likes do not stack extra listeners on the same view.
                            likeAnimView.addAnimatorListener(object : Animator.AnimatorListener{
                                override fun onAnimationRepeat(animation: Animator?) {
                                }

                                override fun onAnimationEnd(animation: Animator?) {
                                    likeAnimView.removeAnimatorListener(this)
                                    likeBtnTV.text = (oldLikeCount + 1).toString()
                                    likeBtnTV.setTextColor(context.getColor(R.color.colorPrimary))
                                    likeAnimView.isEnabled = true
                                    item.praised = "1"
                                    if(likeBtnTV.text.toString()!=""){
                                        item.praise_num = likeBtnTV.text.toString().toInt()
                                    }
                                }

                                override fun onAnimationCancel(animation: Animator?) {
                                }

                                override fun onAnimationStart(animation: Animator?) {
                                }

                            })
                            // Starts the animation that the listener above waits on.
                            likeAnimView.playAnimation()

                        }, {
                            Log.e(TAG, it.message)
                            ToastUtils.showShort(R.string.hint_network_err)
                        })
                }

            }
            //Put latest three replies to bottom
            firstRecentReplyTV.movementMethod = TextViewWorkWithHref.CompatibleLinkMovementMethod.get()
            // The link movement method on all three reply views is what lets their clickable name
            // and URL spans receive taps.
            secondRecentReplyTV.movementMethod = TextViewWorkWithHref.CompatibleLinkMovementMethod.get()
            thirdRecentReplyTV.movementMethod = TextViewWorkWithHref.CompatibleLinkMovementMethod.get()

            // The reply count picks the branch. With 1 or 2 replies, the unused lines and the
            // show-more button are hidden, and null or 0 hides all of them. Each branch sets
            // visibility explicitly because holders are reused between posts.
            when (item.replies?.size) {
                1 -> {
                    val firstRecent = item.replies?.first()
                    bindReplyTextView(this, firstRecentReplyTV, firstRecent!!, item.authorid) {
                        listener(item, firstRecent)
                    }
                    secondRecentReplyTV.visibility = View.GONE
                    thirdRecentReplyTV.visibility = View.GONE
                    showMoreBtnTV.visibility = View.GONE
                }
                2 -> {
                    val firstRecent = item.replies?.first()
                    bindReplyTextView(this, firstRecentReplyTV, firstRecent!!, item.authorid) {
                        listener(item, firstRecent)
                    }
                    val secondRecent = item.replies?.get(1)
                    bindReplyTextView(this, secondRecentReplyTV, secondRecent!!, item.authorid) {
                        listener(item, secondRecent)
                    }
                    thirdRecentReplyTV.visibility = View.GONE
                    showMoreBtnTV.visibility = View.GONE
                }
                in 3..Int.MAX_VALUE -> {
                    if (item.replies != null) {
                        val firstRecent = item.replies?.first()
                        bindReplyTextView(this, firstRecentReplyTV, firstRecent!!, item.authorid) {
                            listener(item, firstRecent)
                        }
                        val secondRecent = item.replies?.get(1)
                        bindReplyTextView(this, secondRecentReplyTV, secondRecent!!, item.authorid) {
                            listener(item, secondRecent)
                        }
                        val thirdRecent = item.replies?.get(2)
                        bindReplyTextView(this, thirdRecentReplyTV, thirdRecent!!, item.authorid) {
                            listener(item, thirdRecent)
                        }
                        if (item.replies?.size == 3) {
                            showMoreBtnTV.visibility = View.GONE
                        } else {
                            showMoreBtnTV.visibility = View.VISIBLE
                        }
                    }
                }
                else -> {
                    firstRecentReplyTV.visibility = View.GONE
                    secondRecentReplyTV.visibility = View.GONE
                    thirdRecentReplyTV.visibility = View.GONE
                    showMoreBtnTV.visibility = View.GONE
                }
            }
            // The label is formatted from the reply count even when the button is hidden. Tapping
            // it opens the post through onPostClicked, just like a tap on the card.
            showMoreBtnTV.text = String.format(context.getString(R.string.show_all_replies), item.replies?.size)
            showMoreBtnTV.setOnClickListener {
                onPostClicked(item.pid)
            }
        }
    }
}
