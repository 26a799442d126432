/*
 * Binder for the header row of the points page: it inflates item_user_points_top and shows the
 * user's total_points as text.
 */
package com.mivarex.forum.my

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mivarex.forum.R
import com.mivarex.forum.data.UserPointsBean
import kotlinx.android.synthetic.main.item_user_points_top.view.*
import me.drakeet.multitype.ItemViewBinder

/**
 * 描述 积分页顶部的holder
 */
class UserPointsTopViewHolder : ItemViewBinder<UserPointsBean, UserPointsTopViewHolder.ViewHolder>() {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * item的根布局视图初始化
     */
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val root = inflater.inflate(R.layout.item_user_points_top, parent, false)
        return ViewHolder(root)
    }

    /**
     * item的具体视图显示和数据绑定处理
     */
    override fun onBindViewHolder(holder: ViewHolder, item: UserPointsBean) {
        // run scopes the block to the row view, so the synthetic view reference below resolves
        // against this row.
        holder.itemView.run {
            userPointsMyPointsTv.text = item.total_points.toString()
        }
    }
}
