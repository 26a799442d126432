/*
 * Binds one experience record row. The base binding runs first, then this sets a fixed title, the
 * record text and date, the value colour and the HTML-unescaped value.
 */
package com.mivarex.forum.my

import android.widget.TextView
import com.mivarex.forum.R
import com.mivarex.forum.data.UserPointsAndExItemDetailBean
import me.drakeet.multitype.MultiTypeAdapter
import org.apache.commons.lang.StringEscapeUtils

class UserExDetailItemViewHolder(multiTypeAdapter: MultiTypeAdapter)
    : UserPointsAndExDetailItemBaseViewHolder(multiTypeAdapter) {

    override fun onBindViewHolder(holder: ViewHolder, item: UserPointsAndExItemDetailBean) {
        // The base binding runs first, so the assignments below override anything it set on the
        // same views.
        super.onBindViewHolder(holder, item)
        itemView?.run {
            findViewById<TextView>(R.id.userPointsItemTitleTv).text = resources.getString(R.string.experience_detail)
            findViewById<TextView>(R.id.userPointsItemOperateTv)?.text = item.text
            findViewById<TextView>(R.id.userPointsItemTimeTv)?.text = item.dateline
            // The value colour is fixed here.
            findViewById<TextView>(R.id.userPointsItemValueTv).setTextColor(context.getColor(R.color.title_text))
            // The value is HTML-unescaped before display, so "&amp;" shows as "&".
            findViewById<TextView>(R.id.userPointsItemValueTv).text = StringEscapeUtils.unescapeHtml(item.update)
        }
    }
}
