package com.brivario.zidongdianji.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 录制脚本的一个动作，按 [tMs]（相对录制开始的毫秒）排在时间轴上。
 * 坐标为 0..1 的归一化值；INPUT_TEXT 的文本在 [payloadJson]。
 */
@Entity(
    tableName = "script_actions",
    foreignKeys = [
        ForeignKey(
            entity = ScriptEntity::class,
            parentColumns = ["id"],
            childColumns = ["script_id"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("script_id")],
)
data class ScriptActionEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo(name = "script_id")
    val scriptId: Long,
    @ColumnInfo(name = "index_in_sequence")
    val ord: Int,
    /** CLICK | LONG_CLICK | SWIPE | WAIT | INPUT_TEXT */
    @ColumnInfo(name = "action_type")
    val actionType: String,
    @ColumnInfo(name = "t_ms")
    val tMs: Long,
    val x: Float? = null,
    val y: Float? = null,
    val x2: Float? = null,
    val y2: Float? = null,
    @ColumnInfo(name = "duration_ms")
    val durationMs: Long = 0,
    @ColumnInfo(name = "payload_json")
    val payloadJson: String? = null,
)
