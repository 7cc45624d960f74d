/*
 * Holds one script action with its ord, actionType and tMs, optional x/y and x2/y2 coordinates, a
 * durationMs that defaults to zero and an optional JSON payload string.
 */
package com.brivario.zidongdianji.data.remote.dto

data class CloudScriptActionDto(
    val ord: Int,
    val actionType: String,
    val tMs: Long,
    val x: Float? = null,
    val y: Float? = null,
    val x2: Float? = null,
    val y2: Float? = null,
    val durationMs: Long = 0,
    val payloadJson: String? = null
)
