/*
 * Binds a ThreadPost to a forum post card in a MultiType-driven RecyclerView. BasicPostBinder
 * inflates the card, works out whether the row is the last one, and hands the activity, the three
 * callbacks and a divider flag to ViewHolder.bindThreadPost. That method fills in the author,
 * group badge, body text, image grid, floor label, counters and like state. Body paragraphs are
 * folded into one SpanUtils: text paragraphs go through CommentParser and image paragraphs give
 * their src URLs. The like button sends a like or unlike through App.forumRepository on an io
 * thread, then updates the animation, the count text and the post's praised and praise_num fields
 * on the main thread.
 */
package com.mivarex.forum.detail

import android.app.Activity
import android.animation.Animator
import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.common.ExpandableTextView
import com.mivarex.forum.data.ThreadPost
import com.mivarex.forum.glide.loadContentImage
import com.mivarex.forum.glide.userIconImage
import com.mivarex.forum.utils.ninegridimageview.NineGridImageView
import com.mivarex.forum.utils.ninegridimageview.NineGridImageViewAdapter
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.ToastUtils

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.UUID

import com.mzelzoghbi.zgallery.ZGallery
import com.mzelzoghbi.zgallery.entities.ZColor

import me.drakeet.multitype.ItemViewBinder

/**
 * Item binder for ThreadPost rows. The listener callback gets the tapped view and the post when
 * the reply counter is tapped. onPostClicked gets the post's pid when the card or its message text
 * is tapped. onUrlClicked is passed through to CommentParser for links inside text paragraphs.
 */
class BasicPostBinder(val activity: Activity, private val listener: (View, ThreadPost) -> Unit
        , private val onPostClicked: (Long) -> Unit
        , private val onUrlClicked: (String)->Unit): ItemViewBinder<ThreadPost, BasicPostBinder.ViewHolder>() {
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        Log.d(TAG, "onCreateViewHolder")
        // The view is inflated without attaching it to the parent, because the RecyclerView adds
        // the item view itself.
        val root = inflater.inflate(R.layout.basic_post_card_item, parent, false)
        return ViewHolder(root)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: ThreadPost) {
        Log.d(TAG, "onBindViewHolder")
        val pos = holder.adapterPosition
        // Every row except the final one gets a divider; with 5 items, only the row at position 4
        // counts as last.
        val lastItem = pos == adapter.itemCount - 1
        holder.bindThreadPost(activity, item, listener, onPostClicked, onUrlClicked, !lastItem)
    }

    /**
     * Holds no cached child views; each view is looked up by id on every bind. Because holders are
     * reused, every view property set in one branch of a condition is also set in the other, so
     * values from an earlier post do not carry over.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindThreadPost(
                activity: Activity
                , post: ThreadPost
                , listener: (View, ThreadPost) -> Unit
                , onPostClicked: (Long) -> Unit
                , onUrlClicked: (String) -> Unit
                , showDivider: Boolean) {

            // The bottom-line background acts as the divider; the last row gets the plain content
            // background instead.
            if (showDivider) {
                itemView.findViewById<LinearLayout>(R.id.contentLL).background = activity.applicationContext.getDrawable(R.drawable.bg_bottom_line)
            }else{
                itemView.findViewById<LinearLayout>(R.id.contentLL).background = activity.applicationContext.getDrawable(R.drawable.bg_post_content)
            }

            itemView.findViewById<TextView>(R.id.postItemAuthor).text = post.author
            // Tapping the author name opens that author's user page, keyed by authorid.
            itemView.findViewById<TextView>(R.id.postItemAuthor).setOnClickListener{
               App.navigator.gotoUserDetail(activity.applicationContext,post.authorid)
            }

            // The group badge is hidden when there is no group name. Admin groups get white text
            // on the privilege background; other groups get primary-colour text on the normal
            // background.
            if (TextUtils.isEmpty(post.groupname)){
                itemView.findViewById<TextView>(R.id.groupLabelTV).visibility=View.GONE
            }else{
                itemView.findViewById<TextView>(R.id.groupLabelTV).text = post.groupname
                itemView.findViewById<TextView>(R.id.groupLabelTV).setTextColor(if (post.isadmingroup) itemView.context.getColor(android.R.color.white) else itemView.context.getColor(R.color.colorPrimary))
                itemView.findViewById<TextView>(R.id.groupLabelTV).background =
                        if (post.isadmingroup) itemView.context.getDrawable(R.drawable.bg_group_privilege) else itemView.context.getDrawable(R.drawable.bg_group_normal)
                itemView.findViewById<TextView>(R.id.groupLabelTV).visibility=View.VISIBLE
            }


            // Collects the src URLs of image paragraphs, in order; blank or missing src values are
            // skipped.
            var imageArr = ArrayList<String>()
            val spanUtils = SpanUtils()
            post.content?.let { paragraphs ->
                for ((i, paragraph) in paragraphs.withIndex()) {
                    when (paragraph.type) {
                        "text" -> {
                            // Each value entry of a text paragraph is appended to the shared
                            // spanUtils by CommentParser, so all text paragraphs end up in one
                            // styled string.
                            paragraph.value?.let{
                                it.forEach { content->
                                    CommentParser.parse(spanUtils
                                            , content
                                            , null
                                            ,onUrlClicked
                                    )
                                }
                                // A line break follows a text paragraph unless it is the last
                                // paragraph overall. The index counts paragraphs of every type, so
                                // with text, text, img both text paragraphs get a break.
                                if (i < paragraphs.size -1) {
                                    spanUtils.appendLine()
                                }
                            }
                        }
                        "img" -> {
                            paragraph.value?.let{
                                it.forEach { content->
                                    content.attrs?.src?.let {  it1->
                                        if (!it1.isNullOrBlank()) {
                                            imageArr.add(it1)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The built spans are shown in the expandable message view. Its inner tv gets its own
            // click handler so that taps on the message text also open the post.
            with(itemView.findViewById<ExpandableTextView>(R.id.postItemMessage)) {
                text = spanUtils.create()
                tv.setOnClickListener {
                    onPostClicked.invoke(post.pid)
                }
            }

            // The grid's visibility depends on post.imagelist, while the images handed to it come
            // from imageArr, built above from the body paragraphs.
            if (post.imagelist.isNotEmpty()) {
                Log.d(TAG, "has images")
                itemView.findViewById<NineGridImageView>(R.id.imagesNGIV).visibility = View.VISIBLE
                itemView.findViewById<NineGridImageView>(R.id.imagesNGIV).setAdapter(
                        object : NineGridImageViewAdapter() {
                            override fun onDisplayImage(context: Context?, imageView: ImageView?, url: String?) {
                                // Grid cells load their URLs through the app's loadContentImage
                                // extension.
                                imageView?.loadContentImage(url)
                            }

                            // A tapped cell opens a full-screen gallery over post.imagelist,
                            // starting at the tapped index.
                            override fun onItemImageClick(context: Context?, imageView: ImageView?, index: Int, list: MutableList<String>?) {
                                ZGallery.with(activity, post.imagelist as ArrayList<String>)
                                        .setToolbarTitleColor(ZColor.WHITE)
                                        .setGalleryBackgroundColor(ZColor.BLACK) // activity background color
                                        .setToolbarColorResId(R.color.z_gallery_toolbar) // toolbar color
                                        .setTitle("") // toolbar title
                                        .setSelectedImgPosition(index) // position of selected image
                                        .show()
                            }
                        })
                itemView.findViewById<NineGridImageView>(R.id.imagesNGIV).setImagesData(imageArr)
            } else {
                itemView.findViewById<NineGridImageView>(R.id.imagesNGIV).visibility = View.GONE
            }

            itemView.findViewById<CircleImageView>(R.id.postItemAvatar).userIconImage(post.avatar+ UUID.randomUUID().toString())

            // A post whose hide value parses to 1 dims its state area to 20% opacity, unless the
            // current user wrote it. Otherwise the avatar and state area are set back to full
            // opacity, which undoes any dimming left over from reuse.
            if(post.hide != null && Integer.parseInt(post.hide) ==1  &&  post.authorid.toInt() != Util.getCurrentUserId(itemView.context)){
                itemView.findViewById<ImageView>(R.id.ivISHide).visibility= View.GONE
                itemView.findViewById<RelativeLayout>(R.id.llPostState).alpha = 0.2F
            }else{
                itemView.findViewById<ImageView>(R.id.ivISHide).visibility= View.GONE
                itemView.findViewById<CircleImageView>(R.id.postItemAvatar).alpha = 1F
                itemView.findViewById<RelativeLayout>(R.id.llPostState).alpha = 1F
            }

            // Tapping the avatar also opens the author's user page, the same target as tapping the
            // name.
            itemView.findViewById<CircleImageView>(R.id.postItemAvatar).setOnClickListener{
                App.navigator.gotoUserDetail(itemView.context,post.authorid)
            }

            itemView.findViewById<TextView>(R.id.postTimeTV).text = Util.getTimeString(post.dateline)

            // Floors 2, 3 and 4 get fixed text labels; any other position is shown as the number
            // followed by "#", so position 7 reads "7#".
            var floorLabel = when (post.position) {
                2 -> "沙发"
                3 -> "板凳"
                4 -> "地板"
                else -> "${post.position}#"
            }
            itemView.findViewById<TextView>(R.id.floorLabelTV).text = floorLabel

            // Sticky posts (isstick == 1) show a pin icon at the start of the floor label; all
            // other posts have the icon cleared.
            if (post.isstick==1) {
                itemView.findViewById<TextView>(R.id.floorLabelTV).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_pinned, 0, 0, 0)
            } else {
                itemView.findViewById<TextView>(R.id.floorLabelTV).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
            }

            itemView.findViewById<TextView>(R.id.fromLabelTV).text = post.postfrom

            // A single space stands in for an empty or null reply list, so the counter never shows
            // "0".
            if(post.replies!=null && post.replies!!.isNotEmpty()){
                itemView.findViewById<TextView>(R.id.replyBtnTV).text=post.replies!!.size.toString()
            }else{
                itemView.findViewById<TextView>(R.id.replyBtnTV).text=" "
            }

            // A zero like count shows a single space. The like handlers below fail to parse that
            // as a number and treat it as 0.
            if(post.praise_num>0){
                itemView.findViewById<TextView>(R.id.likeBtnTV).text=post.praise_num.toString()
            }else{
                itemView.findViewById<TextView>(R.id.likeBtnTV).text=" "
            }

            itemView.findViewById<TextView>(R.id.replyBtnTV).setOnClickListener {
                listener(it, post)
            }

            itemView.setOnClickListener {
                onPostClicked.invoke(post.pid)
            }

            // The animation's end frame (progress 1) marks a liked post and frame 0 an unliked
            // one; praised is the string "1" when liked.
            itemView.findViewById<LottieAnimationView>(R.id.likeAnimView).progress = if ("1" == post.praised) 1F else 0F
            var color = if ("1" == post.praised) R.color.colorPrimary else  R.color.body_text
            itemView.findViewById<TextView>(R.id.likeBtnTV).setTextColor(itemView.context.getColor(color))
            // Re-enabled on every bind, because a reused holder may have been left disabled by an
            // earlier request.
            itemView.findViewById<LottieAnimationView>(R.id.likeAnimView).isEnabled = true
            itemView.findViewById<LottieAnimationView>(R.id.likeAnimView).setOnClickListener {
                // When the login check returns false, the tap does nothing more.
                if (!Util.gotoLoginOrContinue(activity, Util.COMMENT_THUMB_UP)) {
                    return@setOnClickListener
                }
                // The action toggles on the post's current praised value: an already liked post is
                // unliked, otherwise it is liked.
                if ("1" == post.praised) {
                    App.forumRepository.unlikePost(post.tid, post.pid)
                            .subscribeOn(Schedulers.io())
                            .doOnSubscribe {
                                itemView.findViewById<LottieAnimationView>(R.id.likeAnimView).isEnabled = false
                            }
                            .subscribeOn(AndroidSchedulers.mainThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally {
                                itemView.findViewById<LottieAnimationView>(R.id.likeAnimView).isEnabled = true
                            }
                            .subscribe({
                                itemView.findViewById<LottieAnimationView>(R.id.likeAnimView).progress=0F
                                // The new count is derived from the text on screen: "5" becomes 4,
                                // while "1" or a blank placeholder ends at 0 or below and is shown
                                // as empty text.
                                var num: Int = 0
                                try {
                                    num = itemView.findViewById<TextView>(R.id.likeBtnTV).text.toString().toInt()

                                    num -= 1
                                } catch (e: NumberFormatException) {
                                    Log.w(TAG, "cannot parse ${itemView.findViewById<TextView>(R.id.likeBtnTV).text}")
                                }
                                if (num > 0) {
                                    itemView.findViewById<TextView>(R.id.likeBtnTV).text = "${num}"
                                } else {
                                    itemView.findViewById<TextView>(R.id.likeBtnTV).text = ""
                                }
                                // The post object is updated so a later rebind shows the unliked
                                // state and the same count; empty text maps to praise_num 0.
                                post.praised = "0"
                                if(itemView.findViewById<TextView>(R.id.likeBtnTV).text.toString()!="")
                                post.praise_num = itemView.findViewById<TextView>(R.id.likeBtnTV).text.toString().toInt()
                                else
                                post.praise_num = 0
                                itemView.findViewById<TextView>(R.id.likeBtnTV).setTextColor(itemView.context.getColor(R.color.body_text))
                            }, { e ->
                                Log.e(TAG, e.message)
                                ToastUtils.showShort(R.string.hint_network_err)
                            })
                } else {
                    // On the like path the button is re-enabled only on error here; after success
                    // it stays disabled until the animation ends.
                    App.forumRepository.likePost(post.tid, post.pid)
                            .subscribeOn(Schedulers.io())
                            .doOnSubscribe {
                                itemView.findViewById<LottieAnimationView>(R.id.likeAnimView).isEnabled = false
                            }
                            .subscribeOn(AndroidSchedulers.mainThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnError {
                                itemView.findViewById<LottieAnimationView>(R.id.likeAnimView).isEnabled = true
                            }
                            .subscribe({
                                // A count that cannot be parsed, such as the " " placeholder,
                                // stays 0, so the first like shows "1".
                                var num = 0
                                try {
                                    num = itemView.findViewById<TextView>(R.id.likeBtnTV).text.toString().toInt()
                                } catch (e: Exception) {}

                                // The listener removes itself on end or cancel, so listeners do
                                // not pile up on the view across repeated likes.
                                itemView.findViewById<LottieAnimationView>(R.id.likeAnimView)
                                        .addAnimatorListener(object : Animator.AnimatorListener {
                                    override fun onAnimationRepeat(animation: Animator?) {}
                                    // The count, colour, enabled state and post fields change only
                                    // when the animation finishes, so the number increases after
                                    // the animation has played.
                                    override fun onAnimationEnd(animation: Animator?) {
                                        itemView.findViewById<LottieAnimationView>(R.id.likeAnimView).removeAnimatorListener(this)
                                        itemView.findViewById<TextView>(R.id.likeBtnTV).text = "${num + 1}"
                                        itemView.findViewById<TextView>(R.id.likeBtnTV).setTextColor(itemView.context.getColor(R.color.colorPrimary))
                                        itemView.findViewById<LottieAnimationView>(R.id.likeAnimView).isEnabled = true
                                        post.praised = "1"
                                        if(itemView.findViewById<TextView>(R.id.likeBtnTV).text.toString()!="")
                                        post.praise_num = itemView.findViewById<TextView>(R.id.likeBtnTV).text.toString().toInt()
                                    }
                                    override fun onAnimationCancel(animation: Animator?) {
                                        itemView.findViewById<LottieAnimationView>(R.id.likeAnimView).removeAnimatorListener(this)
                                    }
                                    override fun onAnimationStart(animation: Animator?) {}
                                })
                                // The like request has succeeded, so the animation plays from its
                                // current frame toward the liked end state.
                                itemView.findViewById<LottieAnimationView>(R.id.likeAnimView).playAnimation()
                            }, { e ->
                                Log.e(TAG, e.message)
                                ToastUtils.showShort(R.string.hint_network_err)
                            })

                }
            }
        }
    }


    /**
     * Holds the log tag used by the binder and its holders.
     */
    companion object {
        val TAG = "BasicPostBinder"

    }
}
