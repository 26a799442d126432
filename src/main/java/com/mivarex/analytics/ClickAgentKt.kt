/*
 * Declares a top-level thread-count constant, exposed to Java as ClickAgentKt.
 */
@file:JvmName("ClickAgentKt")

package com.mivarex.analytics

const val THREAD_COUNT = 3
