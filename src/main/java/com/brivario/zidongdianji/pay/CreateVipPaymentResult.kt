package com.brivario.zidongdianji.pay

/**
 * wxPayParams and message are nullable whatever success holds, so callers must handle their absence.
 */
data class CreateVipPaymentResult(
    val success: Boolean,
    val paymentNo: String,
    val channel: String,
    val wxPayParams: WxPayParams?,
    val message: String?
)
