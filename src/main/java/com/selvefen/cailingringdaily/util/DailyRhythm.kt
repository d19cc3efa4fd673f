/*
 * Four daily rhythm presets, each pairing a display label with a description.
 */
package com.selvefen.cailingringdaily.util

enum class DailyRhythm(val label: String, val desc: String) {
    MORNING_EFFICIENCY("早起效率", "清爽唤醒，步履轻快"),
    GENTLE_COMMUTE("温和通勤", "途中相伴，舒心不扰"),
    NIGHT_SERENE("夜晚静享", "静谧雅韵，温润入耳"),
    LIVELY_SOCIAL("活力社交", "高辨识度，轻松吸睛")
}
