/*
 * Binds a forum topic's first post into a RecyclerView row for the MultiType adapter. The row
 * shows the thread header, the author card, and the post body as HTML in a ClickableWebView. It
 * can also show a poll section. Image taps open a ZGallery viewer, and links that ask for a new
 * window open in an outside app. Each ViewHolder keeps the checkboxes the user has ticked in
 * pollSelected. onPollOptionClicked updates that list and the vote button's enabled state, and the
 * vote button reads it back to build the comma-separated option IDs sent to the listener.
 */
package com.mivarex.forum.detail

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Message
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.ahmadnemati.clickablewebview.ClickableWebView
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.Content
import com.mivarex.forum.data.PollOption
import com.bumptech.glide.Glide
import com.mzelzoghbi.zgallery.ZGallery
import com.mzelzoghbi.zgallery.entities.ZColor

import de.hdodenhof.circleimageview.CircleImageView

import java.net.URLEncoder
import java.util.UUID

import me.drakeet.multitype.ItemViewBinder

/**
 * The listener is called only from the vote button, with the chosen poll option IDs joined by
 * commas.
 */
class ContentViewBinder(
    val activity: Activity,
    private val listener: (option: String) -> Unit
) :
    ItemViewBinder<Content, ContentViewBinder.ViewHolder>() {
    companion object {
        val TAG = ContentViewBinder::class.java.simpleName
    }

    /**
     * A holder that has been bound once keeps its views, even when recycled for another item,
     * until an item arrives with forceReload set. forceReload is cleared after every call, so each
     * forced reload redraws the row only once.
     */
    override fun onBindViewHolder(holder: ViewHolder, item: Content) {
        if (!holder.bound || item.forceReload) {
            holder.bindTopicDetailPost(item, listener)
        }
        holder.bound = true
        item.forceReload = false
    }

    /**
     * Inflates with the activity's inflater, not the one passed in. attachToRoot is false because
     * RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(activity).inflate(R.layout.topic_detail_content, parent, false)
        )
    }


    /**
     * Inner, so handlers can reach the binder's activity for the gallery, login check and
     * navigation.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Ticked poll checkboxes, in the order they were ticked. The capacity of 10 is only an
         * initial size, not a limit.
         */
        private var pollSelected = ArrayList<CheckBox>(10)
        var bound = false
        fun bindTopicDetailPost(post: Content, listener: (option: String) -> Unit) {
            itemView.findViewById<ClickableWebView>(R.id.detailWebView).setOnWebViewClickListener {
                // Opens the gallery at the tapped image's position in imagelist, or at the first
                // image when the tapped URL is not in the list.
                var index = post.mainbody.imagelist.indexOf(it)
                if (index < 0)
                    index = 0
                // The cast needs imagelist to be an ArrayList at runtime, or it throws
                // ClassCastException.
                ZGallery.with(activity, post.mainbody.imagelist as ArrayList<String>)
                    .setToolbarTitleColor(ZColor.WHITE)
                    .setGalleryBackgroundColor(ZColor.BLACK)
                    .setToolbarColorResId(R.color.z_gallery_toolbar)
                    .setSelectedImgPosition(index)
                    .setTitle("")
                    .show()

            }
            itemView.findViewById<ClickableWebView>(R.id.detailWebView).webChromeClient =
                object : WebChromeClient() {
                    // Called for links that open a new window, which happens only because multiple
                    // windows are enabled below. The hit-test extra holds the link URL, which is
                    // handed to an ACTION_VIEW intent. Returning false tells the WebView that no
                    // new window was created.
                    override fun onCreateWindow(
                        view: WebView?,
                        isDialog: Boolean,
                        isUserGesture: Boolean,
                        resultMsg: Message?
                    ): Boolean {
                        if (view != null) {
                            val result = view.getHitTestResult()
                            // With no URL under the touch, the request is refused.
                            val data = result.getExtra() ?: return false
                            val context = view.getContext()
                            val browser_intent = Intent(Intent.ACTION_VIEW, Uri.parse(data))
                            try {
                                context.startActivity(browser_intent);
                            } catch (ex: ActivityNotFoundException) {
                                // With no app able to handle the URL, the error is only printed
                                // and the tap does nothing.
                                ex.printStackTrace()
                            }
                            return false;
                        }
                        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
                    }
                }
            itemView.findViewById<ClickableWebView>(R.id.detailWebView).settings.cacheMode =
                WebSettings.LOAD_NO_CACHE
            // Needed for onCreateWindow above to be called. Without it, target=_blank links load
            // in this same view instead.
            itemView.findViewById<ClickableWebView>(R.id.detailWebView).settings.setSupportMultipleWindows(
                              true
                            )

            itemView.findViewById<ClickableWebView>(R.id.detailWebView).settings.javaScriptEnabled =
                true
            try {
                val cookieManager = CookieManager.getInstance()
                cookieManager.setAcceptCookie(true)

                // Stores the repository token as a "token" cookie for BASE_URL. The post HTML is
                // loaded with that same base URL, so its requests to the forum send the cookie.
                val url = App.forumRepository.getToken()
                cookieManager.setCookie(
                    App.BASE_URL,
                    "token=" + URLEncoder.encode(url)
                )
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            itemView.findViewById<TextView>(R.id.detailTopicSubject).text = post.thread.subject
            itemView.findViewById<TextView>(R.id.detailTopViewCount).text =
                post.thread.views.toString()
            itemView.findViewById<TextView>(R.id.detailTopAuthor).text = post.thread.author
            itemView.findViewById<TextView>(R.id.detailTopTime).text =
                Util.getTimeString(post.thread.dateline)
            itemView.findViewById<TextView>(R.id.detailAuthorName).text = post.thread.author

            // The group badge shows only when groupname is non-empty. Admin groups get the
            // privilege background and all others the normal one.
            if (!post.thread.groupname.isNullOrEmpty()) {
                itemView.findViewById<TextView>(R.id.groupLabelTV).text = post.thread.groupname
                itemView.findViewById<TextView>(R.id.groupLabelTV).background =
                    if (post.thread.isadmingroup)
                        itemView.context.getDrawable(R.drawable.bg_group_privilege)
                    else
                        itemView.context.getDrawable(R.drawable.bg_group_normal)
                itemView.findViewById<TextView>(R.id.groupLabelTV).visibility = View.VISIBLE
            } else {
                itemView.findViewById<TextView>(R.id.groupLabelTV).visibility = View.GONE
            }

            // Falls back to the default bio text when the signature HTML is null or empty.
            val bio = if (!post.thread.sightml.isNullOrEmpty())
                post.thread.sightml!!
            else {
                itemView.context.getString(R.string.bio_default)
            }
            itemView.findViewById<TextView>(R.id.detailAuthorSign).text = bio
            itemView.findViewById<TextView>(R.id.fromLabelTV).text = post.thread.postfrom

            // Adding a random UUID makes the load string different on every bind, so no earlier
            // Glide cache entry matches and the avatar is fetched again.
            val glideBuilder = Glide.with(itemView.context).load(
                post.thread.avatar + UUID.randomUUID().toString()
            ).fallback(
                R.drawable.avatar_default
            )
            glideBuilder.into(
                itemView.findViewById<CircleImageView>(R.id.detailAvatar)
            )

            itemView.findViewById<LinearLayout>(R.id.authorCardLL).setOnClickListener {
                App.navigator.gotoUserDetail(
                    activity.applicationContext,
                    post.thread.authorid
                )
            }

            // The CSS caps images and videos at the view width. The video-container rule sets
            // padding-bottom to 56.25%, which is 9/16, so embedded players keep a 16:9 shape. The
            // message is inserted as raw HTML.
            val htmlW = "<html><head><style type=\"text/css\">img{max-width:100%;width:auto;height:auto} video{max-width:100%;width:auto;height:auto} body{margin:0}video::-internal-media-controls-download-button {\n    display:none;\n}\nvideo::-webkit-media-controls-enclosure {\n    overflow:hidden;\n}\nvideo::-webkit-media-controls-panel {\n    width: calc(100% + 30px); \n}.video-container {\n    position:relative;\n    padding-bottom:56.25%;\n    padding-top:30px;\n    height:0;\n    overflow:hidden;\n}\n\n.video-container iframe, .video-container object, .video-container embed {\n    position:absolute;\n    top:0;\n    left:0;\n    width:100%;\n    height:100%;\n}</style></head><body><div style=\"width:100%\">" +
                    post.mainbody.message + "</div></body></html>"
            // The forum base URL makes relative links and images in the message resolve against
            // the forum. The history URL is null.
            itemView.findViewById<ClickableWebView>(R.id.detailWebView).loadDataWithBaseURL(
                App.BASE_URL,
                htmlW,
                "text/html",
                "utf-8",
                null
            )


            // Hidden first, so the poll area shows only for special == 1 with at least one option,
            // even when a recycled row showed a poll before.
            itemView.findViewById<LinearLayout>(R.id.poll_area).visibility = View.GONE
            if (post.thread.special == 1) {
                val hasPolls =
                    !(post.thread.special_poll?.polloptions.orEmpty().isEmpty())
                val totalVoters = post.thread.special_poll?.voterscount ?: 0
                if (hasPolls) {
                    val ctx = itemView.context
                    // Voting is closed only when allowvote is false and the user is logged in. A
                    // logged-out viewer always gets checkboxes, and the login check comes later,
                    // when the vote button is pressed.
                    val votable =
                        !(!post.thread.special_poll!!.allowvote && App.forumRepository.isLoggedIn())

                    itemView.findViewById<LinearLayout>(R.id.poll_area).visibility =
                        View.VISIBLE
                    // Selection mode text comes from multiple. onPollOptionClicked instead
                    // switches behaviour on maxChoices.
                    val single = post.thread.special_poll!!.multiple == 0
                    itemView.findViewById<TextView>(R.id.poll_title).text =
                        itemView.context.getString(if (single) R.string.poll_single_selection else R.string.poll_multiple_selection)

                    itemView.findViewById<TextView>(R.id.poll_max_choices).visibility =
                        if (single) View.GONE else View.VISIBLE
                    val maxChoices = post.thread.special_poll!!.maxchoices
                    itemView.findViewById<TextView>(R.id.poll_max_choices).text =
                        itemView.context.getString(R.string.poll_max_choices, maxChoices)

                    itemView.findViewById<TextView>(R.id.poll_desc_votes).text =
                        itemView.context.getString(
                            if (votable)
                                R.string.poll_desc_open
                            else
                                R.string.poll_desc_closed,
                            totalVoters
                        )

                    // Tracks the highest non-zero vote count and every option row that ties with
                    // it. With votes 3, 5, 5 and 0, the list ends with the two rows holding 5.
                    // When all counts are 0, no row is marked.
                    var mostVoted = -1
                    val mostVotedViews = ArrayList<View>()
                    // Cleared before adding rows, because a forced rebind would otherwise add the
                    // options a second time.
                    itemView.findViewById<LinearLayout>(R.id.poll_options).removeAllViews()

                    var inflater = LayoutInflater.from(ctx)
                    for ((index, option) in post.thread.special_poll?.polloptions!!.withIndex()) {
                        val child = inflater.inflate(
                            R.layout.poll_option_item,
                            itemView.findViewById(R.id.poll_options),
                            false
                        )
                        child.findViewById<TextView>(R.id.option_text).text = option.polloption
                        val box = child.findViewById<CheckBox>(R.id.option)

                        box.visibility = if (votable) View.VISIBLE else View.GONE
                        child.findViewById<TextView>(R.id.option_percent).visibility =
                            if (votable) View.GONE else View.VISIBLE
                        child.findViewById<TextView>(R.id.option_count).visibility =
                            if (votable) View.GONE else View.VISIBLE

                        // toInt truncates, so 66.7 shows as "66%".
                        val percentageInt = option.percent.toInt()
                        val percentageString = "${percentageInt}%"

                        // While voting is open, the bar stays at 0 so results are not shown before
                        // the user votes.
                        child.findViewById<ProgressBar>(R.id.progressBar).progress =
                            if (votable) 0 else percentageInt
                        child.findViewById<TextView>(R.id.option_percent).text = percentageString
                        child.findViewById<TextView>(R.id.option_count).text =
                            option.votes.toString()

                        if (votable) {
                            child.findViewById<CheckBox>(R.id.option).tag = option
                            child.findViewById<CheckBox>(R.id.option).setOnClickListener {
                                onPollOptionClicked(
                                    it,
                                    maxChoices
                                )
                            }
                        }

                        if (option.votes > 0) {
                            if (mostVoted < option.votes) {
                                mostVotedViews.clear()
                                mostVotedViews.add(child)
                                mostVoted = option.votes
                            } else if (mostVoted == option.votes) {
                                mostVotedViews.add(child)
                            }
                        }

                        // This cast needs the progress drawable to be a LayerDrawable, and layer
                        // index 1 is the layer that gets tinted.
                        val color = if (votable) {
                            ctx.getColor(R.color.poll_progress_default)
                        } else {
                            ctx.getColor(R.color.colorPrimary)
                        }
                        (child.findViewById<ProgressBar>(R.id.progressBar).progressDrawable as LayerDrawable).getDrawable(
                            1
                        ).setTint(color)

                        child.findViewById<TextView>(R.id.option_count).background.setTint(
                            ctx.getColor(
                                R.color.colorPrimary
                            )
                        )

                        // Adding at the loop index keeps the rows in the same order as
                        // polloptions.
                        itemView.findViewById<LinearLayout>(R.id.poll_options).addView(
                            child,
                            index
                        )

                    }

                    // Only when results are shown, the bars and count badges of the most-voted
                    // rows are tinted with poll_most, over the colorPrimary set in the loop.
                    if (!votable) {
                        val color = ctx.getColor(R.color.poll_most)
                        for (option in mostVotedViews) {
                            (option.findViewById<ProgressBar>(R.id.progressBar).progressDrawable as LayerDrawable).getDrawable(
                                1
                            ).setTint(color)
                            option.findViewById<TextView>(R.id.option_count).background.setTint(color)
                        }
                    }
                    // The old checkbox views were just removed, so any earlier selection is
                    // dropped.
                    pollSelected.clear()
                    itemView.findViewById<TextView>(R.id.voted_hint).visibility =
                        if (votable) View.GONE else View.VISIBLE
                    itemView.findViewById<Button>(R.id.vote).visibility =
                        if (votable) View.VISIBLE else View.GONE
                    if (votable) {
                        // Starts disabled. onPollOptionClicked enables it once at least one option
                        // is ticked.
                        itemView.findViewById<Button>(R.id.vote).isEnabled = false
                        itemView.findViewById<Button>(R.id.vote).setOnClickListener {
                            // Goes on only when Util.gotoLoginOrContinue returns true.
                            if (Util.gotoLoginOrContinue(activity, Util.COMMENT_ACTION)) {
                                // Checking and then disabling the button means repeated taps send
                                // the vote at most once per bind.
                                if (itemView.findViewById<Button>(R.id.vote).isEnabled) {
                                    itemView.findViewById<Button>(R.id.vote).isEnabled = false
                                    // Joins the selected option IDs in tick order. For example,
                                    // IDs 12 then 15 give "12,15".
                                    val str = StringBuilder()
                                    for (option in pollSelected) {
                                        val thisOption =
                                            (option.tag as PollOption)
                                        if (str.length > 0)
                                            str.append(",")
                                        str.append(thisOption.polloptionid)
                                    }

                                    listener(str.toString())
                                    // The button is hidden and the voted hint shown right after
                                    // calling the listener, without waiting for any result.
                                    itemView.findViewById<Button>(R.id.vote).visibility = View.GONE
                                    itemView.findViewById<TextView>(R.id.voted_hint).visibility =
                                        View.VISIBLE
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Called after the checkbox has already toggled, so isChecked is the new state. The vote
         * button is enabled from the size of pollSelected.
         */
        fun onPollOptionClicked(v: View?, maxChoices: Int) {
            val thisOption = v as CheckBox

            // With maxChoices of 1, ticking a box unticks every earlier one, so the list holds
            // only this box. Unticking it empties the list.
            if (maxChoices == 1) {
                if (thisOption.isChecked) {
                    for (option in pollSelected) {
                        option.isChecked = false
                    }
                }
                pollSelected.clear()
                if (thisOption.isChecked)
                    pollSelected.add(thisOption)
            } else if (maxChoices > 1) {
                // Over the limit, the tick is undone and the box is not added. With maxChoices 2
                // and two boxes already ticked, a third tick is reverted.
                if (thisOption.isChecked && pollSelected.size >= maxChoices) {
                    thisOption.isChecked = false
                } else if (thisOption.isChecked)
                    pollSelected.add(thisOption)
                else
                    pollSelected.remove(thisOption)
            }

            // When maxChoices is 0 or less, neither branch runs and the list stays empty, so the
            // button is never enabled.
            itemView.findViewById<Button>(R.id.vote).isEnabled = pollSelected.size > 0
        }

    }
}
