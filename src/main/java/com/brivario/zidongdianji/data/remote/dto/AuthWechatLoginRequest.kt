package com.brivario.zidongdianji.data.remote.dto

/**
 * Only code is required; passing null explicitly overrides the role and appCode defaults.
 */
data class AuthWechatLoginRequest(
    val code: String,
    val deviceId: String? = null,
    val clientRole: String? = "MOBILE",
    val appCode: String? = "auto_clicker"
)
