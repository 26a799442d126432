/*
 * Fills one list row from a MedalLogBean: it loads the medal icon and sets the name, description
 * and status text. The divider and reason line show only when the reason has text. Rows are
 * inflated from item_medal_logs and recycled by the RecyclerView, so each bind must reset every
 * view it changes.
 */
package com.mivarex.forum.my

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivarex.forum.R
import com.mivarex.forum.data.MedalLogBean
import com.mivarex.forum.glide.loadBoardIcon

import me.drakeet.multitype.ItemViewBinder

class MedalLogsViewBinder : ItemViewBinder<MedalLogBean, MedalLogsViewBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: MedalLogBean) {
        holder.itemView.apply {
            findViewById<ImageView>(R.id.icon_medal).apply {
                loadBoardIcon(item.medalImage)
            }
            findViewById<TextView>(R.id.tv_name).apply {
                text = item.name
            }
            findViewById<TextView>(R.id.tv_description).apply {
                text = item.description
            }
            findViewById<TextView>(R.id.tv_status).apply {
                text = item.status_text
            }

            // Both branches set visibility, because a recycled row may still carry the state of
            // its last item. Example: reason "  " hides both views, and reason "late" shows them
            // with that text.
            var reason = item.reason
            if (reason == null || reason.isBlank()) {
                findViewById<View>(R.id.divider).apply {
                    visibility = View.GONE
                }
                findViewById<TextView>(R.id.tv_reason).apply {
                    visibility = View.GONE
                }
                // The early return leaves the method, skipping the branch that shows the reason.
                return
            }

            findViewById<View>(R.id.divider).apply {
                visibility = View.VISIBLE
            }
            findViewById<TextView>(R.id.tv_reason).apply {
                visibility = View.VISIBLE
                text = item.reason
            }
        }
    }

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): ViewHolder {
        // The parent is passed only for layout parameters; the RecyclerView attaches the row
        // itself.
        var view = inflater.inflate(R.layout.item_medal_logs, parent, false)
        return ViewHolder(view)
    }

    /**
     * Holds no view references, so onBindViewHolder looks up each view by id on every bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
