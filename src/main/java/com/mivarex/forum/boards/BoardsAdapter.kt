/*
 * Renders forum categories as rows, each showing a category name above a grid of board cards with
 * name and icon. setData replaces every row at once. Each bound row gets a fresh ForumCardAdapter
 * over that category's forums, and tapping a card passes that forum's fid to the app navigator to
 * open the board.
 */
package com.mivarex.forum.boards

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.data.CategoryHolder
import com.mivarex.forum.data.Forum
import com.mivarex.forum.forums.MyGridView
import com.mivarex.forum.glide.loadBoardIcon

class BoardsAdapter(ctx: Context) : RecyclerView.Adapter<BoardsAdapter.ViewHolder>() {
  private val TAG = "BoardsAdapter"

  private var list: MutableList<CategoryHolder> = mutableListOf()
  private val ctx = ctx

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    holder.bind(list[position])
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BoardsAdapter.ViewHolder {
    val view = LayoutInflater.from(ctx).inflate(R.layout.board_category_item, parent, false)
    return ViewHolder(view)
  }

  override fun getItemCount(): Int {
    return list.size
  }

  /**
   * The categories are copied into the adapter's own list, so later changes to the caller's list
   * don't show until setData is called again.
   */
  fun setData(categories: List<CategoryHolder>) {
    list.clear()
    list.addAll(categories)
    Log.i(TAG, "$categories")
    notifyDataSetChanged()
  }

  class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(item: CategoryHolder) {
      val categorynameTV = itemView.findViewById<TextView>(R.id.categoryNameTV)
      categorynameTV.text = item.name
      val forumListGV = itemView.findViewById<MyGridView>(R.id.forumListGV)
      // A new grid adapter is built on every bind, so a recycled row always shows the forums of
      // the category it is now bound to.
      forumListGV.adapter = ForumCardAdapter(itemView.context, item.forums)

      // The grid position indexes item.forums directly, which lines up because ForumCardAdapter
      // shows that same list in order.
      itemView.findViewById<MyGridView>(R.id.forumListGV).setOnItemClickListener { _, _, position, _ ->
        navToBoardDetail(item.forums[position].fid)
      }
    }

    private fun navToBoardDetail(fid: Int) {
      App.navigator.gotoBoardDetail(itemView.context,
          fid)
    }
  }

  class ForumCardAdapter(context: Context, data: List<Forum>) : BaseAdapter() {
    private val list = data
    private val ctx = context

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
      // Recycled views are reused. New ones are inflated with no parent, so the grid supplies
      // their layout params.
      val itemView: View =
          convertView
              ?: (ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                  R.layout.list_item_forum_card, null)
      itemView.findViewById<TextView>(R.id.boardNameTV).text = list[position].name
      val iconIV = itemView.findViewById<ImageView>(R.id.boardIconIV)
      loadBoardIcon(iconIV, list[position].icon)

      return itemView
    }

    override fun getItem(position: Int): Forum {
      return list[position]
    }

    override fun getItemId(position: Int): Long {
      return 0
    }

    override fun getCount(): Int {
      return list.size
    }
  }
}
