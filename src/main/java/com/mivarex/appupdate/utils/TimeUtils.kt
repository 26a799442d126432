/*
 * Formats epoch milliseconds as text and builds calendars, both with the China locale.
 * parseFormatted returns an empty string for a null time and builds a new SimpleDateFormat on each
 * call.
 */
package com.mivarex.appupdate.utils

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 时间格式化
 */
object TimeUtils {

    fun parseFormatted(millis: Long?, pattern: String): String {
        return if (millis == null) "" else millis2String(millis, SimpleDateFormat(pattern, Locale.CHINA))
    }

    fun getCalendar(millis: Long): Calendar {
        val calendar = Calendar.getInstance(Locale.CHINA)
        calendar.timeInMillis = millis
        return calendar
    }

    fun millis2String(millis: Long, format: DateFormat): String = format.format(Date(millis))
}
