/*
 * Gives overlay tests two tools: step builds a ScriptActionEntity with only the fields a test
 * cares about, and OverlayHost drives MainActivity, OverlayService and ClickAccessibilityService
 * under Robolectric. Creating a host resets shared state: prefs, session, entitlement, the
 * database and OverlayService's static fields. A test should therefore create the host before
 * calling start. run advances the main looper and feeds each recorded startService intent into one
 * OverlayService controller, destroying it once it stops itself. waitUntil mixes real sleeps with
 * run to wait for work on other threads, and the window helpers search the views added through the
 * window manager.
 */
package com.brivario.zidongdianji.overlay

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.TestBackend
import com.brivario.zidongdianji.core.accessibility.ClickAccessibilityService
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.core.overlay.OverlayService
import com.brivario.zidongdianji.data.local.entity.ScriptActionEntity
import com.brivario.zidongdianji.data.repository.ScriptWriteResult
import com.brivario.zidongdianji.ui.main.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * The first three constructor arguments are passed as 0, leaving type, time, coordinates, duration
 * and payload to the caller.
 */
fun step(type: String, tMs: Long, x: Float? = null, y: Float? = null, x2: Float? = null, y2: Float? = null, ms: Long = 0, payload: String? = null) =
    ScriptActionEntity(0, 0, 0, type, tMs, x, y, x2, y2, ms, payload)

/**
 * Plays Android's part for the overlay tests: started-service intents reach OverlayService (one
 * that stopped itself is destroyed), the accessibility service connects, the main looper runs.
 */
class OverlayHost {
    val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    // Null until the first started-service intent arrives, and null again after the service stops
    // itself.
    private var overlay: ServiceController<OverlayService>? = null
    private var a11y: ServiceController<ClickAccessibilityService>? = null
    // Assigned by start; reading it before then throws.
    lateinit var main: ActivityController<MainActivity>

    init {
        TestBackend.attach()
        ServiceLocator.prefs.privacyPolicyAcceptedVersion = 7
        ServiceLocator.session.clearLogin()
        ServiceLocator.entitlement.clearToFree()
        ShadowSettings.setCanDrawOverlays(true)
        // Clearing the tables runs off the main thread through db.
        db { ServiceLocator.database.clearAllTables() }
        // OverlayService keeps these values in static fields, so each new host restores them to
        // their defaults.
        OverlayService.lastPlayScriptId = -1L
        OverlayService.lastRepeatCount = 1
        OverlayService.pendingActions = null
        OverlayService.pendingAppendScriptId = -1L
        OverlayService.pendingAppendBaseCount = 0
    }

    fun <T> db(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    // The cast throws on any result other than Success, so a failed save stops the test right
    // here.
    fun saveRecorder(name: String, vararg a: ScriptActionEntity) =
        (db { ServiceLocator.scripts.saveRecorderScript(name, 0L, 1, a.toList()) } as ScriptWriteResult.Success).scriptId

    /** The system connecting the enabled accessibility service. */
    fun connectA11y(): ClickAccessibilityService {
        a11y = Robolectric.buildService(ClickAccessibilityService::class.java).create()
        // onServiceConnected is protected, so it is called through reflection after create.
        return a11y!!.get().also { ReflectionHelpers.callInstanceMethod<Any>(it, "onServiceConnected") }
    }

    fun disconnectA11y() {
        a11y?.destroy()
        a11y = null
    }

    val gestures: List<ShadowAccessibilityService.GestureDispatch>
        get() = shadowOf(a11y!!.get()).gesturesDispatched

    fun start() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Fifty milliseconds of looper time let startup work, and any service start it triggers,
        // settle.
        run(50)
    }

    val service: OverlayService? get() = overlay?.get()

    /** Lets [ms] of main-looper time pass in 10 ms steps, delivering service starts and stops. */
    fun run(ms: Long = 0) {
        // There are ms / 10 + 1 rounds: run(0) idles once without moving the clock, and run(25)
        // makes three rounds that move it 20 ms.
        for (i in 0..ms / 10) {
            if (i > 0) looper.idleFor(Duration.ofMillis(10))
            looper.idle()
            while (true) {
                // nextStartedService removes the intent it returns, so this loop drains every
                // start made since the last round.
                val intent = shadowOf(app).nextStartedService ?: break
                // An existing service gets another startCommand; a new controller is built only
                // when none is alive.
                overlay = (overlay ?: Robolectric.buildService(OverlayService::class.java, intent).create())
                    .withIntent(intent).startCommand(0, 0)
                looper.idle()
            }
            // A service that stopped itself is destroyed and dropped, so the next start intent
            // builds a fresh one.
            if (overlay?.let { shadowOf(it.get()).isStoppedBySelf } == true) {
                overlay?.destroy()
                overlay = null
            }
        }
    }

    /** Waits (real time, at most 10 s) for work on other threads. */
    fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Each pass sleeps 10 ms of real time and then advances the looper 20 ms; after 10 s the
        // check throws with the given description.
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            Thread.sleep(10)
            run(20)
        }
    }

    fun close() {
        overlay?.destroy()
        disconnectA11y()
    }

    fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    // The last match wins, so if several windows contain the id, the newest one is returned.
    fun window(id: Int): View? = windows().lastOrNull { it.findViewById<View>(id) != null }

    // The panel is recognised by its gear button, and this throws when no such window is shown.
    fun panel(): View = window(R.id.overlay_gear)!!

    /** A click on the app's screen. */
    fun tap(id: Int) = click(main.get().window.decorView, id)

    fun click(root: View, id: Int, ms: Long = 0) {
        root.findViewById<View>(id).performClick()
        run(ms)
    }

    fun text(root: View, id: Int): String = root.findViewById<TextView>(id).text.toString()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** A finger down at (x, y), held [ms], lifted at (x2, y2). */
    fun touch(v: View, x: Float, y: Float, ms: Long = 30, x2: Float = x, y2: Float = y) {
        // Both events share down time t, and the up event is stamped t + ms; an extra ms + 300 of
        // looper time afterwards lets delayed gesture handling run.
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        run(ms)
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x2, y2, 0))
        run(ms + 300)
    }

    /** The recorder list's row [index], once the list shows [count] scripts. */
    fun recorderRow(count: Int, index: Int): View {
        val rv = main.get().findViewById<RecyclerView>(R.id.rv_scripts)
        // The list loads asynchronously, so this waits until the adapter reports count items and
        // the requested row has been laid out.
        waitUntil("recorder list") { rv.adapter?.itemCount == count && rv.findViewHolderForAdapterPosition(index) != null }
        return rv.findViewHolderForAdapterPosition(index)!!.itemView
    }
}
