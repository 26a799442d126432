/*
 * Shows a dialog for a list of medal levels: a horizontal RecyclerView of level icons above a
 * detail panel with one medal's image, name, description, event text, total and date. initView
 * wraps each bean in a LevelBean carrying a selected flag, picks the highest earned level as the
 * first selection and stores it in mHighest. MedalLevelBinder reads mHighest to colour each row's
 * line. Tapping an icon runs the listener, which refills the panel, moves the single selected flag
 * and rebinds every row.
 */
package com.mivarex.forum.widget.dialog.medal

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivarex.forum.R
import com.mivarex.forum.data.MedalDetailBean
import com.mivarex.forum.glide.loadCircleBoardIcon
import com.mivarex.forum.widget.dialog.BaseDialog
import kotlinx.android.synthetic.main.item_medal_level.view.*
import kotlinx.android.synthetic.main.layout_dialog_common_medal_unlocked.view.*
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter

class CommonMedalUnlockedDialog : BaseDialog<List<MedalDetailBean>>() {

    companion object

    /**
     * Highest earned level found in initView; rows whose medalLevel is below it get the first line
     * colour, all others the second.
     */
    private var mHighest: MedalDetailBean? = null

    /**
     * initView reads mBean and indexes its first element, so the list must be set and non-empty
     * before the view is inflated.
     */
    override fun onCreateDialogView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.layout_dialog_common_medal_unlocked, container, false)
        initView(view)
        return view
    }

    override fun tag(): String {
        return "CommonMedalUnlockedDialog"
    }

    /**
     * Selection state the binder reads to show or hide the indicator; the click listener keeps
     * exactly one instance selected.
     */
    data class LevelBean(
            var selected: Boolean = false,
            val bean: MedalDetailBean
    )

    private fun initView(view: View) {
        view.imgv_close.setOnClickListener {
            dismiss()
        }

        val list = mBean.map { medalDetailBean -> LevelBean(bean = medalDetailBean) }

        val adapter = MultiTypeAdapter(Items(list)).apply {
            // The lambda receives the tapped LevelBean; selection is matched with === because
            // LevelBean is a data class, and == would also mark any other wrapper with equal
            // fields.
            register(LevelBean::class.java, MedalLevelBinder {

                // 点击响应中，刷新textView
                updateView(view, it.bean)

                // 选中状态更新
                list.forEach { levelBean ->
                    levelBean.selected = it === levelBean
                }

                // 表整体刷新
                notifyDataSetChanged()

            })
        }

        view.rv_levels.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        view.rv_levels.adapter = adapter

        /**
         * The first entry is the start value whatever its status; a later entry replaces it only
         * if its level is higher and its status is 1. For levels 1, 2, 3 with statuses 0, 1, 0 the
         * result is index 1; if no later entry qualifies, index 0 stays selected.
         */
        var max = mBean[0]
        var maxIndex = 0
        // 筛选已获得的最高等级勋章
        mBean.forEachIndexed { index, medalDetailBean ->
            if (medalDetailBean.medalLevel > max.medalLevel) {
                if (medalDetailBean.status == 1) {
                    max = medalDetailBean
                    maxIndex = index
                }
            }
        }

        mHighest = max
        list[maxIndex].selected = true

        //显示最高等级勋章的描述
        updateView(view, max)
    }

    /**
     * Copies one medal's fields into the detail panel; called once for the initial selection and
     * again on every tap.
     */
    private fun updateView(view: View, bean: MedalDetailBean) {
        view.imgv_medal.loadCircleBoardIcon(bean.image)
        view.tv_medal_name.text = bean.medalName
        view.tv_condition.text = bean.description
        view.tv_count_per_day.text = bean.eventText
        view.tv_counts_gained.text = bean.total.toString()
        view.tv_time_gained.text = bean.dateline
    }

    inner class MedalLevelBinder(val listener: (LevelBean) -> Unit) : ItemViewBinder<LevelBean, ViewHolder>() {

        override fun onBindViewHolder(holder: ViewHolder, item: LevelBean) {
            holder.itemView.imgv_icon.loadCircleBoardIcon(item.bean.image)
            // The listener is set again on each bind, so it captures the item this recycled holder
            // currently shows.
            holder.itemView.imgv_icon.setOnClickListener {
                listener.invoke(item)
            }
            // If a bind runs while mHighest is still null, the line colour is left as it was.
            mHighest?.let {
                if (item.bean.medalLevel < it.medalLevel) {
                    holder.itemView.v_line.setBackgroundColor(Color.parseColor("#FFAD00"))
                } else {
                    holder.itemView.v_line.setBackgroundColor(Color.parseColor("#B1B3B3"))
                }
            }

            holder.itemView.imgv_indicator.visibility = if (item.selected) View.VISIBLE else View.GONE

            // The last row hides its line; every other row sets it visible again, because holders
            // are recycled.
            if (holder.adapterPosition == adapter.itemCount - 1) {
                holder.itemView.v_line.visibility = View.GONE
            } else {
                holder.itemView.v_line.visibility = View.VISIBLE
            }

        }

        override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
            return ViewHolder(inflater.inflate(R.layout.item_medal_level, parent, false))
        }

    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
