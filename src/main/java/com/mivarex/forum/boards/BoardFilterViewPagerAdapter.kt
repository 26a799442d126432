/*
 * Feeds a ViewPager with fragments in the order they are added and titles them from a fixed list
 * of three strings. Page count follows the fragment list, but titles are taken by the same index.
 */
package com.mivarex.forum.boards

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.mivarex.forum.R

import java.util.ArrayList

class BoardFilterViewPagerAdapter(context: Context, fm: FragmentManager)
  : FragmentPagerAdapter(fm) {
  private val mFragmentList = ArrayList<Fragment>()

  /**
   * The titles are indexed by position, so fragments must be added as digest, hot, latest, and no
   * more than three.
   */
  private val mTitles: Array<String> = arrayOf(
      context.getString(R.string.tab_board_digest),
      context.getString(R.string.tab_board_hot),
      context.getString(R.string.tab_board_latest))

  override fun getItem(position: Int): Fragment {
    return mFragmentList[position]
  }

  override fun getCount(): Int {
    return mFragmentList.size
  }

  fun addFragment(fragment: Fragment) {
    mFragmentList.add(fragment)
  }

  override fun getPageTitle(position: Int): CharSequence? {
    return mTitles[position]
  }
}
