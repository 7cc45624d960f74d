package com.brivario.zidongdianji.membership

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.navigation.findNavController
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.TestBackend
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.core.overlay.OverlayService
import com.brivario.zidongdianji.core.util.PermissionPromptGate
import com.brivario.zidongdianji.data.local.entity.ScriptActionEntity
import com.brivario.zidongdianji.data.local.entity.ScriptEntity
import com.brivario.zidongdianji.data.remote.dto.CloudScriptActionDto
import com.brivario.zidongdianji.data.remote.dto.CloudScriptUpsertRequest
import com.brivario.zidongdianji.ui.main.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

// Accounts on the stand-in server and the app driven the way a user drives it.

const val PASSWORD = "abcd1234"
const val NICK = "会员测试"
val PAID_FEATURES = listOf("multi_points", "unlimited_repeat", "custom_overlay", "offset_correction", "cloud_sync")
val server get() = TestBackend.server
private val routes = listOf("GET /api/payment/vip/plans", "GET /api/entitlement/plans", "GET /api/entitlement", "POST /api/payment/vip/create")
private var seq = 0

/** Consent given, nobody logged in, no local scripts, every route up. */
fun reset() {
    ServiceLocator.prefs.privacyPolicyAcceptedVersion = 7
    PermissionPromptGate.snoozeAccessibilityAutoPrompt()
    TestBackend.attach()
    routes.forEach { server.setDown(it, false) }
    ServiceLocator.session.clearLogin()
    ServiceLocator.entitlement.clearToFree()
    io { ServiceLocator.database.clearAllTables() }
}

/** Registers a phone account through the app (which is then logged in as it); only the server's test hook makes it paid. */
fun newAccount(paid: Boolean): String {
    val phone = "1390000%04d".format(++seq)
    val ok = runBlocking {
        ServiceLocator.auth.sendSms(phone, "REGISTER")
        ServiceLocator.auth.register(phone, NICK, server.lastCode(phone, "REGISTER"), PASSWORD).first
    }
    assertTrue(ok)
    if (paid) server.setPaid(phone, "AC_VIP_MONTH", System.currentTimeMillis() + 30L * 86_400_000, PAID_FEATURES)
    return phone
}

fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))

/** Idles the main looper until [done] holds (network and database work run on real threads). */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

fun local(): List<ScriptEntity> = io { ServiceLocator.scripts.listAll() }

fun steps(n: Int) = List(n) { ScriptActionEntity(scriptId = 0, ord = it, actionType = "CLICK", tMs = it * 100L, x = 0.5f, y = 0.5f, durationMs = 50) }

/** What another device of the logged-in account uploads. */
fun upload(uuid: String, name: String, updatedAt: Long, steps: Int = 1) = io {
    ServiceLocator.apiClient.scriptApi.upsertScript(
        CloudScriptUpsertRequest(
            clientUuid = uuid, name = name, type = "RECORDER", mode = "MULTI", intervalMs = 0, repeatCount = 1,
            repeatUntilStop = false, jitterMs = 0, favorite = false, createdAt = updatedAt, updatedAt = updatedAt,
            points = emptyList(),
            actions = List(steps) { CloudScriptActionDto(ord = it, actionType = "CLICK", tMs = it * 100L, x = 0.3f, y = 0.3f) },
        ),
    ).body()?.close()
}

fun MainActivity.click(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun MainActivity.dest(): Int? = findNavController(R.id.nav_host).currentDestination?.id

fun MainActivity.back() {
    onBackPressedDispatcher.onBackPressed()
    idle()
}

/** The overlay leaves a recording; the app's save dialog offers it on resume. */
fun ActivityController<MainActivity>.saveRecording(count: Int, name: String) {
    OverlayService.pendingActions = steps(count)
    pause().resume()
    idle()
    val dialog = ShadowDialog.getLatestDialog()
    dialog.findViewById<TextView>(R.id.et_script_name).text = name
    dialog.findViewById<View>(R.id.btn_save).performClick()
    idle()
}

/** More tab, then its VIP entry. */
fun MainActivity.openVip() {
    click(R.id.settingsFragment)
    click(R.id.btn_go_vip)
}
