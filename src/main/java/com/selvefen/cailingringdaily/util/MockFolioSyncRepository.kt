/*
 * Produces simulated folio sync receipts. syncFolio suspends briefly, then buildSyncReceipt
 * derives a code from the folio fields and the timestamp and wraps it in a receipt marked SYNCED.
 * The code is deterministic for identical inputs, and isValidReceiptFormat accepts exactly the
 * shape that buildReceiptCode emits.
 */
package com.selvefen.cailingringdaily.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlinx.coroutines.delay

object MockFolioSyncRepository {
    private val receiptPattern = Regex("^SYN-YH-\\d{8}-[0-9A-F]{4}$")
    private const val HEX_CHARS = "0123456789ABCDEF"

    suspend fun syncFolio(
        folioId: String,
        folioTitle: String,
        trackCount: Int,
        nowMs: Long = System.currentTimeMillis()
    ): FolioSyncReceipt {
        delay(400)
        return buildSyncReceipt(folioId, folioTitle, trackCount, nowMs)
    }

    fun buildSyncReceipt(
        folioId: String,
        folioTitle: String,
        trackCount: Int,
        nowMs: Long = System.currentTimeMillis()
    ): FolioSyncReceipt {
        val code = buildReceiptCode(folioId, folioTitle, trackCount, nowMs)
        return FolioSyncReceipt(
            folioId,
            code,
            "SYNCED",
            trackCount,
            nowMs
        )
    }

    fun isValidReceiptFormat(code: String): Boolean = receiptPattern.matches(code)

    fun buildReceiptCode(
        folioId: String,
        folioTitle: String,
        trackCount: Int,
        nowMs: Long = System.currentTimeMillis()
    ): String {
        // Formatting in UTC keeps the date segment independent of the device time zone.
        val df = SimpleDateFormat("yyyyMMdd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val day = df.format(Date(nowMs))
        val raw = "$folioId|$folioTitle|$trackCount|$nowMs"
        // Widening to Long before abs keeps even Int.MIN_VALUE non-negative.
        val hash = abs(raw.hashCode().toLong())
        val suffix = buildString {
            var current = hash
            repeat(4) {
                val index = (current % HEX_CHARS.length).toInt()
                append(HEX_CHARS[index])
                // Each step takes the low hex digit, then divides by 16 and adds 7; for example,
                // hash 100 yields 4, D, 7, 7, giving 4D77.
                current = current / HEX_CHARS.length + 7
            }
        }
        return "SYN-YH-$day-$suffix"
    }
}
