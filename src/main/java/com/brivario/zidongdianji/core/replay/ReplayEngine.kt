package com.brivario.zidongdianji.core.replay

import android.content.Context
import com.brivario.zidongdianji.core.accessibility.ClickAccessibilityService
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.core.record.InputTextPayload
import com.brivario.zidongdianji.core.util.ScreenCoords
import com.brivario.zidongdianji.data.local.entity.ScriptActionEntity
import com.brivario.zidongdianji.data.local.entity.ScriptPointEntity
import com.brivario.zidongdianji.domain.usecase.membership.VipGate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * 脚本回放：录制动作按 tMs 时间轴执行，连点点位按延迟、按住时长与脚本间隔执行。
 * repeat 为 0 时循环直到 [stop]。
 */
object ReplayEngine {
    private var job: Job? = null

    val isPlaying: Boolean get() = job?.isActive == true

    @Volatile
    var isPaused = false
        private set

    /** 有录制动作时回放动作，否则回放点位；结束、停止或失败都经 [notifyReplayDone] 回报。 */
    fun play(
        scope: CoroutineScope,
        context: Context,
        actions: List<ScriptActionEntity>,
        points: List<ScriptPointEntity>,
        intervalMs: Long,
        repeat: Int,
        onDone: ((Boolean, String) -> Unit)?,
    ) {
        stop()
        job = scope.launch {
            var rounds = 0
            var ok = true
            val msg = try {
                while (repeat == 0 || rounds < repeat) {
                    if (actions.isNotEmpty()) playActions(context, actions, intervalMs)
                    else playPoints(context, points, intervalMs)
                    rounds++
                    yield()
                }
                "回放完成，共 $rounds 次"
            } catch (e: CancellationException) {
                "已停止回放（完成 $rounds 次）"
            } catch (e: Exception) {
                ok = false
                e.message ?: e.toString()
            }
            notifyReplayDone(onDone, ok, msg)
        }
    }

    /** 切换暂停；返回切换后是否暂停 */
    fun togglePause(): Boolean {
        if (!isPlaying) return false
        isPaused = !isPaused
        return isPaused
    }

    fun stop() {
        job?.cancel()
        job = null
        isPaused = false
    }

    private suspend fun playActions(context: Context, actions: List<ScriptActionEntity>, gapMs: Long) {
        var prevT = 0L
        var busy = 0L
        for (a in actions) {
            // 手势的 tMs 记在抬手时，从按下时（tMs − durationMs）开始；下一步不早于上一个手势结束，以免打断它
            val t = if (a.actionType == "INPUT_TEXT" || a.actionType == "WAIT") a.tMs else (a.tMs - a.durationMs).coerceAtLeast(0L)
            val wait = (t - prevT).coerceAtLeast(busy)
            pausableDelay(wait)
            prevT += wait
            busy = perform(context, a.actionType, a.x, a.y, a.x2, a.y2, a.durationMs, a.payloadJson)
        }
        pausableDelay(gapMs.coerceAtLeast(busy))
    }

    private suspend fun playPoints(context: Context, points: List<ScriptPointEntity>, intervalMs: Long) {
        for (p in points) {
            pausableDelay(p.delayMs)
            val busy = perform(context, p.gestureType, p.x, p.y, p.x2, p.y2, p.holdMs, null)
            pausableDelay(intervalMs.coerceAtLeast(busy))
        }
    }

    /** 执行一步，返回它占用的毫秒数 */
    private fun perform(
        context: Context,
        type: String,
        x: Float?,
        y: Float?,
        x2: Float?,
        y2: Float?,
        durationMs: Long,
        payloadJson: String?,
    ): Long {
        val a11y = ClickAccessibilityService.instance ?: error("无障碍服务未开启")
        when (type) {
            "WAIT" -> return durationMs
            "INPUT_TEXT" -> {
                a11y.inputText(InputTextPayload.decode(payloadJson))
                return 0L
            }
        }
        if (x == null || y == null) return 0L
        val (px, py) = toScreen(context, x, y)
        val ms: Long
        val sent = when (type) {
            "SWIPE" -> {
                ms = if (durationMs > 0) durationMs else 300L
                val (px2, py2) = toScreen(context, x2 ?: x, y2 ?: y)
                a11y.swipe(px, py, px2, py2, ms)
            }
            "LONG_CLICK" -> {
                ms = if (durationMs > 0) durationMs else 800L
                a11y.click(px, py, ms)
            }
            else -> {
                ms = if (durationMs > 0) durationMs else 50L
                a11y.click(px, py, ms)
            }
        }
        if (!sent) error("手势发送失败")
        return ms
    }

    /** 归一化坐标转物理像素；偏移校正开启且有会员权益时叠加设置的偏移 */
    private fun toScreen(context: Context, nx: Float, ny: Float): Pair<Float, Float> {
        val (px, py) = ScreenCoords.denormalize(context, nx, ny)
        val prefs = ServiceLocator.prefs
        if (!prefs.offsetCorrectionEnabled || !VipGate.canOffsetCorrection(ServiceLocator.entitlement)) return px to py
        return (px + prefs.offsetXPx).coerceAtLeast(0f) to (py + prefs.offsetYPx).coerceAtLeast(0f)
    }

    /** 暂停期间不计时 */
    private suspend fun pausableDelay(ms: Long) {
        var left = ms
        while (isPaused || left > 0) {
            val step = if (isPaused) 50L else minOf(left, 50L)
            delay(step)
            if (!isPaused) left -= step
        }
    }
}
