/*
 * Binds a forum Thread into a text card in a multitype RecyclerView feed. The title is built with
 * SpanUtils from each thread tag, colored in the primary color and followed by a separator, then
 * the subject. The hide flag is compared against the current user id from Util to dim the avatar
 * on other users' hidden threads. The summary, reply count and divider are shown or collapsed per
 * item. Two click targets exist: the author name opens the user detail, and the whole card opens
 * the thread detail, unless authorid is 0, in which case a short toast is shown instead.
 */
package com.mivarex.forum.home

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.Thread
import com.mivarex.forum.glide.loadAvatar
import com.blankj.utilcode.util.SpanUtils
import de.hdodenhof.circleimageview.CircleImageView
import me.drakeet.multitype.ItemViewBinder

class InfoTextCardBinder: ItemViewBinder<Thread, InfoTextCardBinder.ViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val itemView = inflater.inflate(R.layout.card_thread_info_text, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: Thread) {
        // The last adapter row hides its divider and every other row shows it; both cases are set
        // explicitly because holders are recycled.
        if(holder.adapterPosition == adapter.itemCount-1){
            holder.itemView.findViewById<View>(R.id.divider).visibility=View.GONE
        }else{
            holder.itemView.findViewById<View>(R.id.divider).visibility=View.VISIBLE
        }
        holder.itemView.findViewById<TextView>(R.id.authorTV).text = item.author
        // The author name gets its own listener, which takes the tap, so a tap on the name opens
        // the user detail instead of the thread.
        holder.itemView.findViewById<TextView>(R.id.authorTV).setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                BsAutoTrackHelper.trackViewOnClick(p0)
                App.navigator.gotoUserDetail(holder.itemView.context, item.authorid)
            }

        })
        holder.itemView.findViewById<CircleImageView>(R.id.avatarIV).loadAvatar(item.avatar)
        if(TextUtils.isEmpty(item.groupname)){
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).visibility=View.GONE
        }else{
            holder.itemView.findViewById<TextView>(R.id.groupLabelTV).visibility=View.GONE
        }

        var threadTitle = SpanUtils()
        // Each tag is appended with the primary color applied to that segment, followed by an
        // uncolored separator; tags ["News","Help"] with subject "Hi" produce "News · Help · Hi"
        // with only the two tag words colored.
        if(!item.threadtags.isEmpty()){
            for (tag in item.threadtags){
                threadTitle.append(tag).setForegroundColor(holder.itemView.context.getColor(R.color.colorPrimary))
                threadTitle.append(" \u00b7 ")
            }
        }
        threadTitle.append(item.subject)

        var thread_title = threadTitle.create()
        holder.itemView.findViewById<TextView>(R.id.threadTitleTV).text = thread_title

        // Hidden threads by other users get a dimmed avatar
        if(item.hide!=null&&item.hide!!.toInt()==1&&item.authorid.toInt()!=Util.getCurrentUserId(holder.itemView.context)){
            holder.itemView.findViewById<TextView>(R.id.txtHideState).visibility =View.INVISIBLE
            holder.itemView.findViewById<CircleImageView>(R.id.avatarIV).alpha = 0.2f
        }else{
            // This branch clears the label and restores full avatar opacity, so a recycled holder
            // that was dimmed for a hidden thread returns to normal.
            holder.itemView.findViewById<TextView>(R.id.txtHideState).text = ""
            holder.itemView.findViewById<TextView>(R.id.txtHideState).visibility =View.INVISIBLE
            holder.itemView.findViewById<CircleImageView>(R.id.avatarIV).alpha = 1f
        }

        // A null or empty summary collapses the description with GONE so the card shrinks;
        // otherwise the text is set before the view is made visible.
        if(TextUtils.isEmpty(item.summary)){
            holder.itemView.findViewById<TextView>(R.id.threadDescTV).visibility=View.GONE
        }else{
            holder.itemView.findViewById<TextView>(R.id.threadDescTV).text = item.summary
            holder.itemView.findViewById<TextView>(R.id.threadDescTV).visibility =View.VISIBLE
        }
        holder.itemView.findViewById<TextView>(R.id.viewsTV).text = item.views.toString()
        // The replies counter stays INVISIBLE at zero so it keeps its space in the row layout.
        if(item.replies >0) {
            holder.itemView.findViewById<TextView>(R.id.repliesTV).text = item.replies.toString()
            holder.itemView.findViewById<TextView>(R.id.repliesTV).visibility = View.VISIBLE
        }else{
            holder.itemView.findViewById<TextView>(R.id.repliesTV).visibility = View.INVISIBLE
        }

        holder.itemView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                BsAutoTrackHelper.trackViewOnClick(p0);
                // An authorid of 0 is treated as a thread that cannot be opened, so the click
                // shows a short toast instead of navigating.
                if(item.authorid == 0L) {
                    Toast.makeText(holder.itemView.context, R.string.thread_unavailable, Toast.LENGTH_SHORT).show()
                }else {
                    App.navigator.gotoThreadDetail(holder.itemView.context, item.tid)
                }
            }
        })
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
}
