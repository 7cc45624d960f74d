package com.brivario.zidongdianji.core.accessibility

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.graphics.Rect
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.brivario.zidongdianji.core.overlay.OverlayService
import com.brivario.zidongdianji.core.record.RecordSession
import com.brivario.zidongdianji.core.util.ScreenCoords

/**
 * 无障碍服务：按物理像素派发点击/长按/滑动手势，向焦点输入框写入文本；
 * 录制中把输入框文本变化交给 [RecordSession.onTypedText]。
 */
class ClickAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event?.eventType != AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED || !RecordSession.isRecording) return
        val center = event.source?.let { node ->
            val r = Rect()
            node.getBoundsInScreen(r)
            ScreenCoords.normalize(this, r.exactCenterX(), r.exactCenterY())
        }
        if (RecordSession.onTypedText(event.text.joinToString(""), center?.first, center?.second)) {
            OverlayService.instance?.refreshStatus()
        }
    }

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    /** 点击；holdMs 较长时即为长按 */
    fun click(x: Float, y: Float, holdMs: Long): Boolean =
        dispatch(Path().apply { moveTo(x, y) }, holdMs)

    fun swipe(x: Float, y: Float, x2: Float, y2: Float, durationMs: Long): Boolean =
        dispatch(Path().apply { moveTo(x, y); lineTo(x2, y2) }, durationMs)

    /** 向当前获得输入焦点的输入框写入文本 */
    fun inputText(text: String): Boolean {
        val node = rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT) ?: return false
        val args = Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text)
        }
        return node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
    }

    private fun dispatch(path: Path, durationMs: Long): Boolean {
        val stroke = GestureDescription.StrokeDescription(
            path,
            0L,
            durationMs.coerceIn(1L, GestureDescription.getMaxGestureDuration()),
        )
        return dispatchGesture(GestureDescription.Builder().addStroke(stroke).build(), null, null)
    }

    companion object {
        /** 服务连接期间的实例，断开后为 null */
        @Volatile
        var instance: ClickAccessibilityService? = null
            private set
    }
}
