/*
 * Shows a vertical list of forum categories, where each row holds the category name and a grid of
 * that category's forums filled by the nested ForumCardAdapter. setData replaces the whole list
 * and rebinds every row. Tapping a grid cell opens that forum's board detail through
 * App.navigator. Before navigating, an event carrying the fid is recorded through BsEventAgent,
 * but only when App.getPermission allows it.
 */
package com.mivarex.forum.forums

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivarex.analyticssdk.BsEventAgent
import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.data.CategoryHolder
import com.mivarex.forum.data.Forum
import com.mivarex.forum.glide.loadBoardIcon
import org.json.JSONObject

class ForumsAdapter(val ctx: Context) : RecyclerView.Adapter<ForumsAdapter.ViewHolder>() {
    val TAG = "ForumsAdapter"
    /**
     * Holds the adapter's own list; setData copies entries into it instead of swapping the
     * reference.
     */
    var list: MutableList<CategoryHolder> = mutableListOf()

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Clears and refills, then notifyDataSetChanged rebinds every row, since no per-item change is
     * worked out; an empty input leaves an empty list.
     */
    fun setData(categories: List<CategoryHolder>) {
        list.clear()
        list.addAll(categories)
        Log.i(TAG, categories.toString())
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var view = LayoutInflater.from(ctx).inflate(R.layout.list_item_forums_category, parent, false)
        return ForumsAdapter.ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * A new ForumCardAdapter is built on every bind, so a recycled row never keeps another
         * category's forums. The click listener captures this item, so the grid position indexes
         * the same forums list the grid shows.
         */
        fun bind(item: CategoryHolder) {
            itemView.findViewById<TextView>(R.id.categoryNameTV).text = item.name
            itemView.findViewById<MyGridView>(R.id.forumListGV).adapter = ForumCardAdapter(itemView.context, item.forums)
            itemView.findViewById<MyGridView>(R.id.forumListGV).setOnItemClickListener { parent, view, position, id ->
                BsAutoTrackHelper.trackViewOnClick(parent, view, position)
                navToBoardDetail(item.forums[position].fid)
            }
        }

        /**
         * The fid goes into the JSON as a string, e.g. 12 becomes {"fid":"12"}. Navigation happens
         * whether or not the permission check passes.
         */
        private fun navToBoardDetail(fid: Int) {
            val json = JSONObject()
            json.put("fid", fid.toString())
            if (App.getPermission(itemView.context)) {
                BsEventAgent.getInstance(itemView.context).onEvent(1570005L, json.toString())
            }
            App.navigator.gotoBoardDetail(itemView.context, fid)
        }
    }

    /**
     * Keeps the given forum list as is; it is not copied.
     */
    class ForumCardAdapter(context: Context, data: List<Forum>) : BaseAdapter() {
        val list: List<Forum> = data
        val ctx: Context = context

        override fun getCount(): Int {
            return list.size
        }

        /**
         * Reuses convertView when one is passed. Name and icon are both set on every call, so a
         * reused cell never shows the previous forum's data.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val v: View
            if (convertView == null) {
                v = (ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.list_item_forum_card, null)
            } else {
                v = convertView
            }
            v.findViewById<TextView>(R.id.forumNameTV).text = list.get(position).name
            v.findViewById<ImageView>(R.id.boardIconIV).loadBoardIcon(list.get(position).icon)
            return v
        }

        override fun getItem(position: Int): Forum {
            return list.get(position)
        }

        override fun getItemId(position: Int): Long {
            return 0
        }


    }

}
