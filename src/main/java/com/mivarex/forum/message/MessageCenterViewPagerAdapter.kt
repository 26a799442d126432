/*
 * Supplies message center pages to a ViewPager from fragments added in order through addFragment.
 * The three titles are fixed in the order comment, like, chat. getCount follows the added
 * fragments, so getPageTitle has a title only for positions 0 to 2.
 */
package com.mivarex.forum.message

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.mivarex.forum.R

class MessageCenterViewPagerAdapter(context: Context, fm: FragmentManager) : FragmentPagerAdapter(fm) {
    private val mFragments = ArrayList<Fragment>()
    private val mTitles = arrayOf(
        context.getString(R.string.tab_mc_comment),
        context.getString(R.string.tab_mc_like),
        context.getString(R.string.tab_mc_chat)
    )

    override fun getCount(): Int {
        return mFragments.size
    }

    fun addFragment(fragment: Fragment) {
        mFragments.add(fragment)
    }

    override fun getItem(position: Int): Fragment {
        return mFragments[position]
    }

    override fun getPageTitle(position: Int): CharSequence {
        return mTitles[position]
    }
}
