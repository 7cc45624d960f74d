package com.brivario.zidongdianji.pay

/**
 * 客户端发起微信支付所需的字段。
 */
data class WxPayParams(
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val packageValue: String,
    val nonceStr: String,
    val timeStamp: String,
    val sign: String
)
