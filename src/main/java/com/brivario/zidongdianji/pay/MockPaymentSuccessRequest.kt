/*
 * Pairs a payment number with a device ID; neither field is nullable.
 */
package com.brivario.zidongdianji.pay

data class MockPaymentSuccessRequest(
    val paymentNo: String,
    val deviceId: String
)
