/*
 * Keeps user feedback as one JSON array string in private SharedPreferences. submit builds a
 * record with a random UUID and a receipt, puts it before what load returns, trims the list to the
 * cap and writes it through save, so storage stays newest-first. load and save must agree on the
 * field names.
 */
package com.selvefen.cailingringdaily.util

import android.content.Context

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

object FeedbackStore {
    private const val PREFS = "selvefen_feedback_store"
    private const val KEY = "records_json"
    /**
     * On each submit, records beyond the newest 15 are dropped.
     */
    private const val MAX_RECORDS = 15

    fun submit(
        context: Context,
        type: String,
        description: String,
        contact: String,
        nowMs: Long = System.currentTimeMillis()
    ): FeedbackRecord {
        // The receipt is built from the untrimmed description, while the record keeps the trimmed
        // one.
        val receipt = MockFeedbackSyncRepository.buildReceipt(type, description, nowMs)
        val record = FeedbackRecord(
            id = UUID.randomUUID().toString(),
            type = type,
            description = description.trim(),
            contact = contact.trim(),
            receiptCode = receipt,
            createdAtMs = nowMs
        )
        // Newest first, keeping only the most recent records
        val recent = (listOf(record) + load(context)).take(MAX_RECORDS)
        // With 15 already stored, the list holds 16 before take, so the oldest record is lost.
        save(context, recent)
        return record
    }

    fun load(context: Context): List<FeedbackRecord> {
        // A missing string gives an empty list, and any parse error, such as a missing required
        // field, discards every record.
        val raw = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                FeedbackRecord(
                    id = o.getString("id"),
                    type = o.getString("type"),
                    description = o.getString("description"),
                    contact = o.optString("contact", ""),
                    receiptCode = o.getString("receiptCode"),
                    createdAtMs = o.getLong("createdAtMs")
                )
            }
        }.getOrDefault(emptyList())
    }

    private fun save(context: Context, items: List<FeedbackRecord>) {
        val arr = JSONArray()
        items.forEach { r ->
            arr.put(
                JSONObject()
                    .put("id", r.id)
                    .put("type", r.type)
                    .put("description", r.description)
                    .put("contact", r.contact)
                    .put("receiptCode", r.receiptCode)
                    .put("createdAtMs", r.createdAtMs)
            )
        }
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, arr.toString())
            .apply()
    }
}
