/*
 * Bundles a phone number and a scene string into one request body.
 */
package com.brivario.zidongdianji.data.remote.dto

data class AuthSmsSendRequest(
    val phone: String,
    val scene: String
)
