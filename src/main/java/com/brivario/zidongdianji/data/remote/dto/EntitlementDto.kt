/*
 * Holds an app's VIP flag, its feature list and a nullable plan, status and expiry.
 */
package com.brivario.zidongdianji.data.remote.dto

data class EntitlementDto(
    val appCode: String,
    val vip: Boolean,
    val plan: String?,
    val status: String?,
    val expireAt: String?,
    val features: List<String>,
)
