/*
 * Holds four non-null strings: plan code, channel, device ID and app code.
 */
package com.brivario.zidongdianji.pay

data class CreateVipPaymentRequest(
    val planCode: String,
    val channel: String,
    val deviceId: String,
    val appCode: String
)
