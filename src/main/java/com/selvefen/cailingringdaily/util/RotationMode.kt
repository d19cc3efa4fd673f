/*
 * Maps stored string keys to ring-change strategies, each carrying a user-facing label.
 */
package com.selvefen.cailingringdaily.util

/**
 * 换铃策略。
 */
enum class RotationMode(
    val key: String,
    val label: String
) {
    DAILY("daily", "每日轮换"),
    WEEKDAY("weekday", "工作日轮换"),
    MANUAL("manual", "手动固定");

    companion object {
        fun fromKey(key: String?): RotationMode {
            // Null, unknown or wrong-case keys all fall back to DAILY, so callers always get a
            // mode.
            return entries.firstOrNull { it.key == key } ?: DAILY
        }
    }
}
