/*
 * Groups one script's settings, timestamps, points and actions into a single request body.
 */
package com.brivario.zidongdianji.data.remote.dto

data class CloudScriptUpsertRequest(
    val clientUuid: String,
    val name: String,
    val type: String,
    val mode: String,
    val intervalMs: Long,
    val repeatCount: Int,
    val repeatUntilStop: Boolean,
    val jitterMs: Long,
    val favorite: Boolean,
    val sortOrder: Int = 0,
    val createdAt: Long,
    val updatedAt: Long,
    val baseUpdatedAt: Long = 0L,
    val points: List<CloudScriptPointDto>,
    val actions: List<CloudScriptActionDto>,
)
