package com.brivario.zidongdianji.scripts

import android.app.Dialog
import android.content.Intent
import android.widget.EditText
import androidx.navigation.findNavController
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.core.overlay.OverlayService
import com.brivario.zidongdianji.ui.main.MainActivity
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast as toast

@RunWith(RobolectricTestRunner::class)
class SaveRecordingTest {
    @Before
    fun setUp() = reset()

    private val openSave get() = Intent().putExtra(MainActivity.EXTRA_OPEN, MainActivity.OPEN_SAVE_RECORD)

    private fun pending(steps: Int, appendTo: Long = -1L, base: Int = 0) {
        OverlayService.pendingActions = List(steps) { action(t = it * 100L) }
        OverlayService.pendingAppendScriptId = appendTo
        OverlayService.pendingAppendBaseCount = base
    }

    private fun saveDialog(): Dialog = dialogWith(R.id.btn_save)

    private fun save(dialog: Dialog, name: String? = null) {
        name?.let { dialog.findViewById<EditText>(R.id.et_script_name).setText(it) }
        click(dialog.findViewById(R.id.btn_save))
    }

    private fun scriptByName(name: String) = repo { listAll() }.singleOrNull { it.name == name }

    @Test
    fun newRecordingIsSavedBoundAndListed() {
        pending(3)
        val activity = start(Intent(openSave))
        val dialog = saveDialog()
        waitFor { dialog.text(R.id.et_script_name).isNotEmpty() }
        val name = dialog.text(R.id.et_script_name)
        assertTrue(name.startsWith("录制脚本 "))
        assertEquals("3 步", dialog.text(R.id.tv_save_steps))
        save(dialog)
        waitFor { !dialog.isShowing }
        val saved = scriptByName(name)!!
        assertEquals(listOf("RECORDER", 0L, 1), listOf(saved.type, saved.intervalMs, saved.repeatCount))
        assertEquals(3, repo { getActions(saved.id) }.size)
        assertEquals(saved.id, OverlayService.lastPlayScriptId)
        assertNull(OverlayService.pendingActions)
        assertEquals("已保存「$name」。齿轮里可选该脚本后点回放", toast())
        assertEquals(R.id.recorderFragment, activity.findNavController(R.id.nav_host).currentDestination?.id)
    }

    @Test
    fun duplicateEmptyNameAndDiscard() {
        recorder("已有")
        pending(2)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var dialog = saveDialog()
        save(dialog, "已有")
        waitFor { dialog.findViewById<TextInputLayout>(R.id.til_script_name).error != null }
        assertEquals("已存在名为「已有」的脚本", dialog.findViewById<TextInputLayout>(R.id.til_script_name).error.toString())
        assertTrue(dialog.isShowing && dialog.findViewById<android.view.View>(R.id.btn_save).isEnabled)
        save(dialog, "   ")
        waitFor { !dialog.isShowing }
        assertEquals(2, repo { getActions(scriptByName("未命名录制")!!.id) }.size)

        pending(2)
        controller.newIntent(Intent(openSave))
        dialog = saveDialog()
        click(dialog.findViewById(R.id.btn_discard))
        assertTrue(!dialog.isShowing && OverlayService.pendingActions == null)
        assertEquals("已丢弃本次录制", toast())
        assertEquals(2, repo { countAll() })
    }

    @Test
    fun appendOverwritesUnderSameNameAndForksUnderNewName() {
        val source = recorder("源脚本", steps = 2)
        pending(5, appendTo = source, base = 2)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var dialog = saveDialog()
        assertEquals("保存续录", dialog.text(R.id.tv_save_title))
        assertEquals("原有 2 步，本次新增 3 步", dialog.text(R.id.tv_save_subtitle))
        assertEquals("新增 3 步", dialog.text(R.id.tv_save_steps))
        waitFor { dialog.text(R.id.et_script_name) == "源脚本" }
        assertEquals("同名保存：覆盖原脚本", dialog.text(R.id.tv_save_name_hint))
        save(dialog)
        waitFor { !dialog.isShowing }
        assertEquals(5, repo { getActions(source) }.size)
        assertEquals(1, repo { countAll() })
        assertEquals("已保存「源脚本」，新增 3 步", toast())

        pending(7, appendTo = source, base = 5)
        controller.newIntent(Intent(openSave))
        dialog = saveDialog()
        waitFor { dialog.text(R.id.et_script_name) == "源脚本" }
        dialog.findViewById<EditText>(R.id.et_script_name).setText("源脚本二")
        assertEquals("改名保存：另存为新脚本，「源脚本」保持不变", dialog.text(R.id.tv_save_name_hint))
        save(dialog)
        waitFor { !dialog.isShowing }
        val fork = scriptByName("源脚本二")!!
        assertEquals(7, repo { getActions(fork.id) }.size)
        assertEquals(5, repo { getActions(source) }.size)
        assertEquals(fork.id, OverlayService.lastPlayScriptId)
        assertEquals("已另存为「源脚本二」，共 7 步", toast())
    }

    @Test
    fun freeLimitsCloseTheDialogAndOpenVip() {
        pending(31)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val nav = controller.get().findNavController(R.id.nav_host)
        save(saveDialog())
        waitFor { nav.currentDestination?.id == R.id.vipFragment }
        assertTrue(!hasDialogWith(R.id.btn_save) && OverlayService.pendingActions!!.size == 31)
        assertEquals("免费版录制最多 30 步（当前 31），开通会员可保存完整录制", toast())

        repeat(5) { recorder("旧$it") }
        controller.get().onBackPressedDispatcher.onBackPressed()
        assertEquals(R.id.recorderFragment, nav.currentDestination?.id)
        pending(30)
        controller.newIntent(Intent(openSave))
        save(saveDialog())
        waitFor { nav.currentDestination?.id == R.id.vipFragment }
        assertEquals("免费版最多保存 5 个脚本，请删除旧脚本或开通会员", toast())
        assertEquals(5, repo { countAll() })
        assertTrue(!hasDialogWith(R.id.btn_save))
    }
}
