/*
 * Holds compile-time legal constants: company name, document version, integer policy version,
 * policy and agreement addresses, and contact email.
 */
package com.brivario.zidongdianji.config

/** 隐私政策与用户协议配置。 */
object LegalConfig {
    const val COMPANY_NAME = "示例软件有限责任公司"
    const val DOCUMENT_VERSION = "V1.0"

    const val PRIVACY_POLICY_VERSION = 7
    const val PRIVACY_POLICY_URL = "https://www.appmaker.example/privacy/auto-clicker"
    const val USER_AGREEMENT_URL = "https://www.appmaker.example/agreement/auto-clicker"

    const val CONTACT_EMAIL = "privacy@appmaker.example"
}
