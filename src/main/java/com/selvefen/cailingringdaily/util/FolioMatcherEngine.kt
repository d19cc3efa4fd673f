/*
 * Ranks ringtones against a three-part query and picks a rotation track by calendar day. matchTop
 * runs scoreSingle over a deduplicated catalog. scoreSingle gives the parsed duration and
 * lowercased text to three scorers, each capped through keywordBonus, then blends the results with
 * fixed weights and a small repeatable offset. pickRotationTrack is independent, and the object
 * holds no state.
 */
package com.selvefen.cailingringdaily.util

import com.selvefen.cailingringdaily.data.model.Ringtone
import kotlin.math.abs

object FolioMatcherEngine {

    fun matchTop(
        catalog: List<Ringtone>,
        query: MatcherQuery,
        limit: Int = 5,
    ): List<MatchedRingtone> {
        if (catalog.isEmpty() || limit <= 0) return emptyList()
        // distinctBy keeps the first ringtone seen for each id. Equal scores fall back to
        // ascending id, so repeated calls return the same order.
        return catalog
            .distinctBy { it.id }
            .map { scoreSingle(it, query) }
            .sortedWith(
                compareByDescending<MatchedRingtone> { it.score }
                    .thenBy { it.ringtone.id },
            )
            .take(limit)
    }

    fun scoreSingle(ringtone: Ringtone, query: MatcherQuery): MatchedRingtone {
        // Lowercasing lets Latin keywords such as dj and remix match any case.
        val text = "${ringtone.title} ${ringtone.artist} ${ringtone.lyric}".lowercase()
        val duration = parseDurationSeconds(ringtone.duration)

        val rhythm = scoreRhythm(text, duration, ringtone.playCount, query.rhythm)
        val timbre = scoreTimbre(text, duration, query.timbre)
        val intensity = scoreIntensity(text, duration, ringtone.playCount, query.intensity)

        // The offset depends only on the id and the query's enum ordinals, so it is repeatable and
        // always falls in 0..5.
        val seed = abs((ringtone.id * 17 + query.rhythm.ordinal * 7 + query.timbre.ordinal * 13 + query.intensity.ordinal * 5) % 6)
        // Example: rhythm 80, timbre 75 and intensity 68 give (3200+2625+1700)/100 = 75 with
        // integer division, and seed 3 makes it 78. Sub-scores lie in 55..98, so the clamp lifts
        // low totals to 60 and caps 103 at 99.
        val raw = (rhythm * 40 + timbre * 35 + intensity * 25) / 100 + seed
        val score = raw.coerceIn(60, 99)

        val reasons = listOf(
            "契合「${query.rhythm.label}」",
            "偏好「${query.timbre.label}」",
            "适配「${query.intensity.label}」",
        )

        val summary = "${query.rhythm.label} · ${query.timbre.label} · ${query.intensity.label}"

        return MatchedRingtone(
            ringtone = ringtone,
            score = score,
            reasons = reasons,
            reasonSummary = summary,
        )
    }

    fun pickRotationTrack(
        tracks: List<Ringtone>,
        mode: RotationMode,
        dayOfYear: Int,
        dayOfWeek: Int,
        manualIndex: Int = 0,
    ): Ringtone? {
        if (tracks.isEmpty()) return null
        val index = when (mode) {
            // A manual index is clamped into range, not wrapped.
            RotationMode.MANUAL -> manualIndex.coerceIn(0, tracks.size - 1)
            // floorMod keeps the index non-negative even for a negative day.
            RotationMode.DAILY -> Math.floorMod(dayOfYear, tracks.size)
            RotationMode.WEEKDAY -> {
                // Days 1..5 map to indices 0..4 modulo size. Day 6 takes the last track and any
                // other value takes the second to last. For example, size 3 with day 7 gives index
                // 1, and size 1 always gives 0.
                if (dayOfWeek in 1..5) Math.floorMod(dayOfWeek - 1, tracks.size)
                else Math.floorMod(tracks.size - (if (dayOfWeek == 6) 1 else 2), tracks.size)
            }
        }
        return tracks[index]
    }

    private fun scoreRhythm(text: String, durationSec: Int, plays: Int, rhythm: DailyRhythm): Int {
        // Each branch starts at 70, adds keyword hits and one duration or play-count bonus, then
        // clamps, so 70+24+10 = 104 becomes 98.
        return when (rhythm) {
            DailyRhythm.MORNING_EFFICIENCY -> 70 + keywordBonus(text, listOf("花", "晨", "光", "早", "清", "晴", "风", "亮", "元气", "流行"), 6)
                .let { if (durationSec in 20..46) it + 10 else it }
            DailyRhythm.GENTLE_COMMUTE -> 70 + keywordBonus(text, listOf("流行", "风", "云", "畅谈", "路", "暖", "轻", "想", "爱", "茶"), 6)
                .let { if (durationSec in 30..52) it + 10 else it }
            DailyRhythm.NIGHT_SERENE -> 70 + keywordBonus(text, listOf("晚安", "失眠", "夜", "静", "遐想", "月", "梦", "缠绵", "安", "雨"), 7)
                .let { if (durationSec >= 40) it + 8 else it }
            DailyRhythm.LIVELY_SOCIAL -> 70 + keywordBonus(text, listOf("dj", "奢香", "民族", "风", "山", "燃", "舞", "热", "电", "摇"), 7)
                .let { if (plays > 500) it + 8 else it }
        }.coerceIn(55, 98)
    }

    private fun scoreTimbre(text: String, durationSec: Int, timbre: TimbrePreference): Int {
        // Timbre scoring has the same shape with a base of 68, but only the minimal-chime branch
        // adds a duration bonus.
        return when (timbre) {
            TimbrePreference.BRIGHT_STRINGS -> 68 + keywordBonus(text, listOf("花", "琴", "弦", "雅", "清", "亮", "风", "笛", "纯音"), 7)
            TimbrePreference.RHYTHM_ELECTRONIC -> 68 + keywordBonus(text, listOf("dj", "电", "奢香", "民族", "舞", "节拍", "热", "remix", "动"), 7)
            TimbrePreference.SOOTHING_VOCAL -> 68 + keywordBonus(text, listOf("女版", "男声", "晚安", "失眠", "遐想", "爱恋", "唱", "颜", "郑"), 7)
            TimbrePreference.MINIMAL_CHIME -> 68 + keywordBonus(text, listOf("提示", "短信", "简", "铃", "短", "轻"), 7)
                .let { if (durationSec <= 45) it + 10 else it }
        }.coerceIn(55, 98)
    }

    private fun scoreIntensity(text: String, durationSec: Int, plays: Int, intensity: AlertIntensity): Int {
        return when (intensity) {
            AlertIntensity.SOFT_FADE -> 68 + keywordBonus(text, listOf("晚安", "遐想", "失眠", "轻", "柔", "暖", "梦"), 7)
                .let { if (durationSec >= 42) it + 8 else it }
            AlertIntensity.BALANCED_CLEAR -> 68 + keywordBonus(text, listOf("流行", "花", "清", "风", "好听"), 6)
                .let { if (durationSec in 25..50) it + 10 else it }
            AlertIntensity.STRONG_PENETRATION -> 68 + keywordBonus(text, listOf("dj", "奢香", "民族", "闹钟", "爆", "高潮", "热"), 7)
                .let { if (plays > 300 || durationSec >= 48) it + 8 else it }
        }.coerceIn(55, 98)
    }

    private fun keywordBonus(text: String, words: List<String>, weightEach: Int): Int {
        // Counts distinct keywords present as substrings, not repeat occurrences. Four hits at
        // weight 7 make 28, which is capped to 24.
        val hit = words.count { kw -> text.contains(kw) }
        return (hit * weightEach).coerceAtMost(24)
    }

    /** 解析「3:45」或「45」类时长为秒 */
    internal fun parseDurationSeconds(raw: String): Int {
        val t = raw.trim()
        if (t.isEmpty()) return 30
        // Only the first two colon parts are read, stripped to digits: 1:5x gives 65 and a bare
        // colon gives 1. Blank or digitless text falls back to 30, and 0 becomes 1.
        return when {
            t.contains(':') -> {
                val parts = t.split(':')
                val m = parts.getOrNull(0)?.filter { it.isDigit() }?.toIntOrNull() ?: 0
                val s = parts.getOrNull(1)?.filter { it.isDigit() }?.toIntOrNull() ?: 0
                (m * 60 + s).coerceAtLeast(1)
            }
            else -> t.filter { it.isDigit() }.toIntOrNull()?.coerceAtLeast(1) ?: 30
        }
    }
}
