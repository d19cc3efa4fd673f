/*
 * Builds a feedback receipt string from the day and a hash of type, description and time, so the
 * same inputs always give the same code.
 */
package com.selvefen.cailingringdaily.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object MockFeedbackSyncRepository {

    fun buildReceipt(
        type: String,
        description: String,
        nowMs: Long = System.currentTimeMillis(),
    ): String {
        // The formatter uses the JVM default time zone, so the same instant can yield a different
        // day in another zone.
        val fmt = SimpleDateFormat("yyyyMMdd", Locale.US)
        val day = fmt.format(Date(nowMs))
        var hash = (type + "|" + description + "|" + nowMs).hashCode().toLong()
        if (hash < 0) hash = -hash
        val token = StringBuilder(4)
        // Each step takes the low hex digit of the hash, then divides by 16 and adds 5 before
        // taking the next digit.
        repeat(4) {
            token.append(hexChars[(hash % 16).toInt()])
            hash = hash / 16 + 5
        }
        return "FB-YY-$day-$token"
    }

    private val hexChars = "0123456789ABCDEF"
}
