/*
 * Holds the app name, privacy and agreement URLs, company and ICP text as compile-time constants,
 * then top-level copies of the same constants, plus read-only appName, company and icp properties
 * that return private duplicates of those values.
 */
package com.selvefen.cailingringdaily.util

object AppConstants {
    const val APP_NAME = "雅韵彩铃册"
    const val PRIVACY_POLICY_URL = "https://apps.example/agreement/sample-app/privacy"
    const val USER_AGREEMENT_URL = "https://apps.example/agreement/sample-app/user"
    const val COMPANY = "示例软件工作室"
    const val ICP = ""
}

const val APP_NAME = "雅韵彩铃册"

const val COMPANY = "示例软件工作室"

const val ICP = ""

const val PRIVACY_POLICY_URL = "https://apps.example/agreement/sample-app/privacy"

const val USER_AGREEMENT_URL = "https://apps.example/agreement/sample-app/user"

private val AppName = "雅韵彩铃册"

private val Company = "示例软件工作室"

private val Icp = ""

val appName: String
    get() = AppName

val company: String
    get() = Company

val icp: String
    get() = Icp
