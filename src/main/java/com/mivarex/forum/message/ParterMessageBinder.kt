/*
 * Binds one message from the other party into a chat row. onCreateViewHolder inflates
 * item_conversation_msg_parter, and onBindViewHolder rebuilds the row's text, time and avatar from
 * the Message on each bind. The text is built by feeding every string of the message's text blocks
 * through CommentParser into one SpanUtils builder, passing the constructor's onUrlClick along.
 * Avatar taps open the profile of the other user in the conversation.
 */
package com.mivarex.forum.message

import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.Message
import com.mivarex.forum.detail.CommentParser
import com.blankj.utilcode.util.SpanUtils
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import me.drakeet.multitype.ItemViewBinder

class ParterMessageBinder(private val onUrlClick: (url: String) -> Unit) : ItemViewBinder<Message, ParterMessageBinder.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, item: Message) {
        val spannableStringBuilder = SpanUtils()
        // Blocks whose type is not "text" are skipped, and a null content or value adds nothing.
        item.content?.let { content ->
            content.forEachIndexed { index, item ->
                if (item.type == "text") {
                    item.value?.let {
                        it.forEach {
                            CommentParser.parse(spannableStringBuilder, it, null, onUrlClick)
                        }
                        // A line break follows each text block except one at the last content
                        // index, so three text blocks give two breaks.
                        if (index < content.size - 1) {
                            spannableStringBuilder.appendLine()
                        }
                    }

                }
            }
        }

        val tv = holder.itemView.findViewById<TextView>(R.id.messageTV)
        // Clickable spans in a TextView react to taps only when it uses LinkMovementMethod.
        tv.movementMethod = LinkMovementMethod.getInstance()
        tv.text = spannableStringBuilder.create()
        holder.itemView.findViewById<TextView>(R.id.postTimeTV).text = Util.getTimeString(item.dateline)
        // avatar_default is shown while the avatar loads and also when loading fails.
        Glide.with(holder.itemView.context)
            .load(item.msgfromavatar)
            .error(R.drawable.avatar_default)
            .placeholder(R.drawable.avatar_default)
            .into(holder.itemView.findViewById<CircleImageView>(R.id.avatarIV)).apply {
                holder.itemView.findViewById<CircleImageView>(R.id.avatarIV).setOnClickListener {
                    // Picks the user other than item.uid. With uid 7, msgfromid 7 and touid 9 the
                    // tap opens 9, and in any other case msgfromid is opened.
                    App.navigator.gotoUserDetail(holder.itemView.context, if(item.uid == item.msgfromid) item.touid else item.msgfromid)
                }
            }
    }
    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): ViewHolder {
        val root = inflater.inflate(R.layout.item_conversation_msg_parter, parent, false)
        return ViewHolder(root)
    }

    class ViewHolder (itemView: View): RecyclerView.ViewHolder(itemView)
}
