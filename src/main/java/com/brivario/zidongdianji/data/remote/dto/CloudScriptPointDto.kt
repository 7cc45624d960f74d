/*
 * Holds one cloud script step: a screen point, delay and hold times, a gesture kind and an
 * optional second point.
 */
package com.brivario.zidongdianji.data.remote.dto

data class CloudScriptPointDto(
    val ord: Int,
    val x: Float,
    val y: Float,
    val delayMs: Long = 0L,
    val holdMs: Long = 0L,
    val gestureType: String = "CLICK",
    val x2: Float? = null,
    val y2: Float? = null,
    val note: String? = null,
)
