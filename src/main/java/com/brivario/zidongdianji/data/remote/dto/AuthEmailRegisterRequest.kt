/*
 * Request body for email registration. clientRole defaults to MOBILE and appCode to
 * ServerConfig.APP_CODE, which is read when each instance is built.
 */
package com.brivario.zidongdianji.data.remote.dto

import com.brivario.zidongdianji.config.ServerConfig

data class AuthEmailRegisterRequest(
    val email: String,
    val nickname: String,
    val emailCode: String,
    val password: String,
    val confirmPassword: String,
    val deviceId: String? = null,
    val clientRole: String? = "MOBILE",
    val appCode: String? = ServerConfig.APP_CODE
)
