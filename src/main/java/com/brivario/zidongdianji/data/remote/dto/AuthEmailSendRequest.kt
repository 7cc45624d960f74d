/*
 * Body that asks the server to email a code for the given scene.
 */
package com.brivario.zidongdianji.data.remote.dto

data class AuthEmailSendRequest(
    val email: String,
    val scene: String
)
