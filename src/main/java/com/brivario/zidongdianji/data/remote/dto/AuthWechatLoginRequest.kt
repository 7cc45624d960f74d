/*
 * Holds a login code and an optional device id, with the role defaulting to "MOBILE" and the app
 * code to ServerConfig.APP_CODE.
 */
package com.brivario.zidongdianji.data.remote.dto

import com.brivario.zidongdianji.config.ServerConfig

data class AuthWechatLoginRequest(
    val code: String,
    val deviceId: String? = null,
    val clientRole: String? = "MOBILE",
    val appCode: String? = ServerConfig.APP_CODE
)
