package com.brivario.zidongdianji.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 脚本。type：CLICKER（点位存于 script_points）| RECORDER（动作存于 script_actions）。
 */
@Entity(tableName = "scripts")
data class ScriptEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val type: String,
    val mode: String = "MULTI",
    @ColumnInfo(name = "interval_ms")
    val intervalMs: Long = 0,
    @ColumnInfo(name = "repeat_count")
    val repeatCount: Int = 1,
    @ColumnInfo(name = "repeat_until_stop")
    val repeatUntilStop: Boolean = false,
    @ColumnInfo(name = "jitter_ms")
    val jitterMs: Long = 0,
    @ColumnInfo(name = "is_favorite")
    val isFavorite: Boolean = false,
    /** 越小越靠前 */
    @ColumnInfo(name = "sort_order")
    val sortOrder: Int = 0,
    @ColumnInfo(name = "created_at")
    val createdAt: Long,
    @ColumnInfo(name = "updated_at")
    val updatedAt: Long,
    @ColumnInfo(name = "last_run_at")
    val lastRunAt: Long? = null,
    @ColumnInfo(name = "cloud_uuid")
    val cloudUuid: String? = null,
    /** 上次成功同步到云端时的 updatedAt；null 表示从未同步 */
    @ColumnInfo(name = "cloud_synced_at")
    val cloudSyncedAt: Long? = null,
)
