/*
 * Shared compile-time constants: page addresses, preference keys, broadcast actions, package names
 * with version numbers, log tags and app ids. Because each is const, its value is inlined into
 * callers, so code that uses it must be recompiled after a change.
 */
package com.mivarex.forum.utils

const val pointDetails = "https://taskcenter.forum.example/task/app/points/detail/page/v1"
const val taskCenter = "https://taskcenter.forum.example/task/app/page/v1"

const val IS_LOGIN_FIRST = "isLoginFirst"
const val IS_BG_LOGIN = "IS_BG_LOGIN"
const val FORUM_APPID = "YOUR_FORUM_APP_ID"

/**
 * The stored string is the key, not the constant name, so changing a value leaves earlier saved
 * data under the old key.
 */
const val PREF_KEY_SEARCH_HISTORY="com.mivarex.PREF_KEY_SEARCH_HISTORY"
const val PREF_KEY_BOARDS="com.mivarex.PREF_KEY_CATEGORY_LIST"
const val PREF_KEY_BOARDS_VERSION="com.mivarex.PREF_KEY_CATEGORY_LIST_VERSION"
const val PREF_KEY_HOME_FIRST_PAGE = "com.mivarex.PREF_KEY_HOME_FIRST_PAGE"

const val PREF_KEY_ACCOUNT_USERINFO = "com.mivarex.forum.PREF_ACCOUNT_USERINFO"

const val XIAOMI_ACCOUNT_APP_ID = 0L
const val XIAOMI_ACCOUNT_REDIRECT_URI = "http://bbs.forum.example"

/**
 * An action must match exactly between sender and receiver for the broadcast to arrive.
 */
const val BROADCAST_ACTION_LOGIN_OK = "com.mivarex.bsaccount.broadcast.ACTION.LOGIN_OK"
const val BROADCAST_ACTION_LOGOUT = "com.mivarex.bsaccount.broadcast.ACTION.LOGOUT"

const val PERMISSION_GET_ACCOUNTS_PRIVILEGED = "android.permission.GET_ACCOUNTS_PRIVILEGED"

const val BLACK_SHARK_ACCOUNT_PACKAGE = "com.mivarex.bsaccount"
const val BLACK_SHARK_ACCOUNT_VERSION = 7
const val BLACK_SHARK_SERVE_PACKAGE = "com.mivarex.aftersaleservice"
const val BLACK_SHARK_SERVE_MIN_VERSION = 3
const val BLACK_SHARK_ACCOUNT_BIND_PACKAGE = "com.mivarex.account"
const val BLACK_SHARK_ACCOUNT_BIND_VERSION = 8

const val VTAG = "DevTag"
const val VTAG_H = "DevTag.Http"

const val AD_APP_ID = "YOUR_AD_APP_ID"
const val AD_OPEN_SCREEN_AD_ID = "YOUR_AD_OPEN_SCREEN_AD_ID"

const val bsAccountNickName="bsAccountNickName"
