/*
 * Holds a fixed in-memory list of six ringtones with ids 1 to 6, each giving a title, an artist, a
 * duration text, a lyric line and a bundled raw tone.
 */
package com.selvefen.cailingringdaily.data

import com.selvefen.cailingringdaily.R
import com.selvefen.cailingringdaily.data.model.Ringtone

/**
 * Entries 5 and 6 reuse the raw tones of entries 1 and 2.
 */
val HomeRingtones = listOf(
    Ringtone(
        1,
        "不跪的花(流行女版)",
        "央金拉姆",
        "44秒",
        "可风雪来了 我纹丝不动",
        R.raw.ring_01
    ),
    Ringtone(
        2,
        "失眠",
        "Suki刘舒妤",
        "48秒",
        "尝试过爱恋 尝试过缠绵",
        R.raw.ring_02
    ),
    Ringtone(
        3,
        "晚安",
        "颜人中",
        "46秒",
        "几人份的畅谈道三两句晚安",
        R.raw.ring_03
    ),
    Ringtone(
        4,
        "遐想",
        "郑润泽",
        "46秒",
        "可我不知道的 是你给的遐想",
        R.raw.ring_04
    ),
    Ringtone(
        5,
        "奢香夫人",
        "凤凰传奇",
        "52秒",
        "乌蒙山连着山外山",
        R.raw.ring_01
    ),
    Ringtone(
        6,
        "最炫民族风",
        "凤凰传奇",
        "49秒",
        "苍茫的天涯是我的爱",
        R.raw.ring_02
    ),
)
