package com.brivario.zidongdianji.scripts

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivario.zidongdianji.TestBackend
import com.brivario.zidongdianji.core.accessibility.ClickAccessibilityService
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.core.overlay.OverlayService
import com.brivario.zidongdianji.data.local.entity.ScriptActionEntity
import com.brivario.zidongdianji.data.repository.ScriptRepository
import com.brivario.zidongdianji.data.repository.ScriptWriteResult
import com.brivario.zidongdianji.ui.main.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

// Shared steps of this package's tests: a clean app state, waiting for Room, finding views.

internal fun reset() {
    TestBackend.attach()
    ServiceLocator.prefs.privacyPolicyAcceptedVersion = 7
    repo { ServiceLocator.database.clearAllTables() }
    OverlayService.lastPlayScriptId = -1L
    OverlayService.lastRepeatCount = 1
    OverlayService.pendingActions = null
    OverlayService.pendingAppendScriptId = -1L
    OverlayService.pendingAppendBaseCount = 0
}

internal fun start(intent: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }

/** Grants what PermissionHelper checks: the accessibility setting and the overlay permission. */
internal fun grantPermissions(context: Context) {
    val service = ComponentName(context, ClickAccessibilityService::class.java).flattenToString()
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, service)
    ShadowSettings.setCanDrawOverlays(true)
}

internal fun <T> repo(block: suspend ScriptRepository.() -> T): T =
    runBlocking(Dispatchers.IO) { ServiceLocator.scripts.block() }

internal fun action(type: String = "CLICK", t: Long = 0L, text: String? = null) = ScriptActionEntity(
    scriptId = 0, ord = 0, actionType = type, tMs = t, x = 0.5f, y = 0.25f, x2 = 0.5f, y2 = 0.75f,
    durationMs = 300, payloadJson = text,
)

internal fun recorder(name: String, steps: Int = 2): Long =
    (repo { saveRecorderScript(name, 0L, 1, List(steps) { action(t = it * 100L) }) } as ScriptWriteResult.Success).scriptId

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Room works on its own threads: idles the main looper until [cond] holds (10 s at most). */
internal fun waitFor(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

internal fun click(view: View) {
    view.performClick()
    idle()
}

/** The showing dialog holding a view [id]; others (e.g. the update prompt) may come later. */
internal fun dialogWith(id: Int): Dialog = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(id) != null }

internal fun hasDialogWith(id: Int) = ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(id) != null }

/** Lays the list out and returns its rows (those holding [id]). */
internal fun rows(rv: RecyclerView, id: Int): List<View> {
    rv.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(5000, MeasureSpec.EXACTLY))
    rv.layout(0, 0, 1080, 5000)
    return (0 until rv.childCount).map { rv.getChildAt(it) }.filter { it.findViewById<View>(id) != null }
}

internal fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()

internal fun Dialog.text(id: Int): String = text(window!!.decorView, id)
