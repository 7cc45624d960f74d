/*
 * Pairs an app code with a plan code in one request body.
 */
package com.brivario.zidongdianji.data.remote.dto

data class EntitlementMockActivateRequest(
    val appCode: String,
    val planCode: String,
)
