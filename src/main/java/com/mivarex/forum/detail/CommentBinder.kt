/*
 * Binds one forum comment row (a ThreadPost) into a RecyclerView list through the MultiType
 * ItemViewBinder, and handles liking and unliking that comment. onBindViewHolder fills the header,
 * builds one styled text block from the post's text entries, puts image URLs into a nine-grid, and
 * wires the avatar, author, like and reply taps. A like tap goes through toggleLike, which checks
 * login and then calls likeThisComment or unlikeThisComment. Those send an Rx request off the main
 * thread and hand the response to onLikeResp on the main thread. The like state is kept both in
 * the shared likeComment field and in each row's like view tag.
 */
package com.mivarex.forum.detail

import android.animation.Animator
import android.app.Activity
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
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.common.TextViewWorkWithHref
import com.mivarex.forum.data.HttpResult
import com.mivarex.forum.data.PostContent
import com.mivarex.forum.data.ThreadPost
import com.mivarex.forum.glide.loadContentImage
import com.mivarex.forum.glide.userIconImage
import com.mivarex.forum.utils.ninegridimageview.NineGridImageView
import com.mivarex.forum.utils.ninegridimageview.NineGridImageViewAdapter
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.ToastUtils
import com.mzelzoghbi.zgallery.ZGallery
import com.mzelzoghbi.zgallery.entities.ZColor
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import me.drakeet.multitype.ItemViewBinder
import java.util.ArrayList
import java.util.UUID

/**
 * The activity is used to open the image gallery and as the source of the application context for
 * user navigation. The two callbacks pass reply taps (thread id, post id, author name) and link
 * taps out to the screen that owns the list.
 */
class CommentBinder(
    val activity: Activity,
    val onReplyClickListener: (tid: Long, pid: Long, authpr: String) -> Unit,
    private val onUrlClickListener: (String) -> Unit
) :
    ItemViewBinder<ThreadPost, CommentBinder.ViewHolder>() {
    val TAG = "CommentBinder"
    /**
     * One value for the whole binder. Each bind overwrites it with that row's praised state, and a
     * successful like or unlike response sets it too; both also keep it in the row's like view tag.
     * A tap reloads it from the tapped row's tag, and toggleLike reads it to choose like or unlike.
     */
    var likeComment = false

    class ViewHolder(itemview: View) : RecyclerView.ViewHolder(itemview)


    /**
     * Holders are recycled, so every view this method touches is set again on each bind, in both
     * branches of each condition. The result is that nothing from the row's previous item remains.
     */
    override fun onBindViewHolder(
        holder: CommentBinder.ViewHolder,
        item: ThreadPost
    ) {
        /**
         * Despite its name, this is the row's root view, and every findViewById below searches
         * inside it.
         */
        val context = holder.itemView
        val inflater = context.context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        context.findViewById<TextView>(R.id.postDetailAuthor).text = item.author
        context.findViewById<TextView>(R.id.postDetailAuthor).setOnClickListener {
            App.navigator.gotoUserDetail(activity.applicationContext, item.authorid)
        }
        /**
         * The group label is shown only when groupname is not empty. Admin groups get white text
         * on the privilege background, and other groups get primary-colour text on the normal
         * background.
         */
        if (TextUtils.isEmpty(item.groupname)) {
            context.findViewById<TextView>(R.id.groupLabelTV).visibility = View.GONE
        } else {
            val tv = context.findViewById<TextView>(R.id.groupLabelTV)
            tv.text = item.groupname

            val textColor = if (item.isadmingroup) {
                context.context.getColor(android.R.color.white)
            } else {
                context.context.getColor(R.color.colorPrimary)
            }
            tv.setTextColor(textColor)
            val bgColor =
                if (item.isadmingroup) R.drawable.bg_group_privilege else R.drawable.bg_group_normal
            tv.background = context.context.getDrawable(bgColor)
            tv.visibility = View.VISIBLE
        }

        /**
         * Cleared first because a recycled row still holds the text view added on its last bind.
         * Without this, text blocks would stack up under each other.
         */
        context.findViewById<LinearLayout>(R.id.commentBodyLL).removeAllViews()
        val imageTrunk = ArrayList<String>()
        // Text区域
        val builder = SpanUtils()

        /**
         * Every "text" entry is parsed into one shared SpanUtils builder, and "img" entries only
         * collect URLs. A line break is added after a text entry unless it is the last entry of
         * the whole content list, image entries included. So for [text, img] the text gets a
         * trailing break, but for [img, text] it does not.
         */
        item.content?.forEachIndexed { index, postContent ->
            when (postContent.type) {
                "text" -> {
                    postContent.value?.let { values ->
                        values.forEach { subPostContent ->
                            CommentParser.parse(builder, subPostContent, null, onUrlClickListener)
                        }
                        if (index < item.content.size - 1) {
                            builder.appendLine()
                        }
                    }
                }
                "img" -> {
                    // Only attrs.src values that are not blank are kept, in content order, for the
                    // nine-grid.
                    postContent.value?.forEach { subPostContent: PostContent ->
                        subPostContent.attrs?.let { subAttr ->
                            subAttr.src?.let { url ->
                                if (url.isNotBlank())
                                    imageTrunk.add(url)
                            }
                        }
                    }
                }
            }
        }

        /**
         * A row with no image URLs hides the grid completely instead of showing it empty.
         */
        if (imageTrunk.isEmpty()) {
            context.findViewById<NineGridImageView>(R.id.imagesNGIV).visibility = View.GONE
        } else {
            context.findViewById<NineGridImageView>(R.id.imagesNGIV).visibility = View.VISIBLE
            context.findViewById<NineGridImageView>(R.id.imagesNGIV)
                .setAdapter(object : NineGridImageViewAdapter() {
                    override fun onDisplayImage(context: Context?, imageView: ImageView?, url: String?) {
                        if (imageView != null) {
                            imageView?.loadContentImage(url)
                        }
                    }
                    override fun onItemImageClick(context: Context?,
                                                  imageView: ImageView?,
                                                  index: Int,
                                                  list: MutableList<String>?) {
                        // The gallery opens on item.imagelist rather than the collected
                        // imageTrunk, starting at the tapped cell's index, so the two lists need
                        // to line up for the right image to be selected.
                        ZGallery.with(activity, item.imagelist as ArrayList<String>)
                            .setToolbarTitleColor(ZColor.WHITE)
                            .setGalleryBackgroundColor(ZColor.BLACK)
                            .setToolbarColorResId(R.color.z_gallery_toolbar)
                            .setTitle("")
                            .setSelectedImgPosition(index)
                            .show()
                    }
                })
            context.findViewById<NineGridImageView>(R.id.imagesNGIV).setImagesData(imageTrunk)
        }
        // Add to view hierarchy
        val newTextView = inflater.inflate(
            R.layout.post_content_text_item,
            context.findViewById<LinearLayout>(R.id.commentBodyLL),
            false
        )
        /**
         * Without this movement method, the clickable spans that CommentParser added would not
         * react to taps.
         */
        newTextView.findViewById<TextView>(R.id.contentTV).movementMethod =
            TextViewWorkWithHref.CompatibleLinkMovementMethod.get()
        newTextView.findViewById<TextView>(R.id.contentTV).text = builder.create()
        context.findViewById<LinearLayout>(R.id.commentBodyLL).addView(newTextView)

        /**
         * Only a praised value of 1 counts as liked. A value that cannot be parsed as a number
         * shows the row as not liked rather than crashing the bind.
         */
        likeComment = try {
            item.praised.toInt() == 1
        } catch (ex: NumberFormatException) {
            false
        }
        /**
         * The animation is set straight to its last frame (liked) or its first frame (not liked),
         * without playing it.
         */
        context.findViewById<LottieAnimationView>(R.id.likeAnimView)
            .progress = if (likeComment) 1f else 0f
        /**
         * The tag holds this row's own like state, because the likeComment field is shared by
         * every row and is overwritten by each bind.
         */
        context.findViewById<LottieAnimationView>(R.id.likeAnimView).tag = likeComment
        val likeBtnColow = if (likeComment) {
            R.color.colorPrimary
        } else {
            R.color.body_text
        }
        context.findViewById<TextView>(R.id.likeBtnTV).setTextColor(context.context.getColor(likeBtnColow))

        context.findViewById<TextView>(R.id.fromLabelTV).text = item.postfrom
        context.findViewById<TextView>(R.id.postTimeTV).text = Util.getTimeString(item.dateline)
        /**
         * onLikeResp later reads this text back as the current like count, so it must stay a plain
         * number or be empty.
         */
        context.findViewById<TextView>(R.id.likeBtnTV).text = item.praise_num.toString()
        context.findViewById<TextView>(R.id.replyBtnTV).text = item.replynum.toString()

        context.findViewById<CircleImageView>(R.id.postDetailAvatar)
            .userIconImage(item.avatar + UUID.randomUUID())
        /**
         * A hidden post is dimmed to 20% opacity unless the current user wrote it. Otherwise the
         * state area is shown at full opacity.
         */
        if (item.hide != null && item.hide?.toInt() == 1 &&
            item.authorid.toInt() != Util.getCurrentUserId(context.context)
        ) {
            context.findViewById<ImageView>(R.id.ivISHide).visibility = View.GONE
            context.findViewById<RelativeLayout>(R.id.llPostState).alpha = 0.2f
        } else {
            context.findViewById<ImageView>(R.id.ivISHide).visibility = View.GONE
            context.findViewById<RelativeLayout>(R.id.llPostState).alpha = 1f
        }


        context.findViewById<CircleImageView>(R.id.postDetailAvatar).setOnClickListener {
            App.navigator.gotoUserDetail(activity.applicationContext, item.authorid)
        }

        /**
         * likeComment is reloaded from this row's tag before toggling, because another row's bind
         * may have changed the shared field since this row was bound.
         */
        context.findViewById<LottieAnimationView>(R.id.likeAnimView).setOnClickListener {
            val likeBtn = context.findViewById<TextView>(R.id.likeBtnTV)
            val likeAnim = context.findViewById<LottieAnimationView>(R.id.likeAnimView)
            likeComment = likeAnim.tag == true
            toggleLike(context.context, item.tid, item.pid, likeBtn, likeAnim)
        }

        // 点击回复
        context.findViewById<TextView>(R.id.replyBtnTV).setOnClickListener {
            onReplyClickListener(item.tid, item.pid, item.author)
        }

    }

    /**
     * Does nothing when gotoLoginOrContinue returns false, which sends no request. Otherwise a
     * liked comment is unliked and an unliked one is liked, based on likeComment.
     */
    private fun toggleLike(
        context: Context,
        tid: Long,
        pid: Long,
        btnView: TextView,
        animView: LottieAnimationView
    ) {
        if (!Util.gotoLoginOrContinue(context, Util.COMMENT_THUMB_UP)) {
            return
        }

        if (likeComment) {
            unlikeThisComment(tid, pid, btnView, animView)
        } else {
            likeThisComment(tid, pid, btnView, animView)
        }
    }

    /**
     * Each row inflates comment_detail without attaching it; the RecyclerView adds it to the list
     * itself.
     */
    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): CommentBinder.ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.comment_detail, parent, false))
    }

    private fun likeThisComment(tid: Long, pid: Long, btnView: TextView, animView: LottieAnimationView) {
        Log.i(TAG, "like comment $tid-$pid")
        // Disabled so repeated taps cannot send overlapping requests. It is re-enabled in
        // onLikeResp or when the request fails.
        animView.isEnabled = false
        // The request runs on the IO scheduler and the result is delivered on the main thread, so
        // onLikeResp can safely update the views. On error the like view is re-enabled and a
        // network-error toast is shown, and the like state is left as it was.
        App.forumRepository.likePost(tid, pid)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ resp ->
                onLikeResp(resp, 1, btnView, animView)
            }, { e ->
                animView.isEnabled = true
                Log.e(TAG, e.message)
                ToastUtils.showShort(R.string.hint_network_err)
            })
    }

    /**
     * Mirrors likeThisComment, using unlikePost and passing type 0 to onLikeResp.
     */
    private fun unlikeThisComment(tid: Long, pid: Long, btnView: TextView, animView: LottieAnimationView) {
        Log.i(TAG, "unlike comment $tid-$pid")
        animView.isEnabled = false
        App.forumRepository.unlikePost(tid, pid)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ resp ->
                onLikeResp(resp, 0, btnView, animView)
            }, { e ->
                animView.isEnabled = true
                Log.e(TAG, e.message)
                ToastUtils.showShort(R.string.hint_network_err)
            })
    }

    /**
     * type is 1 for a like and 0 for an unlike. The view is re-enabled first, whatever the
     * outcome. A null response changes nothing else.
     */
    private fun onLikeResp(resp: HttpResult<Unit>?, type: Int, btnView: TextView, animView: LottieAnimationView) {
        animView.isEnabled = true
        if (resp != null) {
            // Only this error code is treated as success. Any other code keeps the old state and
            // shows the server's message.
            if (resp.errornum == "E00000") {
                // The current count is taken from the button text. Empty or non-numeric text
                // counts as 0.
                var likes = try {
                    if (!TextUtils.isEmpty(btnView.text)) {
                        btnView.text.toString().toInt()
                    } else {
                        0
                    }
                } catch (e: Exception) {
                    0
                }
                when (type) {
                    0 -> {
                        animView.progress = 0f
                        // Example: "1" becomes 0 and shows as an empty string, while "3" becomes
                        // "2". A count of zero or less is never shown.
                        btnView.text = if (--likes > 0) {
                            likes.toString()
                        } else {
                            ""
                        }
                        btnView.setTextColor(btnView.context.getColor(R.color.body_text))
                    }

                    1 -> {
                        // For a like, the count and colour change only when the animation ends
                        // (for example "4" becomes "5"). The listener removes itself on end or
                        // cancel so later plays do not run it again. A cancelled animation leaves
                        // the count unchanged.
                        animView.addAnimatorListener(object : Animator.AnimatorListener {
                            override fun onAnimationRepeat(animation: Animator?) {}

                            override fun onAnimationEnd(animation: Animator?) {
                                btnView.text = (++likes).toString()
                                btnView.setTextColor(btnView.context.getColor(R.color.colorPrimary))
                                animView.removeAnimatorListener(this)
                            }

                            override fun onAnimationCancel(animation: Animator?) {
                                animView.removeAnimatorListener(this)
                            }

                            override fun onAnimationStart(animation: Animator?) {}
                        })
                        animView.playAnimation()
                    }

                    else -> {}
                }
                // The field and the tag are updated right away, before a like animation has
                // finished, so the next tap already sees the new state.
                likeComment = type == 1
                animView.tag = likeComment
            } else {
                // On a failure code, the server's errormsg is both logged and shown to the user as
                // a toast.
                Log.e(TAG, "like error: ${resp.errormsg}")
                ToastUtils.showShort(resp.errormsg)
            }
        }
    }

}
