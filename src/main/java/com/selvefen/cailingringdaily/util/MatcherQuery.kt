/*
 * Bundles the three enum choices that FolioMatcherEngine scores each ringtone against.
 */
package com.selvefen.cailingringdaily.util

data class MatcherQuery(
    val rhythm: DailyRhythm,
    val timbre: TimbrePreference,
    val intensity: AlertIntensity,
)
