/*
 * Describes one ringtone; audioRes is a nullable raw resource id, audioUrl and coverUrl are
 * optional, and playCount defaults to zero. HomeTabs is the fixed, ordered list of home tabs.
 */
package com.selvefen.cailingringdaily.data.model

import androidx.annotation.RawRes

data class Ringtone(
    val id: Int,
    val title: String,
    val artist: String,
    val duration: String,
    val lyric: String,
    @param:RawRes val audioRes: Int?,
    val audioUrl: String? = null,
    val coverUrl: String? = null,
    val playCount: Int = 0
)

val HomeTabs = listOf(
    HomeTab("最热", 9),
    HomeTab("最新", 6),
    HomeTab("DJ榜", 2),
    HomeTab("情感", 13),
    HomeTab("AI热歌", 7),
    HomeTab("铃声", 3),
    HomeTab("短信", 18),
    HomeTab("伤感", 4),
    HomeTab("欧美馆", 5)
)
