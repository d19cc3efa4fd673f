/*
 * Pairs a ringtone with its score, which scoreSingle sets in 60..99, and its reason texts.
 */
package com.selvefen.cailingringdaily.util

import com.selvefen.cailingringdaily.data.model.Ringtone

data class MatchedRingtone(
    val ringtone: Ringtone,
    val score: Int,
    val reasons: List<String>,
    val reasonSummary: String,
)
