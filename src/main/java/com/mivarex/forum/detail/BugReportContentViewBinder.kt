/*
 * Item binder that shows a thread's bug-report fields. onCreateViewHolder inflates the
 * thread_content_bugreport layout. onBindViewHolder reads the attrs of the first PostContent in
 * the item and copies module, frequency, event and contact into the text views. Each missing value
 * falls back to an empty string. The status label and content rows are shown only when a status
 * exists, and hidden otherwise.
 */
package com.mivarex.forum.detail

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivarex.forum.R
import com.mivarex.forum.data.BugReportContent
import com.mivarex.forum.data.PostContent
import me.drakeet.multitype.ItemViewBinder

class BugReportContentViewBinder : ItemViewBinder<BugReportContent, BugReportContentViewBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: BugReportContentViewBinder.ViewHolder, item: BugReportContent) {
        (item.value ?: emptyList<PostContent>()).run {
            // Empty-string defaults make a missing attribute clear the view, instead of leaving
            // text from the item a recycled holder showed before.
            var moduleVal: String? = ""
            var frequency: String? = ""
            var appearTime: String? = ""
            var contact: String? = ""
            var status: String? = ""
            if (!isEmpty()) {
                // Only the first entry is read; any further entries in the list are ignored.
                val data: PostContent = this[0]
                data.attrs?.run {
                    let {
                        it.module?.let {
                            moduleVal = it
                        }
                        it.frequency?.let {
                            frequency = it
                        }
                        // The event attribute fills the time-of-appearance field.
                        it.event?.let {
                            appearTime = it
                        }
                        it.contact?.let {
                            contact = it
                        }
                        it.status?.let {
                            status = it
                        }

                    }
                }
            }
            holder.itemView.findViewById<TextView>(R.id.issue_module_content).text =
                    moduleVal
            holder.itemView.findViewById<TextView>(R.id.issue_frequency_content).text =
                    frequency
            holder.itemView.findViewById<TextView>(R.id.time_of_appearance_content).text =
                    appearTime
            holder.itemView.findViewById<TextView>(R.id.contact_information_content).text =
                    contact
            // TextUtils.isEmpty counts both null and "" as empty, so both cases hide the label row
            // and its content row.
            if (TextUtils.isEmpty(status)) {
                holder.itemView.findViewById<LinearLayout>(R.id.issue_status_parent).visibility =
                        View.GONE
                holder.itemView.findViewById<LinearLayout>(R.id.issue_status_content_parent)
                        .visibility =
                        View.GONE
            } else {
                // Visibility is set back to VISIBLE explicitly, because a recycled holder may have
                // been hidden while binding an earlier item.
                holder.itemView.findViewById<LinearLayout>(R.id.issue_status_parent).visibility =
                        View.VISIBLE
                holder.itemView.findViewById<LinearLayout>(R.id.issue_status_content_parent)
                        .visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.issue_status_content).text = status
            }
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        var v = inflater.inflate(R.layout.thread_content_bugreport, parent, false)
        return ViewHolder(v)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
