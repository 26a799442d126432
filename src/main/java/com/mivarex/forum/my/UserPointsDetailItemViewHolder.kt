/*
 * Binds a points-detail row. After the base class decides whether the title is visible, it sets
 * the title text, the operation, the time and the reward value, with a color that depends on the
 * sign of the reward.
 */
package com.mivarex.forum.my

import android.graphics.Color
import com.mivarex.forum.R
import com.mivarex.forum.data.UserPointsAndExItemDetailBean
import kotlinx.android.synthetic.main.item_user_points_detail_item.view.*
import me.drakeet.multitype.MultiTypeAdapter

/**
 * 描述 积分明细的holder
 */
class UserPointsDetailItemViewHolder(multiTypeAdapter: MultiTypeAdapter) : UserPointsAndExDetailItemBaseViewHolder(multiTypeAdapter) {

    /**
     * item的具体视图显示和数据绑定处理
     */
    override fun onBindViewHolder(holder: ViewHolder, item: UserPointsAndExItemDetailBean) {
        super.onBindViewHolder(holder, item)
        this.itemView?.run {
            userPointsItemTitleTv.text = resources.getString(R.string.points_detail)
            userPointsItemOperateTv?.text = item.operation
            userPointsItemTimeTv?.text = item.dateline
            val reward = item.reward
            //负值使用正文颜色，其他显示橙色
            if (reward != null && reward.isNotBlank()) {
                // Any "-" in the string counts as negative, so "-20" uses the body text color,
                // while "20" or "+20" is shown in orange.
                if (reward.contains("-")) {
                    userPointsItemValueTv.setTextColor(context.getColor(R.color.body_text))
                } else {
                    userPointsItemValueTv.setTextColor(Color.parseColor("#FFAD00"))
                }
                userPointsItemValueTv.text = reward
            }
        }
    }
}
