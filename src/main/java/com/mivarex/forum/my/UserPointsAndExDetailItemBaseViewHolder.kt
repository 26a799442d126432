/*
 * Shared binder for detail rows. It inflates the common row layout and shows the section title
 * only at the start of a run of rows with the same view type, so consecutive rows of one kind
 * share a single heading. Subclasses call super.onBindViewHolder first, then fill in their fields
 * through itemView.
 */
package com.mivarex.forum.my

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mivarex.forum.R
import com.mivarex.forum.data.UserPointsAndExItemDetailBean
import kotlinx.android.synthetic.main.item_user_points_detail_item.view.*
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.MultiTypeAdapter

/**
 * 描述 积分交易明细和经值明细页面的共同holder
 */
abstract class UserPointsAndExDetailItemBaseViewHolder(private var multiTypeAdapter: MultiTypeAdapter) : ItemViewBinder<UserPointsAndExItemDetailBean, UserPointsAndExDetailItemBaseViewHolder.ViewHolder>() {
    /**
     * Holds the view of the holder bound most recently, so subclasses can read it only right after
     * calling super.onBindViewHolder within the same bind.
     */
    protected var itemView: View? = null
        private set

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * item的根布局视图初始化
     */
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val root = inflater.inflate(R.layout.item_user_points_detail_item, parent, false)
        return ViewHolder(root)
    }

    /**
     * item的具体视图显示和数据绑定处理
     */
    override fun onBindViewHolder(holder: ViewHolder, item: UserPointsAndExItemDetailBean) {
        this.itemView = holder.itemView
        this.itemView?.run {
            //不在头部时，与上一项类型相同则隐藏标题
            if (multiTypeAdapter != null && getPosition(holder) > 0) {
                val itemType = multiTypeAdapter.getItemViewType(getPosition(holder))
                val perType: Int? = multiTypeAdapter?.getItemViewType(getPosition(holder) - 1)
                if (perType == itemType) {
                    //隐藏标题
                    userPointsItemTitleTv?.visibility = View.GONE
                } else {
                    //显示标题
                    userPointsItemTitleTv?.visibility = View.VISIBLE
                }
            } else if (multiTypeAdapter == null) {
                //不显示标题
                userPointsItemTitleTv?.visibility = View.GONE
            } else {
                //显示标题
                userPointsItemTitleTv?.visibility = View.VISIBLE
            }
        }
    }
}
