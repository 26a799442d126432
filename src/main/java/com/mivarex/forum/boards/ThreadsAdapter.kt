/*
 * Adapts a list for a RecyclerView and reports the list's size as the row count.
 */
package com.mivarex.forum.boards

import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

class ThreadsAdapter:RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ViewHolder(itemView:View):RecyclerView.ViewHolder(itemView){

    }

    /**
     * Read-only list that callers replace as a whole. It starts empty, so the count is zero until
     * a list is assigned.
     */
    var list:List<Thread> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        TODO("not implemented")
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        TODO("not implemented")
    }
}
