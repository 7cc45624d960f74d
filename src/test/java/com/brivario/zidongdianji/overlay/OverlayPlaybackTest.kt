package com.brivario.zidongdianji.overlay

import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.TestBackend
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.core.overlay.OverlayService
import com.brivario.zidongdianji.core.record.InputTextPayload
import com.brivario.zidongdianji.core.replay.ReplayEngine
import com.brivario.zidongdianji.data.local.entity.ScriptPointEntity
import com.brivario.zidongdianji.data.repository.ScriptWriteResult
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OverlayPlaybackTest {
    private lateinit var h: OverlayHost
    private val times = mutableListOf<Long>()

    @Before
    fun setUp() {
        h = OverlayHost()
        h.connectA11y()
    }

    @After
    fun tearDown() = h.close()

    /** Runs the looper for [ms], noting when each gesture is dispatched (from the first one on). */
    private fun follow(ms: Long) {
        if (times.isEmpty()) h.waitUntil("first gesture") { h.gestures.isNotEmpty() }
        times += List(h.gestures.size - times.size) { SystemClock.uptimeMillis() }
        repeat((ms / 10).toInt()) {
            h.run(10)
            while (times.size < h.gestures.size) times += SystemClock.uptimeMillis()
        }
    }

    /** Gesture times after the first, to the engine's 50 ms step. */
    private fun offsets() = times.map { (it - times[0] + 25) / 50 * 50 }

    private fun strokes() = h.gestures.map { it.description().getStroke(0) }

    private fun path(i: Int) = RectF().also { strokes()[i].path.computeBounds(it, true) }

    private fun status() = h.text(h.panel(), R.id.overlay_status)

    @Test
    fun recorderActionsPlayOnTheirTimelineWithOffsets() {
        h.db { ServiceLocator.auth.loginWechat("i12") }
        TestBackend.server.setPaid("wx_i12", "VIP_MONTH", System.currentTimeMillis() + 86_400_000L, listOf("offset_correction"))
        h.db { ServiceLocator.entitlement.refresh() }
        ServiceLocator.prefs.offsetXPx = 10f
        ServiceLocator.prefs.offsetYPx = -5f
        val id = h.saveRecorder(
            "回放",
            step("CLICK", 200, 0.25f, 0.5f, ms = 50),
            step("LONG_CLICK", 1000, 0.5f, 0.5f, ms = 700),
            step("SWIPE", 1200, 0.1f, 0.2f, 0.1f, 0.8f, ms = 300),
            step("INPUT_TEXT", 1600, 0.5f, 0.5f, payload = InputTextPayload.encode("abc")),
            step("WAIT", 1700, ms = 500),
            step("CLICK", 1800, 0.5f, 0.25f),
        )
        h.start()
        h.recorderRow(1, 0).performClick()
        h.tap(R.id.btn_open_overlay)
        h.waitUntil("bound") { status() == "脚本：回放" }
        h.click(h.panel(), R.id.btn_play)
        follow(0)
        assertEquals("回放中 · 脚本：回放", status())
        assertEquals("放", h.text(h.panel(), R.id.overlay_gear_badge))
        follow(2500)

        // A gesture's tMs is its end: each starts at tMs - durationMs, but not before the one before it
        // ends (the swipe waits for the long click); WAIT holds the last click back.
        assertEquals(listOf(0L, 150L, 850L, 2050L), offsets())
        assertEquals(listOf(50L, 700L, 300L, 50L), strokes().map { it.duration })
        assertEquals(RectF(90f, 230f, 90f, 230f), path(0))
        assertEquals(RectF(42f, 89f, 42f, 371f), path(2))
        assertEquals("回放完成，共 1 次", h.toast())
        assertFalse(ReplayEngine.isPlaying)
        assertTrue(h.panel().findViewById<View>(R.id.btn_play).isShown)
        assertNotNull(h.db { ServiceLocator.scripts.getScript(id) }!!.lastRunAt)
    }

    @Test
    fun clickerPointsPlayWithDelayHoldIntervalAndPause() {
        // Offsets saved while a member are not applied once the membership has lapsed.
        ServiceLocator.prefs.offsetXPx = 12f
        ServiceLocator.prefs.offsetYPx = -8f
        val points = listOf(
            ScriptPointEntity(scriptId = 0, ord = 0, x = 0.5f, y = 0.5f, delayMs = 100),
            ScriptPointEntity(scriptId = 0, ord = 1, x = 0.25f, y = 0.25f, holdMs = 600, gestureType = "LONG_CLICK"),
            ScriptPointEntity(scriptId = 0, ord = 2, x = 0.1f, y = 0.1f, x2 = 0.9f, y2 = 0.1f, delayMs = 200, holdMs = 400, gestureType = "SWIPE"),
        )
        val id = (h.db { ServiceLocator.scripts.saveClickerScript(null, "连点", 300L, 1, points) } as ScriptWriteResult.Success).scriptId
        h.start()
        OverlayService.startPlaying(h.app, id, 2)
        follow(350)
        assertEquals(2, times.size)
        h.click(h.panel(), R.id.btn_pause_play)
        assertEquals("停", h.text(h.panel(), R.id.overlay_gear_badge))
        assertEquals("回放已暂停 · 脚本：连点", status())
        follow(1000)
        assertEquals(2, times.size)
        h.click(h.panel(), R.id.btn_pause_play)
        follow(3000)

        // A round: delay 100, click; interval 300; long click 600 (outlasts the interval);
        // delay 200, swipe 400; then the next round.
        val o = offsets()
        assertEquals(300L, o[1])
        assertTrue(o[2] - o[1] >= 1750L)
        assertEquals(listOf(500L, 800L, 1600L), o.drop(3).map { it - o[2] })
        assertEquals(listOf(50L, 600L, 400L), strokes().take(3).map { it.duration })
        assertEquals(RectF(160f, 235f, 160f, 235f), path(0))
        assertEquals(RectF(32f, 47f, 288f, 47f), path(2))
        assertEquals("回放完成，共 2 次", h.toast())
    }

    @Test
    fun endlessPlaybackNeedsMembershipAndStops() {
        OverlayService.start(h.app, h.saveRecorder("循环", step("CLICK", 100, 0.5f, 0.5f)), 1)
        h.run()
        h.click(h.panel(), R.id.btn_repeat_minus)
        h.click(h.panel(), R.id.btn_play)
        h.waitUntil("blocked") { h.toast()?.startsWith("免费版不支持无限重复") == true }
        assertFalse(ReplayEngine.isPlaying)

        h.db { ServiceLocator.auth.loginWechat("i6") }
        TestBackend.server.setPaid("wx_i6", "VIP_MONTH", System.currentTimeMillis() + 86_400_000L, listOf("unlimited_repeat"))
        h.db { ServiceLocator.entitlement.refresh() }
        h.click(h.panel(), R.id.btn_play)
        h.waitUntil("rounds") { h.gestures.size >= 5 }
        h.click(h.panel(), R.id.btn_stop_play)
        h.waitUntil("stopped") { h.toast()?.startsWith("已停止回放（完成 ") == true }
        val n = h.gestures.size
        h.run(1000)
        assertEquals(n, h.gestures.size)
        assertFalse(ReplayEngine.isPlaying)
        assertTrue(h.panel().findViewById<View>(R.id.btn_play).isShown)
    }
}
