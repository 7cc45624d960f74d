/*
 * Drives MainActivity and the overlay service under Robolectric to check that a paid account's
 * recorder scripts move between the local database and the server. Scripts are pulled on login and
 * on resume, and pushed after a save, rename, truncation, delete or reorder. A stale upsert is
 * replaced by the server's copy. Each test starts from reset() and a fresh account, seeds server
 * rows with upload, then acts through views and dialogs. Network and database work run on real
 * threads, so checks poll with waitFor. A free account is the negative case, where nothing moves
 * either way.
 */
package com.brivario.zidongdianji.membership

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.core.overlay.OverlayService
import com.brivario.zidongdianji.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    /**
     * Every test begins logged out, with consent given, an empty database and all routes up.
     */
    @Before
    fun setUp() = reset()

    /**
     * Returns null until a toast has been shown; sync results surface here, so most waits poll it.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** name to step count of each cloud script. */
    private fun cloud(phone: String) = server.scripts(phone).map { it["name"].asString to it["actions"].asJsonArray.size() }

    /**
     * Blocks on the IO dispatcher until the row is stored, so tests can seed local scripts before
     * the activity starts.
     */
    private fun save(name: String) = io { ServiceLocator.scripts.saveRecorderScript(name, 0, 1, steps(1)) }

    /** A view of the latest dialog, once a dialog holding it is shown (some open after a database read). */
    private fun dialogView(id: Int): View {
        waitFor("dialog with view $id") { ShadowDialog.getLatestDialog()?.findViewById<View>(id) != null }
        // Looked up again because waitFor returns nothing; the wait guarantees the latest dialog
        // holds the view.
        return ShadowDialog.getLatestDialog().findViewById(id)
    }

    /** Recorder list row [row]: its edit or delete button. */
    private fun MainActivity.rowButton(row: Int, id: Int) {
        val rv = findViewById<RecyclerView>(R.id.rv_scripts)
        // The view holder stays null until the list has laid out, which needs the looper to run.
        waitFor("recorder row") { rv.findViewHolderForAdapterPosition(row) != null }
        rv.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(id).performClick()
        // Lets the click's dialog or deletion begin before the caller looks for its effects.
        idle()
    }

    /**
     * Always acts on row 0, which suits the tests that call it, since each holds one script.
     */
    private fun MainActivity.rename(to: String) {
        rowButton(0, R.id.btn_edit)
        // The name field lives in the dialog this button opens, so the next lookup waits for it.
        dialogView(R.id.btn_edit_steps_rename).performClick()
        idle()
        (dialogView(R.id.et_script_name) as TextView).text = to
        dialogView(R.id.btn_rename_confirm).performClick()
        idle()
    }

    @Test
    fun pullOnLoginRestoresCloudScripts() {
        // The cloud copy is uploaded while this account is still logged in, because upload goes
        // through the app's own API client.
        val phone = newAccount(paid = true)
        upload("uuid-login", "云端脚本", 1_000L, steps = 3)
        // With nobody logged in at start, only the login flow below can trigger the pull.
        ServiceLocator.session.clearLogin()
        val a = start().get()
        a.click(R.id.settingsFragment)
        a.click(R.id.btn_login_inline)
        a.findViewById<TextView>(R.id.et_pwd_account).text = phone
        a.findViewById<TextView>(R.id.et_pwd_password).text = PASSWORD
        a.click(R.id.btn_login_pwd)
        waitFor("restore toast") { toast() == "已从云端恢复 1 个脚本" }
        val restored = local().single()
        assertEquals("云端脚本", restored.name)
        // The actions are restored too: all 3 uploaded steps must be stored under the new local
        // row.
        assertEquals(3, io { ServiceLocator.scripts.getActions(restored.id) }.size)
    }

    @Test
    fun pullOnResumeTakesNewerCloudCopiesAndKeepsEqualOnes() {
        newAccount(paid = true)
        // Each save gives the row a cloudUuid and updatedAt, which the uploads below reuse so the
        // server rows pair with them.
        save("本地同刻")
        save("本地旧")
        val same = local().first { it.name == "本地同刻" }
        val older = local().first { it.name == "本地旧" }
        // Same uuid and an equal updatedAt is a tie, and the local name stays.
        upload(same.cloudUuid!!, "云端同刻", same.updatedAt)
        // Same uuid and 5 000 ms newer, so the cloud copy replaces the local one.
        upload(older.cloudUuid!!, "云端新", older.updatedAt + 5_000)
        upload("uuid-cloud-only", "云端独有", 1_000L)

        start()
        // 2 counts the newer copy and the cloud-only script; the tie is not restored.
        waitFor("restore toast") { toast() == "已从云端恢复 2 个脚本" }
        assertEquals(listOf("云端新", "云端独有", "本地同刻").sorted(), local().map { it.name }.sorted())
    }

    @Test
    fun pushesAfterSaveRenameTruncateAndDeletesRemotely() {
        val phone = newAccount(paid = true)
        val c = start()
        val a = c.get()
        // Waits until the paid entitlement is recognised, so the save below is made by a member.
        waitFor("member") { ServiceLocator.scriptSync.canSync() }

        c.saveRecording(3, "同步脚本")
        waitFor("saved") { toast()?.startsWith("已保存「同步脚本」") == true }
        // Asserted without a wait: the push is expected to be done once the save toast shows.
        assertEquals(listOf("同步脚本" to 3), cloud(phone))

        a.rename("改名脚本")
        waitFor("pushed rename") { cloud(phone) == listOf("改名脚本" to 3) }

        // The step editor opens again after the rename: keep the first step only.
        val steps = dialogView(R.id.rv_script_steps) as RecyclerView
        // Kept now, because the truncate prompt will become the latest dialog.
        val editor = ShadowDialog.getLatestDialog()
        waitFor("step rows") { steps.findViewHolderForAdapterPosition(0) != null }
        // Selecting step 0 makes it the point after which truncate removes the rest.
        steps.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        editor.findViewById<View>(R.id.btn_truncate_after).performClick()
        idle()
        // Confirming removes 2 of the 3 steps and leaves 1, as the toast and server row both show.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("truncated") { toast() == "已删除 2 步，剩余 1 步" }
        assertEquals(listOf("改名脚本" to 1), cloud(phone))
        editor.findViewById<View>(R.id.btn_edit_steps_close).performClick()

        a.rowButton(0, R.id.btn_delete)
        dialogView(R.id.btn_delete_confirm).performClick()
        // Polled, since the remote delete finishes on another thread after the local one.
        waitFor("remote delete") { cloud(phone).isEmpty() }
        assertEquals(emptyList<Any>(), local())
    }

    @Test
    fun pushesNewOrderAfterMovingInOverlayPicker() {
        val phone = newAccount(paid = true)
        save("甲")
        save("乙")
        start()
        // A non-null cloudSyncedAt on every row shows that resume pushed both, so the server holds
        // the starting order.
        waitFor("pushed on resume") { local().all { it.cloudSyncedAt != null } }
        fun cloudOrder() = server.scripts(phone).associate { it["name"].asString to it["sortOrder"].asInt }
        val before = cloudOrder()

        val ctx = RuntimeEnvironment.getApplication()
        OverlayService.start(ctx, -1L, 1)
        val service = Robolectric.buildService(OverlayService::class.java, shadowOf(ctx).nextStartedService).create().startCommand(0, 0)
        // Overlay views are added through WindowManager, so the shadow's view list is where they
        // are found; last() is the newest window.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(Context.WINDOW_SERVICE))
        windows.views.last().findViewById<View>(R.id.btn_select_script).performClick()
        idle()
        val rows = windows.views.last().findViewById<ViewGroup>(R.id.script_picker_list)
        waitFor("picker rows") { rows.childCount == 2 }
        // Moving the second row up changes both scripts' sortOrder.
        rows.getChildAt(1).findViewById<View>(R.id.btn_move_up).performClick()

        // The server order must differ from the start and equal the local sortOrder values, so
        // pushing the old values fails the check.
        waitFor("pushed order") { cloudOrder() != before && cloudOrder() == local().associate { it.name to it.sortOrder } }
        service.destroy()
    }

    @Test
    fun staleUpsertPullsTheCloudCopy() {
        val phone = newAccount(paid = true)
        save("本地")
        val a = start().get()
        waitFor("pushed on resume") { local().single().cloudSyncedAt != null }
        // Another device, its clock ahead, saved this script later than any edit made here.
        upload(local().single().cloudUuid!!, "别处改名", System.currentTimeMillis() + 3_600_000, steps = 2)

        // The rename's own updatedAt is about an hour behind the server's, so the app takes the
        // server copy instead of its edit.
        a.rename("我的改名")
        // Both the name and the step count are replaced: the local script's 1 step becomes the
        // cloud's 2.
        waitFor("pulled") { local().single().name == "别处改名" && io { ServiceLocator.scripts.getActions(local().single().id) }.size == 2 }
        assertEquals(listOf("别处改名" to 2), cloud(phone))
    }

    @Test
    fun freeAccountSyncsNothing() {
        val phone = newAccount(paid = false)
        upload("uuid-free", "云端脚本", 1_000L)
        val c = start()
        c.saveRecording(2, "本地脚本")
        waitFor("saved") { toast()?.startsWith("已保存「本地脚本」") == true }
        // There is no event to wait for when nothing should happen, so background work gets 15
        // rounds of idling and 20 ms sleeps.
        repeat(15) { idle(); Thread.sleep(20) }
        assertEquals(listOf("本地脚本"), local().map { it.name })
        // The server row is untouched: the local script was never pushed, and the cloud one was
        // never pulled.
        assertEquals(listOf("云端脚本" to 1), cloud(phone))
    }
}
