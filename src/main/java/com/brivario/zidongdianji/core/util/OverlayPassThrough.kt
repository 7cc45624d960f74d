/*
 * Lets touches fall through parts of the app's own attached window. setRegion calls a reflected
 * setTouchableRegion on the root view's parent, and the other public methods build regions for it.
 * When reflection fails, setPassThrough falls back to toggling FLAG_NOT_TOUCHABLE in the window
 * layout params. Every path returns false rather than throwing.
 */
package com.brivario.zidongdianji.core.util

import android.graphics.Rect
import android.graphics.Region
import android.view.View
import android.view.WindowManager
import java.lang.reflect.Method

/**
 * 让悬浮窗的“非按钮区域”穿透，避免占用屏幕点击
 * 使用 setTouchableRegion 传入 Region，仅使指定区域可触
 * 注意：该 API 为隐藏接口，通过反射实现，对部分定制 ROM 可能不兼容（捕获异常后返回 false）
 * 无需根权限（反射 + 自身窗口操作）
 */
object OverlayPassThrough {

    /**
     * 设置窗口的可触控区域，其余区域穿透
     * @param hostView 需要进行触控区域设置的视图（通常为 rootView）
     * @param region 可触控的区域（相对于窗口），传 null 表示恢复默认
     */
    fun setRegion(hostView: View?, region: Region?): Boolean {
        if (hostView == null || !hostView.isAttachedToWindow) return false
        return try {
            val vri = hostView.rootView.parent ?: return false
            // 先查找公开的单参 setTouchableRegion(Region)，找不到再取声明方法
            val method: Method = vri.javaClass.methods.firstOrNull {
                // The public lookup includes inherited methods; the declared-method fallback sees
                // only the class's own method and throws when it is absent, which the catch turns
                // into false.
                it.name == "setTouchableRegion" && it.parameterTypes.size == 1 && Region::class.java.isAssignableFrom(it.parameterTypes[0])
            } ?: vri.javaClass.getDeclaredMethod("setTouchableRegion", Region::class.java).apply { isAccessible = true }

            method.invoke(vri, region)
            hostView.invalidate()
            true
        } catch (_: Throwable) {
            // Any failure is reported as false, which is what lets setPassThrough try the flag
            // instead.
            false
        }
    }

    /**
     * 设置全屏触控（非穿透），但在某个矩形洞区域穿透
     * @param hostView 需要设置的视图
     * @param holeRect 穿透洞区域（窗口坐标系）
     * @param screenW 屏幕宽，用于构造全屏 Region
     * @param screenH 屏幕高
     */
    fun setFullScreenWithHole(hostView: View?, holeRect: Rect?, screenW: Int, screenH: Int): Boolean {
        if (hostView == null || !hostView.isAttachedToWindow) return false
        // Raising sizes to at least 1 keeps a zero or negative screen size from producing an empty
        // region, which would make nothing touchable.
        val w = screenW.coerceAtLeast(1)
        val h = screenH.coerceAtLeast(1)
        val region = Region(0, 0, w, h)
        if (holeRect != null && !holeRect.isEmpty) {
            // Example: 1080x2400 minus Rect(100, 200, 300, 400) stays touchable everywhere except
            // that 200x200 square; a null or empty rect leaves the whole screen touchable.
            region.op(holeRect, Region.Op.DIFFERENCE)
        }
        return setRegion(hostView, region)
    }

    /** 切换整窗穿透：优先使用空 Region，失败时改用 FLAG_NOT_TOUCHABLE */
    fun setPassThrough(hostView: View?, passThrough: Boolean): Boolean {
        if (hostView == null || !hostView.isAttachedToWindow) return false
        return if (passThrough) {
            setRegion(hostView, Region()).let { ok -> if (!ok) setFlagNotTouchable(hostView, true) else ok }
        } else {
            // 恢复为默认：尝试清空穿透标志/Region
            val ok = setRegion(hostView, null)
            if (!ok) setFlagNotTouchable(hostView, false) else ok
        }
    }

    /**
     * 通过切换 WindowManager 的 FLAG_NOT_TOUCHABLE 标志位实现穿透（作为 Region 不可用时的降级方案）
     * 仅在 hostView.layoutParams 为 WindowManager.LayoutParams 时有效
     */
    private fun setFlagNotTouchable(hostView: View, enabled: Boolean): Boolean {
        val lp = hostView.layoutParams as? WindowManager.LayoutParams ?: return false
        val wm = hostView.context.getSystemService(android.content.Context.WINDOW_SERVICE) as? WindowManager ?: return false
        val has = (lp.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0
        // Already in the wanted state, so success is reported without a layout update.
        if (has == enabled) return true
        if (enabled) lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        else lp.flags = lp.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv()
        // The flag is changed on the view's own params object, and updateViewLayout applies it to
        // the window; an exception there becomes false.
        return runCatching { wm.updateViewLayout(hostView, lp) }.isSuccess
    }
}
