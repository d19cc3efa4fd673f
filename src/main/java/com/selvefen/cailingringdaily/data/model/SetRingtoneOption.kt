/*
 * Holds one ringtone-setting choice with its type code and success message; isSms defaults to
 * false.
 */
package com.selvefen.cailingringdaily.data.model

data class SetRingtoneOption(
    val title: String,
    val icon: String,
    val type: Int,
    val successMessage: String,
    val isSms: Boolean = false
)
