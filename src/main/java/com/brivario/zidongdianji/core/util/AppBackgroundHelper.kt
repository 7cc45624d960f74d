/*
 * Moves this app's task to the background or brings MainActivity to the front. Backgrounding acts
 * directly when it has a live Activity. Otherwise it sends a broadcast scoped to this package for
 * a receiver to act on. Both bring-forward methods use the same flag set and differ only in the
 * action and the open extra.
 */
package com.brivario.zidongdianji.core.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.brivario.zidongdianji.ui.main.MainActivity

/**
 * 应用进入后台（尽量回到桌面区域）。
 * 在 Activity 内优先使用 [Activity.moveTaskToBack]。
 */
object AppBackgroundHelper {

    /** 非 Activity 上下文时发出的本应用内「移到后台」广播 */
    const val ACTION_MOVE_TO_BACK = "com.brivario.zidongdianji.action.MOVE_TO_BACK"

    /**
     * 将 APP 移到后台，效果同点击桌面后 APP 回到任务区域。
     * 若在 Activity 内则直接执行 moveTaskToBack；否则发送本应用内广播。
     */
    fun moveAppToBackground(context: Context) {
        val activity = context as? Activity
        // A finishing Activity is treated like a plain context, so it takes the broadcast path.
        if (activity != null && !activity.isFinishing) {
            // Passing true moves the task even when this Activity is not the task's root.
            activity.moveTaskToBack(true)
            return
        }
        // setPackage limits delivery to receivers inside this app's own package.
        context.sendBroadcast(
            Intent(ACTION_MOVE_TO_BACK).setPackage(context.packageName)
        )
    }

    /** 等同于 [moveAppToBackground] */
    fun goHome(context: Context) = moveAppToBackground(context)

    /**
     * 拉起 APP 并打开保存表单（附带 open=save_record）。
     */
    fun bringAppForSave(context: Context) {
        val intent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            // NEW_TASK allows starting from a non-Activity context. CLEAR_TOP together with
            // SINGLE_TOP reuses a running MainActivity instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            putExtra(MainActivity.EXTRA_OPEN, MainActivity.OPEN_SAVE_RECORD)
        }
        // A failed launch is swallowed, and callers get no signal.
        runCatching { context.startActivity(intent) }
    }

    /** 仅拉起 APP。 */
    fun bringApp(context: Context) {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        }
        runCatching { context.startActivity(intent) }
    }
}
