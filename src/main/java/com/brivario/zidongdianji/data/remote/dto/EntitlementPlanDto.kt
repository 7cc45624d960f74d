/*
 * Holds one membership plan: code, name, price in cents, VIP days.
 */
package com.brivario.zidongdianji.data.remote.dto

data class EntitlementPlanDto(
    val planCode: String,
    val planName: String,
    val amountCent: Int,
    val priceLabel: String,
    val vipDays: Int
)
