/*
 * Requires every subclass fragment to implement its own toolbar refresh.
 */
package com.mivarex.forum.common

import androidx.fragment.app.Fragment

/**
 * 用户Fragment基类。
 */
abstract class BaseFragment : Fragment() {
    abstract fun updateToolbar()
}
