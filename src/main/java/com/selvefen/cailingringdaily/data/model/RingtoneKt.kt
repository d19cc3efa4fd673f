/*
 * Holds the fixed, ordered list of home tabs, exposed to Java through the class name RingtoneKt.
 */
@file:JvmName("RingtoneKt")

package com.selvefen.cailingringdaily.data.model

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
