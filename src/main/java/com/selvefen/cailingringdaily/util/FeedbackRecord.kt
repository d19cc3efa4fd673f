/*
 * One saved feedback entry, with receipt code and epoch-millisecond timestamp.
 */
package com.selvefen.cailingringdaily.util

data class FeedbackRecord(
    val id: String,
    val type: String,
    val description: String,
    val contact: String,
    val receiptCode: String,
    val createdAtMs: Long
)
