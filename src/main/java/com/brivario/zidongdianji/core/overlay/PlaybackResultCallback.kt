/*
 * Reports a playback outcome on the main thread: status is refreshed before the message is shown,
 * and only failures get a prefix.
 */
package com.brivario.zidongdianji.core.overlay

/**
 * 回放结束的回调：回到主线程刷新 UI、提示结果。
 */
internal class PlaybackResultCallback(
    private val service: OverlayService,
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, msg: String) {
        service.mainHandler.post {
            service.refreshStatus()
            service.notifyUser(if (!success) "回放失败：$msg" else msg)
        }
    }
}
