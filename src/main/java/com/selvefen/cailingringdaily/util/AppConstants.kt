/*
 * Holds the app name, privacy and agreement URLs, company and ICP text as compile-time constants.
 */
package com.selvefen.cailingringdaily.util

object AppConstants {
    const val APP_NAME = "雅韵彩铃册"
    const val PRIVACY_POLICY_URL = "https://apps.example/agreement/sample-app/privacy"
    const val USER_AGREEMENT_URL = "https://apps.example/agreement/sample-app/user"
    const val COMPANY = "示例软件工作室"
    const val ICP = ""
}
