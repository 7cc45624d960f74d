package com.brivario.zidongdianji.data.remote.dto

/**
 * 解析后的登录结果。
 */
data class ParsedAuthLogin(
    val success: Boolean,
    val token: String,
    val account: String,
    val nickname: String,
    val message: String?
)
