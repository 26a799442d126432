/*
 * Binds a Banner list entry to a BannerView carousel in a multitype RecyclerView adapter and logs
 * analytics for views and clicks. On each bind, a view factory builds every page: it loads the
 * image, and shows a label only for game promotions that carry tag content. A click on a page goes
 * through onBannerItemClicked, which picks a navigator destination by banner type and logs a click
 * event. A page-change listener logs a view event for each selected page. The factory and listener
 * are set before the data list is handed over and the carousel is started.
 */
package com.mivarex.forum.home

import android.content.Context
import androidx.viewpager.widget.ViewPager
import androidx.recyclerview.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.mivarex.analytics.ClickAgent
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.data.Banner
import com.mivarex.forum.data.BannerItem
import com.mivarex.forum.glide.loadContentImage

import ezy.ui.view.BannerView

import kotlinx.android.synthetic.main.home_banner.view.*

import me.drakeet.multitype.ItemViewBinder

/**
 Banner
 */
class BannerBinder : ItemViewBinder<Banner, BannerBinder.ViewHolder>() {

    companion object {
        val TAG = "Banner"

        /**
         * These codes are compared with BannerItem.type. 0 opens jumpurl in a browser, 1 opens
         * thread tid, and 2 opens the promotion for pkgname. Type 2 is the only one that reports a
         * package name and shows a label.
         */
        const val TYPE_BANNER_URL_PROMOTION = 0
        const val TYPE_BANNER_POST_PROMOTION = 1
        const val TYPE_BANNER_GAME_PROMOTION = 2
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.home_banner, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: Banner) {
        (holder.itemView.backdropBV as BannerView<BannerItem>).setViewFactory(object : BannerView.ViewFactory<BannerItem> {
            override fun create(item: BannerItem?, position: Int, container: ViewGroup): View {
                val itemView = LayoutInflater.from(container.context).inflate(R.layout.item_home_banner, container, false)
                itemView.findViewById<ImageView>(R.id.banner_iv)?.loadContentImage(item!!.image)
                val labelTV = itemView.findViewById<TextView>(R.id.labelTV)
                // The label starts hidden, so it becomes visible only when a game promotion has a
                // tag with non-null content.
                labelTV.visibility = View.GONE
                if (item!!.type == TYPE_BANNER_GAME_PROMOTION) {
                    val labelTag = item.tag
                    if (labelTag != null && labelTag.content != null) {
                        labelTV.text = labelTag.content
                        labelTV.visibility = View.VISIBLE
                    }
                } else {
                    labelTV.visibility = View.GONE
                }

                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        onBannerItemClicked(holder.itemView.context, item)
                    }
                })

                return itemView
            }

        })

        holder.itemView.backdropBV.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            // This listener does not report the first page as selected when it first appears. So
            // the first onPageScrolled call at offset zero reports page 0 once. Each bind creates
            // a new listener, so each carousel gets its own flag.
            var isFirst: Boolean = true;
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                if (isFirst && positionOffset.toInt() == 0 && positionOffsetPixels == 0) {
                    onPageSelected(0);
                    isFirst = false;
                }
            }

            override fun onPageSelected(position: Int) {
                Log.d(TAG, "on Banner-$position selected");
                // position indexes the bound Banner's data, which is the same list given to
                // setDataList below.
                val bannerItem = item.data!![position]
                val properties = mutableMapOf<String, String>()
                properties["banner_id"] = bannerItem.id.toString()
                // The package key is always present in the event: pkgname for game promotions, and
                // an empty string for the other types.
                if (bannerItem.type == TYPE_BANNER_GAME_PROMOTION) {
                    properties["package"] = bannerItem.pkgname
                } else {
                    properties["package"] = ""
                }

                ClickAgent.getInstance(holder.itemView.context).onEvent("1570000", properties)
            }

        })

        (holder.itemView.backdropBV as BannerView<BannerItem>).setDataList(item.data)
        (holder.itemView.backdropBV as BannerView<BannerItem>).start()
    }

    internal fun onBannerItemClicked(context: Context, item: BannerItem?) {
        // A null item navigates nowhere and logs nothing.
        item?.let {
            val properties = mutableMapOf<String, String>()
            properties["banner_id"] = item.id.toString()
            if (it.type == TYPE_BANNER_URL_PROMOTION) {
                properties["package"] = ""
                App.navigator.viewUrlInBrowser(context, it.jumpurl)
            } else if (it.type == TYPE_BANNER_POST_PROMOTION) {
                properties["package"] = ""
                App.navigator.gotoThreadDetail(context, it.tid)
            } else if (it.type == TYPE_BANNER_GAME_PROMOTION) {
                properties["package"] = it.pkgname
                App.navigator.gotoPromotion(context, it.pkgname)
            }

            // A type other than 0, 1 or 2 also navigates nowhere, but it still logs this event,
            // with only banner_id and no package entry.
            ClickAgent.getInstance(context).onEvent("1570001", properties)
        }
    }


}
