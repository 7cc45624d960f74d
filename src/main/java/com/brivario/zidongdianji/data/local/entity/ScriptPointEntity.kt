/*
 * Room entity for one step of a script, stored as a row in script_points and tied to its parent
 * ScriptEntity through script_id. Deleting the parent script deletes its steps by cascade, and the
 * index on script_id serves lookups by script.
 */
package com.brivario.zidongdianji.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 脚本里的一步操作。滑动含一对坐标 [x],[y] 与 [x2],[y2]。
 */
@Entity(
    tableName = "script_points",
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
/**
 * The id is left at 0 on insert so Room assigns it, and ord is stored in the index_in_sequence
 * column. The delay and hold default to 0, and the second point defaults to null.
 */
data class ScriptPointEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo(name = "script_id")
    val scriptId: Long,
    @ColumnInfo(name = "index_in_sequence")
    val ord: Int,
    val x: Float,
    val y: Float,
    @ColumnInfo(name = "delay_ms")
    val delayMs: Long = 0,
    @ColumnInfo(name = "hold_ms")
    val holdMs: Long = 0,
    /** CLICK | LONG_CLICK | SWIPE */
    @ColumnInfo(name = "gesture_type")
    val gestureType: String = GESTURE_CLICK,
    val x2: Float? = null,
    val y2: Float? = null,
    val note: String? = null,
) {
    /**
     * gestureType is saved as plain text, so renaming one of these values no longer matches rows
     * already stored.
     */
    companion object {
        const val GESTURE_CLICK = "CLICK"
        const val GESTURE_LONG_CLICK = "LONG_CLICK"
        const val GESTURE_SWIPE = "SWIPE"
    }
}
