/*
 * Hands each offered coordinate pair to the single current listener, if any; with none set, points
 * are dropped.
 */
package com.brivario.zidongdianji.core.overlay

/** 把拾取到的坐标转发给当前监听者的总线。 */
object PointPickBus {
    @Volatile
    private var listener: ((Float, Float) -> Unit)? = null

    fun offer(nx: Float, ny: Float) {
        listener?.invoke(nx, ny)
    }

    fun setListener(l: ((Float, Float) -> Unit)?) {
        listener = l
    }
}
