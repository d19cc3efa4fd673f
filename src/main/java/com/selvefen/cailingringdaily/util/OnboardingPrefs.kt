/*
 * Stores the onboarding-completed flag. Every read or write goes through prefs(), which runs a
 * one-time migration before returning the current preferences.
 */
package com.selvefen.cailingringdaily.util

import android.content.Context
import android.content.SharedPreferences

/**
 * 首次使用引导完成标记。
 * 首次读取时从旧偏好文件 [LEGACY_PREFS] 迁移完成状态。
 */
object OnboardingPrefs {
    private const val PREFS = "selvefen_cailingringdaily"
    private const val LEGACY_PREFS = "xingyaolingshengji"
    private const val KEY_DONE = "onboarding_completed"
    private const val KEY_MIGRATED = "migrated_from_legacy"

    private fun prefs(context: Context): SharedPreferences {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The migrated marker is set even when nothing is copied, so later calls skip the legacy
        // lookup.
        if (!p.getBoolean(KEY_MIGRATED, false)) {
            val legacy = context.applicationContext.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
            val edit = p.edit().putBoolean(KEY_MIGRATED, true)
            // A value already in the new file wins; the legacy value is copied only when the new
            // file has none.
            if (!p.contains(KEY_DONE) && legacy.contains(KEY_DONE)) {
                edit.putBoolean(KEY_DONE, legacy.getBoolean(KEY_DONE, false))
            }
            edit.apply()
        }
        return p
    }

    fun isCompleted(context: Context): Boolean =
        prefs(context).getBoolean(KEY_DONE, false)

    fun setCompleted(context: Context) {
        prefs(context).edit().putBoolean(KEY_DONE, true).apply()
    }
}
