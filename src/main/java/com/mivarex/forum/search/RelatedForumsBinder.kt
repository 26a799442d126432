/*
 * Shows a RelatedForumList as a card holding a nested horizontal list with one entry per Forum.
 * Each bind builds a new MultiTypeAdapter and Items, registers RelatedForumBinder for Forum,
 * attaches the adapter and a horizontal LinearLayoutManager to the card's listRV, then adds the
 * forums and refreshes the adapter.
 */
package com.mivarex.forum.search

import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mivarex.forum.R
import com.mivarex.forum.data.Forum
import com.mivarex.forum.data.RelatedForumList

import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter
import me.drakeet.multitype.MultiTypeAsserts

class RelatedForumsBinder : ItemViewBinder<RelatedForumList, RelatedForumsBinder.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, item: RelatedForumList) {
        val adapter = MultiTypeAdapter()
        val items = Items()
        val context = holder.itemView.context
        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = RecyclerView.HORIZONTAL
        // Registration has to happen before the items are checked below, because
        // assertAllRegistered fails for any item whose class has no registered binder.
        adapter.register(Forum::class.java, RelatedForumBinder())
        adapter.items = items
        holder.itemView.findViewById<RecyclerView>(R.id.listRV).run {
            layoutManager = linearLayoutManager
            setAdapter(adapter)
            MultiTypeAsserts.assertHasTheSameAdapter(this, adapter)
        }

        items.addAll(item.forums)
        // The check runs only when there are forums, so a RelatedForumList with no forums still
        // binds and leaves the strip empty.
        if (items.isNotEmpty()) {
            MultiTypeAsserts.assertAllRegistered(adapter, items)
        }
        adapter.notifyDataSetChanged()
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val root = inflater.inflate(R.layout.card_related_forums, parent, false)
        return ViewHolder(root)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
