/*
 * Login body. Both password and smsCode default to null, and nothing here ties either one to
 * loginType.
 */
package com.brivario.zidongdianji.data.remote.dto

import com.brivario.zidongdianji.config.ServerConfig

data class AuthLoginRequest(
    val phone: String,
    val loginType: String,
    val password: String? = null,
    val smsCode: String? = null,
    val deviceId: String? = null,
    val clientRole: String? = "MOBILE",
    val appCode: String? = ServerConfig.APP_CODE
)
