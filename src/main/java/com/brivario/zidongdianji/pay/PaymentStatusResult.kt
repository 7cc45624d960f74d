/*
 * paidAt, subscriptionEndTime and message are nullable whatever success holds, so callers must
 * handle their absence.
 */
package com.brivario.zidongdianji.pay

data class PaymentStatusResult(
    val success: Boolean,
    val status: String,
    val planCode: String,
    val paidAt: String?,
    val subscriptionEndTime: String?,
    val message: String?
)
