/*
 * Drives MainActivity under Robolectric to check when its accessibility prompt shows up after a
 * resume and when it stays away. The prompt is found as the dialog holding btn_a11y_later. Each
 * test starts the app with startApp and flips the enabled-services secure setting with
 * setAccessibility. It then advances the main looper's clock so the delayed re-check can fire. The
 * snooze in PermissionPromptGate and OverlayService.pendingActions are global state shared across
 * tests, so they are reset before each test and cleared after it.
 */
package com.brivario.zidongdianji.more

import android.os.Looper
import android.view.View
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.core.overlay.OverlayService
import com.brivario.zidongdianji.core.util.PermissionPromptGate
import com.brivario.zidongdianji.data.local.entity.ScriptActionEntity
import com.brivario.zidongdianji.ui.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** MainActivity's own accessibility prompt (the delayed re-check after each resume). */
@RunWith(RobolectricTestRunner::class)
class AccessibilityPromptTest {
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun reset() {
        // Each test begins with accessibility off and with no snooze left from an earlier test,
        // because the gate's state outlives the activity.
        setAccessibility(false)
        PermissionPromptGate.clearAccessibilityAutoPromptSnooze()
    }

    @After
    fun clearPending() {
        // pendingActions is static and the last test sets it, so it is cleared here even when that
        // test fails partway through.
        OverlayService.pendingActions = null
    }

    /**
     * The prompt is identified by its Later button, so this returns null whenever the prompt is
     * not showing.
     */
    private fun prompt() = dialogWith(R.id.btn_a11y_later)

    /** Leaves and comes back to the app, then lets the delayed re-check run. */
    private fun resumeAndWait() {
        controller.pause().resume()
        // idleFor moves the main looper's clock forward 800 ms and runs everything that falls due,
        // which is what lets the delayed re-check post its dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
    }

    @Test
    fun delayedRecheckPromptsThenClosesOnceAccessibilityIsOn() {
        controller = startApp()
        // Right after setup the re-check has not run yet, so no prompt is expected until the clock
        // moves.
        assertNull(prompt())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        val dialog = prompt()!!

        // The same dialog instance must close once accessibility is on, not merely be left
        // unrepeated.
        setAccessibility(true)
        controller.pause().resume()
        idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun laterSnoozesThePrompt() {
        controller = startApp()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        // Later both closes the prompt and starts the snooze that the following resume checks.
        prompt()!!.findViewById<View>(R.id.btn_a11y_later).performClick()
        idle()
        assertNull(prompt())
        resumeAndWait()
        assertNull(prompt())

        // Accessibility turned on ends the snooze: turned off again, it is asked for again.
        setAccessibility(true)
        // This resume sees accessibility on, which the expectation below relies on to end the
        // snooze.
        resumeAndWait()
        setAccessibility(false)
        resumeAndWait()
        assertNotNull(prompt())
    }

    @Test
    fun noPromptOnGuideLoginVipNorOverSaveOrConsentDialog() {
        controller = startApp()
        val activity = controller.get()
        activity.click(R.id.settingsFragment)
        // Guide, VIP and login are each opened from More and left with back, checking that a
        // resume on that screen shows no prompt.
        for (button in listOf(R.id.btn_go_guide, R.id.btn_go_vip, R.id.btn_go_auth)) {
            activity.click(button)
            resumeAndWait()
            assertNull(prompt())
            activity.onBackPressedDispatcher.onBackPressed()
            idle()
        }
        // Back from each screen must return to More, or later loop turns would click buttons on
        // the wrong screen.
        assertEquals(R.id.settingsFragment, activity.destination())
        controller.pause().stop().destroy()

        // A pending recorded action makes startup show the save dialog, and the prompt must not
        // stack over it.
        OverlayService.pendingActions = listOf(ScriptActionEntity(scriptId = 0, ord = 0, actionType = "CLICK", tMs = 0, x = 0.5f, y = 0.5f))
        controller = startApp()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertNotNull(dialogWith(R.id.btn_save))
        assertNull(prompt())
        controller.pause().stop().destroy()
        OverlayService.pendingActions = null

        // Resetting the accepted version brings back the consent dialog; the activity is built
        // directly because startApp would set the version back to 7.
        ServiceLocator.prefs.privacyPolicyAcceptedVersion = 0
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertNotNull(dialogWith(R.id.btn_privacy_agree))
        assertNull(prompt())
    }
}
