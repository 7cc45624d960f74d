/*
 * Holds a whole script: its clientUuid, name, type and mode, its interval, repeat and jitter
 * settings, a favorite flag and two timestamps, plus nested point and action lists.
 */
package com.brivario.zidongdianji.data.remote.dto

/**
 * Only sortOrder has a default (0), so callers must supply every other field.
 */
data class CloudScriptDto(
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
    val points: List<CloudScriptPointDto>,
    val actions: List<CloudScriptActionDto>
)
