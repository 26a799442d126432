/*
 * Supplies a ViewPager with fragments in the order they were added, one page per fragment, with
 * titles taken from two fixed strings: hot first, then latest.
 */
package com.mivarex.forum.forums

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.mivarex.forum.R

import java.util.ArrayList

class ForumFilterViewPagerAdapter(context: Context, fm: FragmentManager) :
    FragmentPagerAdapter(fm) {

    private val mFragmentList = ArrayList<Fragment>()
    /**
     * Titles are matched to pages by position, so position 0 gets the hot title and position 1 the
     * latest title.
     */
    private val mTitles = arrayOf<String>(
        context.getString(R.string.tab_board_hot),
        context.getString(R.string.tab_board_latest))

    fun addFragment(fragment: Fragment) {
        mFragmentList.add(fragment)
    }

    override fun getItem(position: Int): Fragment {
        return mFragmentList[position]
    }

    override fun getCount(): Int {
        return mFragmentList.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return mTitles[position]
    }
}
