package com.brivario.zidongdianji.overlay

import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager.LayoutParams
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.TestBackend
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.core.overlay.OverlayService
import com.brivario.zidongdianji.core.replay.ReplayEngine
import com.brivario.zidongdianji.ui.main.MainActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OverlayToolTest {
    private lateinit var h: OverlayHost

    @Before
    fun setUp() {
        h = OverlayHost()
        h.connectA11y()
    }

    @After
    fun tearDown() = h.close()

    private fun shown(root: View, id: Int) = root.findViewById<View>(id).isShown

    @Test
    fun overlayWindowShowsBoundScriptAndItsControls() {
        h.saveRecorder("脚本甲", step("CLICK", 100, 0.5f, 0.5f))
        ServiceLocator.prefs.overlayTheme = "blue"
        h.start()
        h.recorderRow(1, 0).performClick()
        h.tap(R.id.btn_open_overlay)
        val panel = h.panel()
        assertEquals(LayoutParams.TYPE_APPLICATION_OVERLAY, (panel.layoutParams as LayoutParams).type)
        h.waitUntil("script name") { h.text(panel, R.id.overlay_status) == "脚本：脚本甲" }
        assertFalse(shown(panel, R.id.overlay_gear_badge))
        fun chrome() = (panel.findViewById<View>(R.id.overlay_chrome).background as ColorDrawable).color
        // The saved theme shows only for a member.
        assertEquals(h.app.getColor(R.color.overlay_panel_default), chrome())
        h.db { ServiceLocator.auth.loginWechat("i12") }
        TestBackend.server.setPaid("wx_i12", "VIP_MONTH", System.currentTimeMillis() + 86_400_000L, listOf("custom_overlay"))
        h.db { ServiceLocator.entitlement.refresh() }

        h.click(panel, R.id.overlay_gear)
        assertFalse(shown(panel, R.id.overlay_chrome))
        h.click(panel, R.id.overlay_gear)
        assertEquals(h.app.getColor(R.color.overlay_panel_blue), chrome())
        h.click(panel, R.id.btn_toggle_vis)
        assertTrue(shown(panel, R.id.overlay_chrome))
        assertFalse(shown(panel, R.id.overlay_tools))
        assertEquals("显示", h.text(panel, R.id.btn_toggle_vis))
        h.click(panel, R.id.btn_toggle_vis)
        assertTrue(shown(panel, R.id.btn_play))

        h.click(panel, R.id.btn_repeat_plus)
        assertEquals("2", h.text(panel, R.id.tv_repeat_count))
        repeat(3) { h.click(panel, R.id.btn_repeat_minus) }
        assertEquals("0", h.text(panel, R.id.tv_repeat_count))
        h.click(panel, R.id.tv_repeat_count)
        val dialog = ShadowDialog.getLatestDialog().window!!
        assertEquals(LayoutParams.TYPE_APPLICATION_OVERLAY, dialog.attributes.type)
        val input = dialog.findViewById<EditText>(R.id.et_repeat_count)
        input.setText("")
        h.click(dialog.decorView, R.id.btn_repeat_ok)
        assertEquals("请输入 0～999 的整数", h.toast())
        input.setText("25")
        h.click(dialog.decorView, R.id.btn_repeat_ok)
        assertEquals("25", h.text(panel, R.id.tv_repeat_count))
        assertEquals(25, OverlayService.lastRepeatCount)

        h.click(panel, R.id.btn_close)
        assertNull(h.window(R.id.overlay_gear))
        assertNull(h.service)
        assertNull(OverlayService.instance)
    }

    @Test
    fun playWithNothingBoundOrWithoutAccessibility() {
        h.start()
        h.tap(R.id.btn_open_overlay)
        h.click(h.panel(), R.id.btn_play, 100)
        assertEquals("未选择脚本", h.toast())
        assertFalse(ReplayEngine.isPlaying)
        assertTrue(h.gestures.isEmpty())

        OverlayService.bindScript(h.app, h.saveRecorder("脚本乙", step("CLICK", 100, 0.5f, 0.5f)))
        h.disconnectA11y()
        h.click(h.panel(), R.id.btn_play)
        h.waitUntil("failure") { h.toast() == "回放失败：无障碍服务未开启" }
        assertFalse(ReplayEngine.isPlaying)
    }

    @Test
    fun keepAliveKeepsServiceUntilSwitchedOff() {
        h.start()
        h.tap(R.id.settingsFragment)
        h.tap(R.id.btn_go_guide)
        val switch = h.main.get().findViewById<View>(R.id.card_keep_alive).findViewById<CompoundButton>(R.id.switch_permission_action)
        switch.performClick()
        h.run()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        h.run()
        val service = h.service!!
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertNull(h.window(R.id.overlay_gear))

        // Closing the tool does not end a kept-alive service.
        OverlayService.start(h.app, -1L, 1)
        h.run()
        h.click(h.panel(), R.id.btn_close)
        assertTrue(h.service === service)

        switch.performClick()
        h.run()
        assertFalse(ServiceLocator.prefs.keepAliveEnabled)
        assertNull(h.service)
    }

    @Test
    fun scriptPickerBindsMovesAndClears() {
        val ids = listOf("甲", "乙", "丙").associateWith { h.saveRecorder(it, step("CLICK", 100, 0.5f, 0.5f)) }
        fun order() = h.db { ServiceLocator.scripts.listRecorderScripts() }.map { it.name }
        assertEquals(listOf("丙", "乙", "甲"), order())
        h.start()
        h.recorderRow(3, 0).performClick()
        h.tap(R.id.btn_open_overlay)
        fun rows(): LinearLayout = h.window(R.id.script_picker_list)!!.findViewById(R.id.script_picker_list)
        fun row(i: Int) = rows().getChildAt(i)
        fun chips() = (0..2).map { shown(row(it), R.id.tv_current_chip) }
        h.click(h.panel(), R.id.btn_select_script)
        h.waitUntil("rows") { rows().childCount == 3 }
        assertEquals(listOf(true, false, false), chips())

        row(2).findViewById<View>(R.id.btn_move_up).performClick()
        h.waitUntil("moved up") { h.toast() == "已上移「甲」" }
        assertEquals(listOf("丙", "甲", "乙"), order())
        row(0).findViewById<View>(R.id.btn_move_down).performClick()
        h.waitUntil("moved down") { h.toast() == "已下移「丙」" }
        assertEquals(listOf("甲", "丙", "乙"), (0..2).map { h.text(row(it), R.id.tv_script_name) })
        assertEquals(listOf(false, true, false), chips())

        // Choosing binds the script and moves it one place up.
        row(2).performClick()
        h.run()
        assertNull(h.window(R.id.script_picker_list))
        assertEquals(ids["乙"], OverlayService.lastPlayScriptId)
        assertEquals("脚本：乙", h.text(h.panel(), R.id.overlay_status))
        h.waitUntil("moved to front") { order() == listOf("甲", "乙", "丙") }

        h.click(h.panel(), R.id.btn_select_script)
        h.waitUntil("rows") { rows().childCount == 3 }
        row(1).findViewById<View>(R.id.btn_clear_script).performClick()
        h.run()
        assertEquals(-1L, OverlayService.lastPlayScriptId)
        assertEquals("未选择脚本", h.text(h.panel(), R.id.overlay_status))
        assertEquals(listOf(false, false, false), chips())
    }

    @Test
    fun pointPickOffersTapsUntilDone() {
        h.start()
        listOf(R.id.settingsFragment, R.id.btn_go_guide, R.id.btn_start, R.id.btn_pick_fullscreen).forEach { h.tap(it) }
        val pick = h.window(R.id.pick_touch_area)!!
        assertEquals(LayoutParams.MATCH_PARENT, pick.layoutParams.height)

        h.touch(pick.findViewById(R.id.pick_touch_area), 160f, 235f)
        val points = h.main.get().findViewById<RecyclerView>(R.id.rv_points)
        h.waitUntil("point") { points.adapter?.itemCount == 1 && points.childCount == 1 }
        assertTrue(h.text(points.getChildAt(0), R.id.tv_info).contains("(0.50, 0.50)"))

        h.click(pick, R.id.btn_pick_done)
        assertNull(h.window(R.id.pick_touch_area))
        assertNull(h.service)
        assertEquals(MainActivity::class.java.name, shadowOf(h.app).nextStartedActivity?.component?.className)
    }
}
