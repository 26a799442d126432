/*
 * Shows one row per CategoryHolder, each row holding a grid of its forums that is filled by the
 * inner ForumCardAdapter. setData replaces the rows and redraws them all. When fromInsertSharkCode
 * is true, a row stays enabled only if its allowSharkCode is 1. A tap on a forum card stores that
 * forum's fid in mFid and then calls the listener. Every ForumCardAdapter reads mFid to decide
 * which card shows the selected background, so the highlight only changes when the rows are bound
 * again.
 */
package com.mivarex.forum.post

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import androidx.recyclerview.widget.RecyclerView
import com.mivarex.forum.R
import com.mivarex.forum.data.CategoryHolder
import com.mivarex.forum.data.Forum
import kotlinx.android.synthetic.main.list_item_blocks_category.view.*
import kotlinx.android.synthetic.main.list_item_forum_label.view.*

class CategoriesAdapter(
    val ctx: Context,
    val fromInsertSharkCode: Boolean,
    private val listener: (Forum) -> Unit
) : RecyclerView.Adapter<CategoriesAdapter.ViewHolder>() {

    val TAG = "CategoriesAdapter"

    var list: MutableList<CategoryHolder> = mutableListOf()
    // Fid of the last tapped forum, or -1 before any tap. It is shared by all rows, so at most one
    // card across the whole list matches it.
    var mFid: Int = -1

    override fun getItemCount() = list.size

    // The list is cleared and refilled in place rather than replaced. notifyDataSetChanged then
    // rebinds every row.
    fun setData(categories: List<CategoryHolder>) {
        list.clear()
        list.addAll(categories)
        Log.i(TAG, categories.toString())
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position], listener)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(ctx).inflate(R.layout.list_item_blocks_category, parent, false)
        return ViewHolder(itemView)
    }


    inner class ViewHolder(
        v: View) : RecyclerView.ViewHolder(v) {

        /**
         * A new ForumCardAdapter is built on each bind, so the highlight is worked out again from
         * the current mFid every time.
         */
        fun bind(item: CategoryHolder, listener: (Forum) -> Unit) = with(itemView) {

            Log.i(TAG, "from insert code: $fromInsertSharkCode, name: ${item.name}, allow: ${item.allowSharkCode}")

            // When inserting a shark code, only categories that allow it stay selectable
            val makeEnable = if (fromInsertSharkCode) {
                item.allowSharkCode == 1
            } else {
                true
            }
            // The same flag goes to the row container, the grid and the label so that they all
            // look alike.
            groupLL.isEnabled = makeEnable
            forumListGV.isEnabled = makeEnable
            itemView.categoryNameTV.isEnabled = makeEnable
            itemView.categoryNameTV.text = item.name
            itemView.forumListGV.adapter = ForumCardAdapter(itemView.context, item.forums, makeEnable)
            itemView.forumListGV.setOnItemClickListener { adapterView: AdapterView<*>?, view: View?, i: Int, _: Long ->
                item.forums[i].apply {
                    // mFid is set before the listener runs, so a redraw started by the listener
                    // already sees the new selection.
                    mFid = fid
                    listener(item.forums[i])
                }
            }
        }
    }

    inner class ForumCardAdapter(
        val ctx: Context,
        val list: List<Forum>,
        private val parentEnable: Boolean) : BaseAdapter() {

        override fun getCount(): Int {
            return list.size
        }

        /**
         * Reuses the recycled view when one is given. Example: a reused card that showed the
         * selected background for fid 5 gets its original background back once mFid becomes 7.
         */
        override fun getView(i: Int, view: View?, viewGroup: ViewGroup?): View {
            val v: View = view ?: (ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.list_item_forum_label, null)
            v.isEnabled = parentEnable
            // The original background is saved in the tag only on a fresh inflate. A reused view
            // may already carry the selected drawable, so saving it then would lose the original.
            if (view == null) v.forumNameTV.tag = v.forumNameTV.background

            if (list[i].fid == mFid) {
                v.forumNameTV.background = v.context.getDrawable(R.drawable.bg_block_textview_selected)
            } else {
                v.forumNameTV.background = v.forumNameTV.tag as Drawable?
            }

            v.forumNameTV.text = list[i].name
            v.forumNameTV.isEnabled = parentEnable

            return v
        }

        override fun getItem(i: Int) = list[i]

        /**
         * Every id is 0; the grid's click handler ignores the id and uses only the position.
         */
        override fun getItemId(i: Int): Long {
            return 0
        }
    }
}
