/*
 * Binds a Message into a conversation row inflated from item_conversation_msg_self. The text
 * paragraphs of its content are joined into one spannable through CommentParser, which gets
 * onUrlClick and android.R.color.white. Its dateline becomes a time string, and its avatar is
 * loaded with Glide.
 */
package com.mivarex.forum.message

import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.Message
import com.mivarex.forum.data.PostParagraph
import com.mivarex.forum.detail.CommentParser
import com.blankj.utilcode.util.SpanUtils
import com.bumptech.glide.Glide

import kotlinx.android.synthetic.main.item_conversation_msg_self.view.*

import me.drakeet.multitype.ItemViewBinder

class SelfMessageBinder constructor( private val onUrlClick: (String)->Unit) :
    ItemViewBinder<Message, SelfMessageBinder.ViewHolder>(){
    override fun onBindViewHolder(holder: ViewHolder, item: Message) {
        val spanUtils = SpanUtils()
        // Only paragraphs of type "text" add spans. A line break follows each such paragraph
        // unless its index is the last. For content [text, text, image], breaks follow indexes 0
        // and 1, so a trailing break is kept.
        item.content?.forEachIndexed { index: Int, postParagraph: PostParagraph ->
            if (postParagraph.type == "text") {
                val contentList = postParagraph.value
                contentList?.forEach {
                    CommentParser.parse(spanUtils, it, null, onUrlClick, android.R.color.white)
                }
                if (contentList != null && index < item.content.size - 1) {
                    spanUtils.appendLine()
                }
            }
        }
        // LinkMovementMethod lets the clickable spans from CommentParser receive taps.
        holder.itemView.messageTV.movementMethod = LinkMovementMethod.getInstance()
        holder.itemView.messageTV.text = spanUtils.create()
        holder.itemView.postTimeTV.text = Util.getTimeString(item.dateline);
        // The default avatar shows while loading and when loading fails.
        Glide.with(holder.itemView.context)
            .load(item.msgfromavatar)
            .error(R.drawable.avatar_default)
            .placeholder(R.drawable.avatar_default)
            .into(holder.itemView.avatarIV)
        holder.itemView.avatarIV.setOnClickListener {
            App.navigator.gotoUserDetail(holder.itemView.context, 0)
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.item_conversation_msg_self, parent, false)
        return ViewHolder(view)
    }

    /**
     * The holder is kept bare because views are reached through the synthetic accessors on
     * itemView.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
