/*
 * Holds two process-wide flags that gate automatic permission prompts: a suppression window timed
 * on the elapsed-realtime clock, and an accessibility snooze that lasts until it is cleared.
 */
package com.brivario.zidongdianji.core.util

import android.os.SystemClock
import kotlin.ranges.coerceAtLeast

/**
 * 控制是否自动弹出权限设置提示。
 */
object PermissionPromptGate {

    @Volatile
    private var suppressUntilElapsed = 0L

    /** 为 true 时不再自动弹出无障碍设置提示，直到被清除。 */
    @Volatile
    private var a11yAutoPromptSnoozed = false

    fun suppressBriefly(durationMs: Long = 4_000L) {
        // Durations under 500 ms are raised to 500, so even suppressBriefly(0) suppresses for half
        // a second.
        val end = SystemClock.elapsedRealtime() + durationMs.coerceAtLeast(500L)
        // The window only ever grows, so a shorter later call never cuts an earlier, longer one
        // short.
        if (end > suppressUntilElapsed) {
            suppressUntilElapsed = end
        }
    }

    fun shouldSuppressAutoPrompt(): Boolean =
        SystemClock.elapsedRealtime() < suppressUntilElapsed

    fun clearAccessibilityAutoPromptSnooze() {
        a11yAutoPromptSnoozed = false
    }

    fun isAccessibilityAutoPromptSnoozed(): Boolean = a11yAutoPromptSnoozed

    fun snoozeAccessibilityAutoPrompt() {
        a11yAutoPromptSnoozed = true
    }
}
