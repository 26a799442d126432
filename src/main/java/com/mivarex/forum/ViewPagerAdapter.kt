/*
 * Backs a ViewPager with a plain list of fragments. addFragment appends to the list, and page N
 * shows the Nth fragment added.
 */
package com.mivarex.forum

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class ViewPagerAdapter (
    fm: FragmentManager
) : FragmentPagerAdapter(fm) {
    /**
     * getItem indexes this list directly, so a position at or beyond the added count throws
     * IndexOutOfBoundsException.
     */
    private val mFragmentList = ArrayList<Fragment>()
    fun addFragment(fragment: Fragment) {
        mFragmentList.add(fragment)
    }

    override fun getCount(): Int {
        return mFragmentList.size
    }

    override fun getItem(position: Int): Fragment {
        return mFragmentList[position]
    }
}
