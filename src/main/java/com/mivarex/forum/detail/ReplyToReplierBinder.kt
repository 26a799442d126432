/*
 * Builds the text of one reply that answers another user, for a multitype RecyclerView. The line
 * holds the author name, the localized reply-to text, the replied user's name, a colon and the
 * parsed text content. Both names are clickable spans that open the matching user page, and
 * CommentParser sends other taps to listener with the post and URL taps to onUrlClicked. After the
 * text is set, the shared reply layout's body container is hidden. The row's vertical margins then
 * follow its adapter position.
 */
package com.mivarex.forum.detail

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.common.TextViewWorkWithHref
import com.mivarex.forum.data.ThreadPost
import com.blankj.utilcode.util.SpanUtils
import me.drakeet.multitype.ItemViewBinder

class ReplyToReplierBinder(private val listener: (ThreadPost) -> Unit,
                           private val onUrlClicked: (String) -> Unit) :
    ItemViewBinder<ThreadPost, ReplyToReplierBinder.ViewHolder>() {


    class ViewHolder(itemview: View) : RecyclerView.ViewHolder(itemview)

    override fun onBindViewHolder(holder: ViewHolder, item: ThreadPost) {
        /**
         * The localized reply-to string sits between the two names, so the line reads: author,
         * that text, replied user, colon, content.
         */
        val replied_to = holder.itemView.context.getString(R.string.post_detail_reply_to)
        val su = SpanUtils()
        /**
         * Both name spans share one style, the primary colour with no underline. The first opens
         * the page for authorid, and the second the page for replied_uid.
         */
        su.append(item.author).setClickSpan(object : ClickableSpan() {
            override fun onClick(widget: View?) {
                App.navigator.gotoUserDetail(holder.itemView.context, item.authorid)
            }

            override fun updateDrawState(paint: TextPaint?) {
                paint?.color = holder.itemView.context.getColor(R.color.colorPrimary)
                paint?.isUnderlineText = false
            }
        }).append(replied_to)
            .append(item.replied_user).setClickSpan(object : ClickableSpan() {
                override fun onClick(widget: View?) {
                    App.navigator.gotoUserDetail(holder.itemView.context, item.replied_uid)
                }

                override fun updateDrawState(paint: TextPaint?) {
                    paint?.color = holder.itemView.context.getColor(R.color.colorPrimary)
                    paint?.isUnderlineText = false
                }
            })
            .append("：")

        /**
         * Only "text" blocks with a non-null value list are parsed, one string at a time. The
         * newline check compares against the full content size, non-text blocks included, so a
         * text block followed only by other block types still gets a trailing line break.
         */
        item.content?.forEachIndexed { index, content ->
            if (content.type == "text") {
                content.value?.let { values ->
                    values.forEach {
                        CommentParser.parse(su, it, { listener(item) }, onUrlClicked = onUrlClicked )
                    }
                    if (index<item.content!!.size-1) {
                        su.appendLine()
                    }
                }
            }
        }
        /**
         * The link movement method is what lets the name and URL spans react to taps.
         */
        holder.itemView.findViewById<TextViewWorkWithHref>(R.id.replierTV).apply {
            movementMethod = TextViewWorkWithHref.CompatibleLinkMovementMethod.get()
        }

        holder.itemView.findViewById<TextViewWorkWithHref>(R.id.replierTV).apply {
            text = su.create()
        }
        /**
         * Hidden on every bind, so a recycled row never shows the body container.
         */
        holder.itemView.findViewById<LinearLayout>(R.id.replyBodyLL).apply {
            visibility = View.GONE
        }

        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
        /**
         * Here a count of 1, or position 1 being the last position, marks a single reply; otherwise
         * position 1 gets the top margin and the last position gets the bottom margin.
         */
        if (adapter.itemCount==1 || (holder.adapterPosition==1 && holder.adapterPosition==adapter.itemCount-1)) {
            params.setMargins(0, 12, 0, 12) //single reply
            holder.itemView.findViewById<TextViewWorkWithHref>(R.id.replierTV).layoutParams = params
        } else if (holder.adapterPosition==1) {
            params.setMargins(0, 12, 0, 0) //separation between floor and first reply
            holder.itemView.findViewById<TextViewWorkWithHref>(R.id.replierTV).layoutParams = params
        } else if (holder.adapterPosition==adapter.itemCount-1) {
            params.setMargins(0, 0, 0, 12) //separation between the last reply and next floor
            holder.itemView.findViewById<TextViewWorkWithHref>(R.id.replierTV).layoutParams = params
        }
        else {
            params.setMargins(0, 0, 0, 0) //separation between replies
            holder.itemView.findViewById<TextViewWorkWithHref>(R.id.replierTV).layoutParams = params
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup)
        : ViewHolder {
        // This binder inflates the same layout as the commenter binder, which is why the body
        // container has to be hidden on bind.
        val view = inflater.inflate(R.layout.post_reply_commenter_item, parent, false)
        return ViewHolder(view)
    }

}
