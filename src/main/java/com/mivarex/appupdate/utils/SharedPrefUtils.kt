/*
 * Wraps the private preferences file "bs_upgrade" behind a lazily created single instance.
 * getInstance must run before any getter or put call, since they all reach the shared sp through
 * !!. Reads return fixed defaults for missing keys, and every put saves asynchronously with apply.
 * cleanSp erases and deletes the file, then drops the wrapper but keeps sp, so the next
 * getInstance builds a new wrapper around the same SharedPreferences object.
 */
package com.mivarex.appupdate.utils

import android.content.Context
import android.content.SharedPreferences

import com.mivarex.appupdate.main.BsuApplication

/**
 * 存储数据的工具类
 * 使用的是SharedPreferences
 */
class SharedPrefUtils {

    companion object {
        private var sharedPrefUtils: SharedPrefUtils? = null
        private var sp: SharedPreferences? = null

        fun getInstance(context: Context): SharedPrefUtils {
            // Only the null member is rebuilt, so after cleanSp only the wrapper is created again.
            if (null == sharedPrefUtils || null == sp) {
                synchronized(SharedPrefUtils::class.java) {
                    if (null == sharedPrefUtils) {
                        sharedPrefUtils = SharedPrefUtils()
                    }
                    if (null == sp) {
                        // The first caller's context opens the file; context values passed later
                        // are ignored while sp is set.
                        sp = context.getSharedPreferences("bs_upgrade", Context.MODE_PRIVATE)
                    }
                }
            }
            return sharedPrefUtils as SharedPrefUtils
        }
    }


    /**
     * 清除sp
     */
    fun cleanSp() {
        // commit writes synchronously, so the clear is on disk before the file is deleted.
        sp?.edit()?.clear()?.commit()
        BsuApplication.getInstance().myContext!!.deleteSharedPreferences("bs_upgrade")
        sharedPrefUtils = null
    }

    /**
     * 获取Boolean
     */
    fun getBoolean(key: String): Boolean {
        // A missing key reads as true, not false.
        return sp!!.getBoolean(key, true)
    }

    /**
     * 获取string
     */
    fun getString(key: String): String? {
        return sp!!.getString(key, "")
    }

    /**
     * 获取int
     */
    fun getInt(key: String): Int {
        // A missing key and a stored 0 both return 0; getLong below does the same for missing
        // keys.
        return sp!!.getInt(key, 0)
    }

    /**
     * 获取long
     */
    fun getLong(key: String): Long {
        return sp!!.getLong(key, 0)
    }

    /**
     * 获取long有参
     */
    fun getLong(key: String, l: Long): Long {
        return sp!!.getLong(key, l)
    }

    /**
     * 存储string
     */
    fun put(key: String, value: String) {
        // apply updates the in-memory values at once and writes to disk later.
        sp!!.edit().putString(key, value).apply()
    }

    /**
     * 存储long类型
     */
    fun put(key: String, value: Long) {
        sp!!.edit().putLong(key, value).apply()
    }

    /**
     * 存储布尔值
     */
    fun put(key: String, value: Boolean) {
        sp!!.edit().putBoolean(key, value).apply()
    }

    /**
     * 存储int
     */
    fun put(key: String, value: Int) {
        sp!!.edit().putInt(key, value).apply()
    }

}
