package com.brivario.zidongdianji.scripts

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.navigation.findNavController
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.core.overlay.OverlayService
import com.brivario.zidongdianji.core.record.InputTextPayload
import com.brivario.zidongdianji.ui.main.MainActivity
import com.google.android.material.card.MaterialCardView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast as toast

@RunWith(RobolectricTestRunner::class)
class RecorderScreenTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        reset()
        activity = start()
    }

    private fun rows() = rows(activity.findViewById(R.id.rv_scripts), R.id.tv_name)
    private fun row(name: String) = rows().single { text(it, R.id.tv_name) == name }
    private fun tap(name: String, button: Int) = click(row(name).findViewById(button))
    private fun started(): String? = shadowOf(activity.application).nextStartedService?.action

    @Test
    fun listShowsNewestFirstSelectsAndDeletesWithConfirm() {
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_empty).visibility)
        val old = recorder("旧脚本")
        recorder("新脚本")
        waitFor { rows().size == 2 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_empty).visibility)
        assertEquals(listOf("新脚本", "旧脚本"), rows().map { text(it, R.id.tv_name) })

        click(row("旧脚本"))
        assertEquals(old, OverlayService.lastPlayScriptId)
        assertEquals(activity.getString(R.string.script_item_selected_hint), text(row("旧脚本"), R.id.tv_meta))
        assertEquals(activity.getString(R.string.script_item_tap_select), text(row("新脚本"), R.id.tv_meta))
        assertEquals(ContextCompat.getColor(activity, R.color.tech_primary), (row("旧脚本") as MaterialCardView).strokeColor)

        tap("旧脚本", R.id.btn_delete)
        assertEquals("旧脚本", dialogWith(R.id.btn_delete_confirm).text(R.id.tv_delete_script_name))
        click(dialogWith(R.id.btn_delete_confirm).findViewById(R.id.btn_delete_confirm))
        waitFor { rows().size == 1 && toast() == "已删除" }
        assertNull(repo { getScript(old) })
        assertEquals(-1L, OverlayService.lastPlayScriptId)
    }

    @Test
    fun playAndContinueHandOverToOverlayAfterPermissionAndVipChecks() {
        recorder("长脚本", steps = 31)
        val short = recorder("短脚本")
        waitFor { rows().size == 2 }

        tap("短脚本", R.id.btn_play)
        assertEquals(activity.getString(R.string.need_permissions), toast())
        assertNull(started())

        grantPermissions(activity)
        tap("短脚本", R.id.btn_continue)
        assertEquals("com.brivario.zidongdianji.overlay.RECORD", started())
        assertEquals(short, OverlayService.lastPlayScriptId)
        assertEquals("将在「短脚本」末尾继续录制", toast())

        tap("短脚本", R.id.btn_play)
        waitFor { shadowOf(activity.application).peekNextStartedService() != null }
        assertEquals("com.brivario.zidongdianji.overlay.PLAY", started())

        tap("长脚本", R.id.btn_play)
        waitFor { activity.findNavController(R.id.nav_host).currentDestination?.id == R.id.vipFragment }
        assertTrue(toast().startsWith("免费版录制最多 30 步（当前 31）"))
        assertNull(started())
    }

    @Test
    fun repeatCountStepsAndDialog() {
        val tvRepeat = activity.findViewById<TextView>(R.id.tv_repeat)
        click(activity.findViewById(R.id.btn_repeat_minus))
        click(activity.findViewById(R.id.btn_repeat_minus))
        assertEquals("0" to 0, tvRepeat.text.toString() to OverlayService.lastRepeatCount)
        click(activity.findViewById(R.id.btn_repeat_plus))
        assertEquals("1", tvRepeat.text.toString())

        click(tvRepeat)
        val dialog = dialogWith(R.id.et_repeat_count)
        val input = dialog.findViewById<EditText>(R.id.et_repeat_count)
        assertEquals("将循环 1 次", dialog.text(R.id.tv_repeat_preview))
        click(dialog.findViewById(R.id.chip_repeat_0))
        assertEquals("0", input.text.toString())
        assertEquals("无限循环，需手动点停止", dialog.text(R.id.tv_repeat_preview))
        assertTrue(dialog.findViewById<View>(R.id.chip_repeat_0).isSelected)
        input.setText("abc")
        assertEquals("请输入 0～999 的整数", dialog.text(R.id.tv_repeat_preview))
        click(dialog.findViewById(R.id.btn_repeat_ok))
        assertTrue(toast() == "请输入 0～999 的整数" && dialog.isShowing)
        input.setText("250")
        click(dialog.findViewById(R.id.btn_repeat_ok))
        assertFalse(dialog.isShowing)
        assertEquals("250" to 250, tvRepeat.text.toString() to OverlayService.lastRepeatCount)
    }

    @Test
    fun stepsEditorTruncatesRenamesAndContinues() {
        grantPermissions(activity)
        recorder("别名")
        val id = recorder("步骤")
        val actions = listOf(action(), action("LONG_CLICK", 100), action("SWIPE", 200),
            action("INPUT_TEXT", 300, InputTextPayload.encode("你好")), action("WAIT", 400))
        repo { updateRecorderScript(id, "步骤", actions) }
        waitFor { rows().size == 2 }
        fun editor(): android.app.Dialog {
            waitFor { hasDialogWith(R.id.rv_script_steps) }
            return dialogWith(R.id.rv_script_steps)
        }

        tap("步骤", R.id.btn_edit)
        val steps = rows(editor().findViewById(R.id.rv_script_steps), R.id.tv_step_type)
        assertEquals(listOf("点击", "长按", "滑动", "输入文字", "等待"), steps.map { text(it, R.id.tv_step_type) })
        assertEquals(listOf("坐标 0.5, 0.25 · 0ms", "「你好」 · 300ms"), listOf(0, 3).map { text(steps[it], R.id.tv_step_detail) })
        assertEquals("共 5 步", editor().text(R.id.tv_edit_steps_count))
        val truncate = editor().findViewById<TextView>(R.id.btn_truncate_after)
        assertFalse(truncate.isEnabled)
        click(steps[1])
        assertEquals("保留前 2 步，删除后 3 步", truncate.text.toString())
        click(truncate)
        val confirm = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("将保留前 2 步，删除其后的 3 步，删除后无法恢复。", shadowOf(confirm).message.toString())
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE))
        waitFor { editor().text(R.id.tv_edit_steps_count) == "共 2 步" }
        assertEquals("已删除 3 步，剩余 2 步", toast())
        assertEquals(listOf("CLICK", "LONG_CLICK"), repo { getActions(id) }.map { it.actionType })

        fun rename(name: String) {
            click(editor().findViewById(R.id.btn_edit_steps_rename))
            dialogWith(R.id.btn_rename_confirm).findViewById<EditText>(R.id.et_script_name).setText(name)
            click(dialogWith(R.id.btn_rename_confirm).findViewById(R.id.btn_rename_confirm))
        }
        rename("  ")
        assertTrue(toast() == "名称不能为空" && hasDialogWith(R.id.btn_rename_confirm))
        dialogWith(R.id.btn_rename_confirm).dismiss()
        tap("步骤", R.id.btn_edit)
        rename("别名")
        waitFor { toast() == "已存在名为「别名」的脚本" }
        assertFalse(hasDialogWith(R.id.rv_script_steps))
        assertEquals("步骤", repo { getScript(id) }!!.name)

        tap("步骤", R.id.btn_edit)
        rename(" 新名字 ")
        waitFor { toast() == "已重命名为「新名字」" }
        assertEquals("新名字", editor().text(R.id.tv_edit_steps_title))
        click(editor().findViewById(R.id.btn_edit_steps_continue))
        assertEquals("com.brivario.zidongdianji.overlay.RECORD", started())
        assertEquals(id, OverlayService.lastPlayScriptId)
    }
}
