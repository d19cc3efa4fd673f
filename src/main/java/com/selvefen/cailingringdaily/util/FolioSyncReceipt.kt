/*
 * Holds one folio sync outcome, with its time in epoch milliseconds.
 */
package com.selvefen.cailingringdaily.util

data class FolioSyncReceipt(
    val folioId: String,
    val receiptCode: String,
    val status: String,
    val trackCount: Int,
    val syncedAtMs: Long,
)
