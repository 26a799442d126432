/*
 * Shows the bean's title and its Option list as tappable rows in a RecyclerView, through
 * MultiTypeAdapter. Tapping a row reports the click to the analytics helper, dismisses the dialog
 * and then passes that Option to the selection listener. The negative button only reports the
 * click and dismisses. The listener is read once, when initView builds the binder, so it has to be
 * set before the view is created.
 */
package com.mivarex.forum.widget.dialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.R
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter

class MultiSelectDialog : BaseDialog<MultiSelectBean>(){

    /**
     * A value assigned after the view exists never reaches the rows, because each OptionBinder
     * keeps the value it was given.
     */
    var mOnSelectedListener: OnSelectedListener? = null

    override fun onCreateDialogView(inflater: LayoutInflater,
                                    container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.layout_dialog_multi_selcet, container, false)
        initView(view)
        return view
    }

    private fun initView(view: View) {
        val title = view.findViewById<TextView>(R.id.tv_title)
        title.text = mBean.title
        // Rows appear in the order of mBean.options, and Option is the only type registered with
        // the adapter.
        val items = Items(mBean.options)
        val adapter = MultiTypeAdapter(items)
        adapter.register(Option::class.java, OptionBinder(mOnSelectedListener))
        view.findViewById<RecyclerView>(R.id.rv_options).layoutManager = LinearLayoutManager(view.context)
        view.findViewById<RecyclerView>(R.id.rv_options).adapter = adapter
        view.findViewById<Button>(R.id.btn_negative).setOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            dismiss()
        }
    }

    override fun tag(): String {
        return "TextEditDialog"
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * This is declared inner so that row clicks can call the enclosing dialog's dismiss().
     */
    inner class OptionBinder(val listener: OnSelectedListener?) : ItemViewBinder<Option, ViewHolder>(){
        override fun onCreateViewHolder(inflater: LayoutInflater,
                                        parent: ViewGroup): ViewHolder {
            val view = inflater.inflate(R.layout.item_multi_select_option, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, item: Option) {
            val tvDesc = holder.itemView.findViewById<TextView>(R.id.tv_option)
            tvDesc.text = item.desc
            holder.itemView.setOnClickListener {
                BsAutoTrackHelper.trackViewOnClick(it)
                // Dismissal is requested before the listener runs, so the listener should not rely
                // on the dialog still being on screen.
                dismiss()
                listener?.onSelected(item)
            }
        }
    }

    interface OnSelectedListener{
        fun onSelected(option: Option)
    }

    companion object
}
