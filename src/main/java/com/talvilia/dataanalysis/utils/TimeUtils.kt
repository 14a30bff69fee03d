/*
 * Formats a date to the millisecond in the JVM's default time zone, using the locale given.
 */
package com.talvilia.dataanalysis.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtils {
    fun formatDate(date: Date, locale: Locale): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", locale).format(date)
}
