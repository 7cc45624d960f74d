/*
 * Converts between raw physical-pixel coordinates and 0..1 fractions of the full screen. normalize
 * divides by sizeForPoint, which may swap width and height. denormalize multiplies by the plain
 * current size.
 */
package com.brivario.zidongdianji.core.util

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import kotlin.ranges.coerceAtLeast

/**
 * 录制/执行坐标：统一为**物理像素**。
 */
object ScreenCoords {

    data class Size(val widthPx: Float, val heightPx: Float)

    fun size(context: Context): Size {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val b = wm.maximumWindowMetrics.bounds
            // Both sides are clamped to at least 1, so normalize never divides by zero.
            Size(b.width().coerceAtLeast(1).toFloat(), b.height().coerceAtLeast(1).toFloat())
        } else {
            @Suppress("DEPRECATION")
            val m = DisplayMetrics()
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getRealMetrics(m)
            Size(m.widthPixels.coerceAtLeast(1).toFloat(), m.heightPixels.coerceAtLeast(1).toFloat())
        }
    }

    fun normalize(context: Context, rawX: Float, rawY: Float): Pair<Float, Float> {
        val (w, h) = sizeForPoint(context, rawX, rawY)
        return (rawX / w).coerceIn(0f, 1f) to (rawY / h).coerceIn(0f, 1f)
    }

    fun denormalize(context: Context, nx: Float, ny: Float): Pair<Float, Float> {
        val s = size(context)
        return (nx.coerceIn(0f, 1f) * s.widthPx) to (ny.coerceIn(0f, 1f) * s.heightPx)
    }

    /**
     * 当原始坐标超出当前显示边界时，交换宽高以适配横竖屏；仍超出的一边以原始坐标为边界。
     */
    fun sizeForPoint(context: Context, rawX: Float, rawY: Float): Size {
        val s = size(context)
        var w = s.widthPx
        var h = s.heightPx
        // The 2-pixel slack allows for rounding at the edge. For example, on a 1080x2400 screen
        // the point (2000, 500) overflows the width, so the size becomes 2400x1080 and the point
        // normalizes to about (0.83, 0.46).
        val outOfBounds = rawX > w + 2f || rawY > h + 2f
        if (outOfBounds) {
            w = s.heightPx
            h = s.widthPx
        }
        // A coordinate that still exceeds the swapped bound becomes its own bound, so it
        // normalizes to exactly 1.
        val safeW = if (rawX > w + 2f) rawX else w
        val safeH = if (rawY > h + 2f) rawY else h
        return Size(safeW.coerceAtLeast(1f), safeH.coerceAtLeast(1f))
    }
}
