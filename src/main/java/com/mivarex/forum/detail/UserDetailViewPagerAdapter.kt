/*
 * Feeds the user-detail pager with the fragments the activity adds, in order, and with a fixed
 * title list chosen once from the uid. Titles are looked up by position, so the activity must add
 * exactly as many fragments as there are titles, in matching order.
 */
package com.mivarex.forum.detail

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.mivarex.forum.R

class UserDetailViewPagerAdapter(context: Context, fm: FragmentManager, uid: Long)
    : FragmentPagerAdapter(fm) {
    private val fragmentList = ArrayList<Fragment>()
    /**
     * Two titles (posts, likes) for a positive uid and three (posts, replies and comments, likes)
     * otherwise; getPageTitle indexes this array directly.
     */
    private val titles: Array<String>

    init {
        titles = if (uid > 0) {
            arrayOf(context.getString(R.string.tab_ud_post),
                    context.getString(R.string.tab_ud_like))
        }
        else {
            arrayOf(context.getString(R.string.tab_ud_post),
                    context.getString(R.string.tab_ud_reply_comment),
                    context.getString(R.string.tab_ud_like))
        }
    }

    /**
     * Must be called before the adapter is attached, because nothing here tells the pager about
     * later additions.
     */
    fun addFragment(fragment: Fragment) {
        fragmentList.add(fragment)
    }

    override fun getCount(): Int {
        return fragmentList.size
    }

    override fun getItem(position: Int): Fragment {
        return fragmentList[position]
    }

    override fun getPageTitle(position: Int): CharSequence {
        return titles[position]
    }
}
