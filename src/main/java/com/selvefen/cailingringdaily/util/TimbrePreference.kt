/*
 * Fixed set of four timbre preferences, each pairing a short label with a one-line description of
 * its sound, kept in declaration order.
 */
package com.selvefen.cailingringdaily.util

/** 可供用户选择的音色偏好。 */
enum class TimbrePreference(
    val label: String,
    val desc: String
) {
    BRIGHT_STRINGS(
        label = "清亮弦乐",
        desc = "钢琴弦乐与清透器乐"
    ),
    RHYTHM_ELECTRONIC(
        label = "律动电子",
        desc = "节拍鲜明与现代电音"
    ),
    SOOTHING_VOCAL(
        label = "舒缓人声",
        desc = "治愈旋律与温暖吟唱"
    ),
    MINIMAL_CHIME(
        label = "极简提示",
        desc = "干脆短铃与轻盈提示音"
    );
}
