package com.brivario.zidongdianji.data.local.entity

/**
 * 脚本里的一步操作。滑动含一对坐标 [x],[y] 与 [x2],[y2]。
 */
data class ScriptPointEntity(
    val id: Long = 0,
    val scriptId: Long,
    val ord: Int,
    val x: Float,
    val y: Float,
    val delayMs: Long = 0,
    val holdMs: Long = 0,
    /** CLICK | LONG_CLICK | SWIPE */
    val gestureType: String = GESTURE_CLICK,
    val x2: Float? = null,
    val y2: Float? = null,
    val note: String? = null,
) {
    /**
     * Allowed gestureType values, stored as plain strings; a SWIPE also carries the end point x2,
     * y2.
     */
    companion object {
        const val GESTURE_CLICK = "CLICK"
        const val GESTURE_LONG_CLICK = "LONG_CLICK"
        const val GESTURE_SWIPE = "SWIPE"
    }
}
