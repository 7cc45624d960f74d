/*
 * Phone registration body. confirmPassword is sent as given, and this class does not check that it
 * matches password.
 */
package com.brivario.zidongdianji.data.remote.dto

import com.brivario.zidongdianji.config.ServerConfig

data class AuthRegisterRequest(
    val phone: String,
    val nickname: String,
    val smsCode: String,
    val password: String,
    val confirmPassword: String,
    val deviceId: String? = null,
    val clientRole: String? = "MOBILE",
    val appCode: String? = ServerConfig.APP_CODE
)
