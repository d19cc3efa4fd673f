/*
 * Defines a closed set of agreement pages, each a single object that fixes the title to display
 * and the address to open.
 */
package com.selvefen.cailingringdaily.data.model

sealed class AgreementPage(
    val title: String,
    val url: String
) {

    data object UserAgreement : AgreementPage(
        title = "用户协议",
        url = "https://apps.agreements.example/agreement/5gwPNzqgoyI/user"
    )

    data object PrivacyPolicy : AgreementPage(
        title = "隐私政策",
        url = "https://apps.agreements.example/agreement/5gwPNzqgoyI/privacy"
    )
}
