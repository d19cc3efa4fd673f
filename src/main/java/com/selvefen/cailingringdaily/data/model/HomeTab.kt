/*
 * Pairs a home tab's display title with the theme id it selects.
 */
package com.selvefen.cailingringdaily.data.model

data class HomeTab(
    val title: String,
    val themeId: Int
)
