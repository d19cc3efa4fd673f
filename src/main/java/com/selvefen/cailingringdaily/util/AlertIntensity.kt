/*
 * Three alert intensity levels, each with a display label and description.
 */
package com.selvefen.cailingringdaily.util

enum class AlertIntensity(val label: String, val desc: String) {
    SOFT_FADE("柔和渐入", "温和提示不突兀"),
    BALANCED_CLEAR("均衡清晰", "日常来电清晰耐听"),
    STRONG_PENETRATION("强穿透力", "嘈杂环境一秒听见")
}
