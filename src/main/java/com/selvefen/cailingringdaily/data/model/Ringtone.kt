/*
 * Describes one ringtone; audioRes is a nullable raw resource id, audioUrl and coverUrl are
 * optional, and playCount defaults to zero.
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
