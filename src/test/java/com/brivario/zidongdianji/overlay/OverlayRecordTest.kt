package com.brivario.zidongdianji.overlay

import android.accessibilityservice.GestureDescription
import android.graphics.RectF
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.core.accessibility.ClickAccessibilityService
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.core.overlay.OverlayService
import com.brivario.zidongdianji.core.record.InputTextPayload
import com.brivario.zidongdianji.core.record.RecordSession
import com.brivario.zidongdianji.core.replay.ReplayEngine
import com.brivario.zidongdianji.core.util.AppBackgroundHelper
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OverlayRecordTest {
    private lateinit var h: OverlayHost
    private lateinit var a11y: ClickAccessibilityService

    @Before
    fun setUp() {
        h = OverlayHost()
        a11y = h.connectA11y()
    }

    @After
    fun tearDown() = h.close()

    private fun badge() = h.panel().findViewById<TextView>(R.id.overlay_gear_badge).takeIf { it.isShown }?.text?.toString()

    /** The full-screen touch layer, the window just below the panel. */
    private fun layer(): View = h.windows().let { it[it.indexOf(h.panel()) - 1] }

    private fun bounds(g: GestureDescription) = RectF().also { g.getStroke(0).path.computeBounds(it, true) }

    @Test
    fun recordingTurnsTouchesAndTextIntoActionsAndOpensSave() {
        h.start()
        h.tap(R.id.btn_open_overlay)
        h.click(h.panel(), R.id.btn_start_record, 50)
        assertTrue(RecordSession.isRecording)
        assertEquals("开始录制，您的操作将被记录", h.toast())
        assertEquals("录", badge())
        assertTrue(shadowOf(h.app).broadcastIntents.any { it.action == AppBackgroundHelper.ACTION_MOVE_TO_BACK })
        val layer = layer()
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, layer.layoutParams.width)

        h.touch(layer, 64f, 94f)
        h.touch(layer, 160f, 235f, ms = 1000)
        h.touch(layer, 32f, 47f, ms = 300, x2 = 288f, y2 = 423f)
        val typed = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED)
        typed.text.add("你好")
        typed.setSealed(true)
        a11y.onAccessibilityEvent(typed)
        h.run()
        assertEquals("录制中 · 3 步 · 输入「你好」", h.text(h.panel(), R.id.overlay_status))

        // Every gesture reaches the app below, at its screen pixels and with its length.
        val g = h.gestures.map { it.description() }
        assertEquals(3, g.size)
        assertEquals(listOf(50L, 1000L, 300L), g.map { it.getStroke(0).duration })
        assertEquals(RectF(64f, 94f, 64f, 94f), bounds(g[0]))
        assertEquals(RectF(32f, 47f, 288f, 423f), bounds(g[2]))

        h.click(h.panel(), R.id.btn_pause_record)
        assertEquals("停", badge())
        h.touch(layer, 100f, 100f)
        h.click(h.panel(), R.id.btn_pause_record)
        assertEquals("录", badge())
        h.click(h.panel(), R.id.btn_stop_save)

        val actions = OverlayService.pendingActions!!
        assertEquals(listOf("CLICK", "LONG_CLICK", "SWIPE", "INPUT_TEXT"), actions.map { it.actionType })
        assertEquals(listOf(0.2f, 0.5f, 0.1f), actions.take(3).map { it.x })
        assertEquals(listOf(0.2f, 0.5f, 0.1f), actions.take(3).map { it.y })
        assertEquals(1000L, actions[1].durationMs)
        assertEquals(0.9f to 0.9f, actions[2].x2 to actions[2].y2)
        assertEquals(300L, actions[2].durationMs)
        assertEquals("你好", InputTextPayload.decode(actions[3].payloadJson))
        assertEquals(actions.map { it.tMs }.sorted(), actions.map { it.tMs })
        assertFalse(RecordSession.isRecording)
        assertEquals(-1, h.windows().indexOf(layer))
        assertNull(badge())

        val save = shadowOf(h.app).nextStartedActivity!!
        assertEquals("save_record", save.getStringExtra("open"))
        h.main.newIntent(save)
        h.run()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("4 步", h.text(dialog.window!!.decorView, R.id.tv_save_steps))
        h.click(dialog.window!!.decorView, R.id.btn_save)
        h.waitUntil("saved") { OverlayService.pendingActions == null && h.text(h.panel(), R.id.overlay_status).startsWith("脚本：录制脚本") }
        assertEquals(4, h.db { ServiceLocator.scripts.getActions(OverlayService.lastPlayScriptId) }.size)
    }

    @Test
    fun continueRecordingAppendsButNotWhileOneRuns() {
        val id = h.saveRecorder("旧脚本", step("CLICK", 100, 0.5f, 0.5f), step("CLICK", 400, 0.5f, 0.5f))
        h.start()
        h.tap(R.id.btn_open_overlay)
        h.click(h.panel(), R.id.btn_start_record, 50)
        h.recorderRow(1, 0).findViewById<View>(R.id.btn_continue).performClick()
        h.waitUntil("refused") { h.toast() == "已在录制中，请点「停止并保存」" }
        assertEquals(-1L, OverlayService.pendingAppendScriptId)
        h.click(h.panel(), R.id.btn_stop_save)
        assertEquals("未录到任何操作", h.toast())
        assertNull(OverlayService.pendingActions)

        h.recorderRow(1, 0).findViewById<View>(R.id.btn_continue).performClick()
        h.waitUntil("appending") { h.toast() == "继续录制：已有 2 步，新操作将追加在后" }
        assertEquals(id, OverlayService.pendingAppendScriptId)
        assertEquals(2, OverlayService.pendingAppendBaseCount)
        assertEquals("录制中 · 0 步", h.text(h.panel(), R.id.overlay_status))
        // No new step: nothing to save, as for an empty fresh recording.
        h.click(h.panel(), R.id.btn_stop_save)
        assertEquals("未录到任何操作", h.toast())
        assertNull(OverlayService.pendingActions)

        h.recorderRow(1, 0).findViewById<View>(R.id.btn_continue).performClick()
        h.waitUntil("appending") { h.toast() == "继续录制：已有 2 步，新操作将追加在后" }
        h.touch(layer(), 64f, 94f)
        h.click(h.panel(), R.id.btn_stop_save)
        val actions = OverlayService.pendingActions!!
        assertEquals(3, actions.size)
        assertTrue(actions[2].tMs >= 650L)
        OverlayService.pendingActions = null

        // Nor during a playback: refused, and the playback goes on.
        OverlayService.startPlaying(h.app, id, 1)
        h.waitUntil("playing") { ReplayEngine.isPlaying }
        h.recorderRow(1, 0).findViewById<View>(R.id.btn_continue).performClick()
        h.run()
        assertEquals("回放中，请先停止回放", h.toast())
        assertFalse(RecordSession.isRecording)
        h.waitUntil("played") { h.toast() == "回放完成，共 1 次" }
        assertEquals(3, h.gestures.size)
    }
}
