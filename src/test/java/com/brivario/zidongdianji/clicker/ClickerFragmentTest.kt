/*
 * Exercises the clicker screen of a Robolectric MainActivity, reached through More and the
 * permission guide. It adds points by canvas tap, by button or through a full-screen pick overlay,
 * edits gestures, saves scripts within the free limits, loads and deletes saved scripts, and
 * starts overlay playback. setUp clears the database, resets OverlayService's recorded play id and
 * grants both permissions before each test. Database work runs on a separate thread through io,
 * and UI results that depend on it are awaited with waitFor.
 */
package com.brivario.zidongdianji.clicker

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.TestBackend
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.core.overlay.OverlayService
import com.brivario.zidongdianji.core.util.ScreenCoords
import com.brivario.zidongdianji.data.local.entity.ScriptPointEntity
import com.brivario.zidongdianji.data.repository.ScriptWriteResult
import com.brivario.zidongdianji.ui.main.MainActivity
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ClickerFragmentTest {
    /**
     * Assigned by openClicker, which each test calls before touching views.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        ServiceLocator.prefs.privacyPolicyAcceptedVersion = 7
        TestBackend.attach()
        // Room refuses clearAllTables on the main thread, so it runs through io.
        io { ServiceLocator.database.clearAllTables() }
        // -1 stands for no playback yet, and the play test waits for it to turn positive.
        OverlayService.lastPlayScriptId = -1L
        // Granted the way PermissionHelper reads them.
        Settings.Secure.putString(
            ServiceLocator.requireAppContext().contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.brivario.zidongdianji/.core.accessibility.ClickAccessibilityService",
        )
        // The overlay permission starts granted; the overlay-tool test switches it off to check
        // the refusal.
        ShadowSettings.setCanDrawOverlays(true)
    }

    // ---- helpers ----

    private fun <T> io(block: suspend () -> T): T {
        // Holds the outcome from the worker thread. join orders the write before the read, and
        // getOrThrow rethrows any failure on the test thread.
        var r: Result<T>? = null
        // The block runs under runBlocking on a new thread, which keeps database calls off the
        // looper thread Robolectric treats as main.
        thread { r = runCatching { runBlocking { block() } } }.join()
        return r!!.getOrThrow()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
            Thread.sleep(20)
        }
    }

    /** More → permission guide → Start, as a user reaches the clicker. */
    private fun openClicker() {
        // Each test gets a fresh activity, built after setUp has stored the privacy version and
        // the permissions.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        click(R.id.settingsFragment)
        click(R.id.btn_go_guide)
        click(R.id.btn_start)
        // The guide's Start button must reach clickerFragment when both permissions are granted.
        assertEquals(R.id.clickerFragment, destination())
    }

    private fun destination() = activity.findNavController(R.id.nav_host).currentDestination?.id

    private fun <V : View> v(id: Int): V = activity.findViewById(id)

    private fun click(id: Int) {
        v<View>(id).performClick()
        idle()
    }

    /**
     * Unlike AuthKit.type, no idle follows, so the values wait in the fields until the next click
     * runs the looper.
     */
    private fun type(id: Int, text: String) = v<TextView>(id).setText(text)

    private fun rows(id: Int): RecyclerView {
        val rv = v<RecyclerView>(id)
        // Measuring at 1000 px wide with unbounded height and then laying out makes the
        // RecyclerView bind its rows, so findViewHolderForAdapterPosition can find them.
        rv.measure(
            View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        rv.layout(0, 0, 1000, rv.measuredHeight)
        return rv
    }

    /**
     * A row that is not bound after layout fails here through !!.
     */
    private fun row(rvId: Int, pos: Int): View = rows(rvId).findViewHolderForAdapterPosition(pos)!!.itemView

    /**
     * Reads only the adapter count, which needs no layout.
     */
    private fun pointCount() = v<RecyclerView>(R.id.rv_points).adapter!!.itemCount

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun saveOnScreen(name: String) {
        // Clears earlier toasts so that a wait on the latest toast cannot match a previous save's
        // message.
        ShadowToast.reset()
        type(R.id.et_task_name, name)
        click(R.id.btn_save)
    }

    private fun saved() = waitFor("saved") { toast() == "已保存" }

    private fun scripts() = io { ServiceLocator.scripts.listAll() }

    /**
     * Saves through the repository with interval 700 and repeat 4, with points at y 0.5 spaced 0.1
     * apart in x. For example, n = 2 gives x 0.1 and 0.2.
     */
    private fun seedClicker(name: String, n: Int): Long = io {
        val pts = List(n) { ScriptPointEntity(scriptId = 0L, ord = it, x = 0.1f * (it + 1), y = 0.5f) }
        val r = ServiceLocator.scripts.saveClickerScript(null, name, 700L, 4, pts)
        (r as ScriptWriteResult.Success).scriptId
    }

    /**
     * Takes the next service start recorded for the application, or null when there is none.
     */
    private fun nextService(): Intent? = shadowOf(activity.application).nextStartedService

    // ---- jobs ----

    @Test
    fun tapOnCanvasAndAddButtonAddPoints() {
        openClicker()
        val canvas = v<View>(R.id.canvas)
        // The canvas must already have a size from setup, or the tap coordinates below would mean
        // nothing.
        assertTrue(canvas.width > 0 && canvas.height > 0)
        val t = SystemClock.uptimeMillis()
        val x = canvas.width / 2f
        // The small screen is portrait, so it fills the canvas' height.
        val y = canvas.height / 4f
        // A down followed by an up 50 ms later at the same spot counts as a tap. Half the width
        // and a quarter of the height show as (0.50, 0.25).
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        // The add button adds a second point, and its row at position 1 shows index 2.
        click(R.id.fab_add)
        assertEquals(2, pointCount())
        assertEquals("点击 (0.50, 0.25) · 延迟 0ms · 按住 0ms", row(R.id.rv_points, 0).findViewById<TextView>(R.id.tv_info).text)
        assertEquals("2", row(R.id.rv_points, 1).findViewById<TextView>(R.id.tv_index).text)
    }

    @Test
    fun sixthPointSendsFreeUserToVip() {
        openClicker()
        // The sixth add by a free user is refused with a toast and a jump to vipFragment.
        repeat(6) { click(R.id.fab_add) }
        assertEquals("免费版最多 5 个点位，开通会员解锁", toast())
        assertEquals(R.id.vipFragment, destination())
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // Back on the clicker, the five accepted points are still there.
        assertEquals(5, pointCount())
    }

    @Test
    fun pickOnWholeScreenThroughOverlayAddsPoint() {
        openClicker()
        click(R.id.btn_pick_fullscreen)
        val intent = nextService()!!
        // The pick button starts OverlayService with the PICK action rather than taking the point
        // itself.
        assertEquals("com.brivario.zidongdianji.overlay.PICK", intent.action)
        // The service is built from the same intent, and startCommand delivers it with flags 0 and
        // start id 1.
        val service = Robolectric.buildService(OverlayService::class.java, intent).create().startCommand(0, 1).get()
        idle()
        val wm = service.getSystemService(WindowManager::class.java)
        // Searches every view the service added to the WindowManager for the touch area.
        val area = (shadowOf(wm) as ShadowWindowManagerImpl).views.firstNotNullOf { it.findViewById<View>(R.id.pick_touch_area) }
        val size = ScreenCoords.size(service)
        val t = SystemClock.uptimeMillis()
        // An ACTION_UP at a quarter of the screen width and three quarters of its height shows on
        // the clicker as (0.25, 0.75).
        val up = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, size.widthPx / 4, size.heightPx * 3 / 4, 0)
        area.dispatchTouchEvent(up)
        idle()
        // The point picked on the overlay reaches the open clicker, which lists it.
        assertEquals(1, pointCount())
        assertEquals("点击 (0.25, 0.75) · 延迟 0ms · 按住 0ms", row(R.id.rv_points, 0).findViewById<TextView>(R.id.tv_info).text)
        // Ends the service built for this test.
        service.stopSelf()
    }

    @Test
    fun editPointGestureDelayHoldThenDelete() {
        openClicker()
        click(R.id.fab_add)
        click(R.id.fab_add)
        row(R.id.rv_points, 0).findViewById<View>(R.id.btn_edit).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val form = dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!
        // No view ids are used for the form, so the radios and fields are found by walking the
        // dialog's custom view with all.
        val radios = all(form).filterIsInstance<RadioButton>()
        radios.first { it.text == "滑动" }.isChecked = true
        val fields = all(form).filterIsInstance<TextInputEditText>()
        // The text fields are filled in layout order: delay 300, hold 150, swipe end x 0.2 and y
        // 0.8.
        listOf("300", "150", "0.2", "0.8").forEachIndexed { i, s -> fields[i].setText(s) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(
            "滑动 (0.50, 0.50) → (0.20, 0.80) · 延迟 300ms · 按住 150ms",
            row(R.id.rv_points, 0).findViewById<TextView>(R.id.tv_info).text,
        )
        // Long click drops the swipe end.
        row(R.id.rv_points, 0).findViewById<View>(R.id.btn_edit).performClick()
        idle()
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        all(again.findViewById(androidx.appcompat.R.id.custom)!!).filterIsInstance<RadioButton>()
            .first { it.text == "长按" }.isChecked = true
        // Confirming keeps delay and hold but drops the swipe end, which the row text and the
        // stored x2 below both show.
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("长按 (0.50, 0.50) · 延迟 300ms · 按住 150ms", row(R.id.rv_points, 0).findViewById<TextView>(R.id.tv_info).text)
        // Deletes the second point, so only the edited one is saved.
        row(R.id.rv_points, 1).findViewById<View>(R.id.btn_delete).performClick()
        idle()
        assertEquals(1, pointCount())
        saveOnScreen("编辑")
        saved()
        // single fails unless exactly one point was stored for the script.
        val p = io { ServiceLocator.scripts.getPoints(scripts()[0].id) }.single()
        assertEquals(ScriptPointEntity.GESTURE_LONG_CLICK, p.gestureType)
        assertEquals(300L to 150L, p.delayMs to p.holdMs)
        assertNull(p.x2)
    }

    /**
     * Collects a view and all its descendants, depth first, each parent before its children.
     */
    private fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    @Test
    fun saveClickerScriptRefusesNoPointsAndEmptyName() {
        openClicker()
        saveOnScreen("任务")
        // With no points, the save is refused before the name is looked at.
        assertEquals("还没有点位", toast())
        click(R.id.fab_add)
        saveOnScreen("  ")
        waitFor("empty name") { toast() == "名称不能为空" }
        type(R.id.et_interval, "500")
        type(R.id.et_repeat, "3")
        saveOnScreen("任务")
        saved()
        val s = scripts().single()
        // The saved type is CLICKER, and the interval and repeat count come from the fields, typed
        // as Long and Int.
        assertEquals(listOf("任务", "CLICKER", 500L, 3), listOf(s.name, s.type, s.intervalMs, s.repeatCount))
        assertEquals(1, io { ServiceLocator.scripts.getPoints(s.id) }.size)
    }

    @Test
    fun duplicateNameRefused() {
        openClicker()
        click(R.id.fab_add)
        saveOnScreen("甲")
        saved()
        // Another name saves a second script; the first name is then taken.
        saveOnScreen("乙")
        saved()
        // The screen now holds 乙, so saving it as 甲 clashes with the first script.
        saveOnScreen("甲")
        waitFor("duplicate") { toast() == "已存在名为「甲」的脚本" }
        // The names are sorted so the check does not depend on list order.
        assertEquals(listOf("乙", "甲"), scripts().map { it.name }.sorted())
    }

    @Test
    fun repeatClampedForFreeUser() {
        openClicker()
        click(R.id.fab_add)
        // 50 repeats is above the free limit. The save clamps the value to 10 and writes 10 back
        // into the field.
        type(R.id.et_repeat, "50")
        saveOnScreen("重复")
        saved()
        assertEquals("10", v<TextView>(R.id.et_repeat).text.toString())
        assertEquals(10, scripts()[0].repeatCount)
        // Zero is raised to 1, and saving under the same name updates the one script rather than
        // adding another.
        type(R.id.et_repeat, "0")
        saveOnScreen("重复")
        saved()
        assertEquals(1, scripts().single().repeatCount)
        assertEquals("1", v<TextView>(R.id.et_repeat).text.toString())
    }

    @Test
    fun sixthScriptSendsFreeUserToVip() {
        // Five seeded scripts fill the free allowance before the screen opens.
        repeat(5) { seedClicker("脚本$it", 1) }
        openClicker()
        click(R.id.fab_add)
        saveOnScreen("第六个")
        waitFor("vip") { destination() == R.id.vipFragment }
        assertEquals("免费版最多保存 5 个脚本，请删除旧脚本或开通会员", toast())
        // The count stays at five because the sixth script was not written.
        assertEquals(5, scripts().size)
    }

    @Test
    fun savedScriptsListedTapLoadsAndSavesBack() {
        seedClicker("甲", 1)
        val id = seedClicker("乙", 2)
        openClicker()
        // The saved list loads from the database after the screen opens, so the test waits for it.
        waitFor("listed") { v<RecyclerView>(R.id.rv_scripts).adapter!!.itemCount == 2 }
        val row = row(R.id.rv_scripts, 0)
        // Position 0 holds 乙, the script seeded second.
        assertEquals("乙", row.findViewById<TextView>(R.id.tv_name).text)
        row.performClick()
        waitFor("loaded") { pointCount() == 2 }
        assertEquals("乙", v<TextView>(R.id.et_task_name).text.toString())
        // Loading copies the seeded interval 700 and repeat count 4 into the fields.
        assertEquals("700", v<TextView>(R.id.et_interval).text.toString())
        assertEquals("4", v<TextView>(R.id.et_repeat).text.toString())
        // Saved under its own name, the loaded script is updated, not refused as a duplicate.
        click(R.id.fab_add)
        saveOnScreen("乙")
        saved()
        // Three points, the two loaded plus the one added, are stored under the original id.
        assertEquals(3, io { ServiceLocator.scripts.getPoints(id) }.size)
        assertEquals(2, scripts().size)
    }

    @Test
    fun deleteSavedScriptAfterConfirm() {
        seedClicker("删我", 1)
        openClicker()
        waitFor("listed") { v<RecyclerView>(R.id.rv_scripts).adapter!!.itemCount == 1 }
        row(R.id.rv_scripts, 0).findViewById<View>(R.id.btn_delete).performClick()
        idle()
        // The confirmation uses its own delete button inside the dialog's view, not an AlertDialog
        // button.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_delete_confirm).performClick()
        waitFor("deleted") { v<RecyclerView>(R.id.rv_scripts).adapter!!.itemCount == 0 }
        assertTrue(scripts().isEmpty())
    }

    @Test
    fun playSavesThenStartsOverlayPlayback() {
        openClicker()
        click(R.id.fab_add)
        type(R.id.et_repeat, "2")
        type(R.id.et_task_name, "播放")
        // Play saves the script first, and OverlayService records the new script id and the repeat
        // count.
        click(R.id.btn_play)
        waitFor("play") { OverlayService.lastPlayScriptId > 0 }
        assertEquals(scripts().single().id, OverlayService.lastPlayScriptId)
        assertEquals(2, OverlayService.lastRepeatCount)
        // Playback starts OverlayService with the PLAY action.
        assertEquals("com.brivario.zidongdianji.overlay.PLAY", nextService()!!.action)
    }

    @Test
    fun overlayToolOpensOnlyWithPermissions() {
        openClicker()
        ShadowSettings.setCanDrawOverlays(false)
        click(R.id.btn_overlay)
        // Without the overlay permission the tool is refused with a toast, and no service is
        // started.
        assertEquals("请先开启无障碍服务和悬浮窗权限", toast())
        assertNull(nextService())
        ShadowSettings.setCanDrawOverlays(true)
        click(R.id.btn_overlay)
        assertEquals("com.brivario.zidongdianji.overlay.SHOW", nextService()!!.action)
    }
}
