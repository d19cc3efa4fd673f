/*
 * Immutable record of a user folio: its ringtone tracks, rotation mode and sync state, which
 * defaults to LOCAL with no receipt.
 */
package com.selvefen.cailingringdaily.util

import com.selvefen.cailingringdaily.data.model.Ringtone

data class PersonalFolio(
    val id: String,
    val title: String,
    val coverKey: String,
    val tracks: List<Ringtone>,
    val rotationMode: RotationMode = RotationMode.DAILY,
    val syncReceipt: String? = null,
    val syncStatus: String = "LOCAL",
    val updatedAtMs: Long = System.currentTimeMillis()
)
