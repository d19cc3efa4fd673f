/*
 * Holds a quick entry's title, an English label and its category id.
 */
package com.selvefen.cailingringdaily.data.model

data class QuickEntry(
    val title: String,
    val english: String,
    val categoryId: Int
)
