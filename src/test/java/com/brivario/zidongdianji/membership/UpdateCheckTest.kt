/*
 * Checks the in-app update prompt against a BackendServer that offers a newer release. The check
 * waits for privacy consent, then shows the release title and notes in an AlertDialog. Go opens
 * the download link through an ACTION_VIEW intent and closes the dialog. Later closes it and
 * starts nothing. A second activity started in the same process gets no new dialog. Each test sits
 * in its own class, so both start with the check not yet made.
 */
package com.brivario.zidongdianji.membership

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.core.util.PermissionPromptGate
import com.brivario.zidongdianji.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.BackendServer

/** A release newer than the app's version 3; the check runs once per process (one JVM per test class). */
private fun newerRelease() {
    // Keeps the accessibility auto prompt from adding a dialog that could be taken for the update
    // one.
    PermissionPromptGate.snoozeAccessibilityAutoPrompt()
    // The title, notes and link passed here are exactly what the assertions below compare against.
    val server = BackendServer(4, "1.2.0", "发现新版本", "修复已知问题", "https://download.example/zidongdianji-1.2.0.apk")
    ServiceLocator.auth.setBaseUrl(server.baseUrl())
}

private fun updateDialog(): AlertDialog {
    // The wait goes by type: at this point only the update dialog is expected to be an
    // AlertDialog.
    waitFor("update dialog") { ShadowDialog.getLatestDialog() is AlertDialog }
    return ShadowDialog.getLatestDialog() as AlertDialog
}

/**
 * Gives background work time to act, for checks that no new dialog appeared.
 */
private fun settle() = repeat(15) { idle(); Thread.sleep(20) }

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @Test
    fun afterConsentDialogShowsReleaseAndGoOpensDownloadOncePerProcess() {
        newerRelease()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val consent = ShadowDialog.getLatestDialog()
        settle()
        // The consent dialog is still the latest one, so no update dialog opened while consent was
        // pending.
        assertSame("no check before consent", consent, ShadowDialog.getLatestDialog())

        consent.findViewById<View>(R.id.btn_privacy_agree).performClick()
        val dialog = updateDialog()
        assertEquals("发现新版本", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The message reads as a version label with the version name, a blank line, then the
        // notes.
        assertEquals("最新版本：1.2.0\n\n修复已知问题", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Cleared so that the next started activity can only come from the positive button.
        app.clearNextStartedActivities()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val started = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://download.example/zidongdianji-1.2.0.apk", started.dataString)
        assertFalse(dialog.isShowing)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        // Same latest dialog after a second activity setup, so the check did not run again in this
        // process.
        assertSame("checked once per process", dialog, ShadowDialog.getLatestDialog())
    }
}

@RunWith(RobolectricTestRunner::class)
class UpdateLaterTest {
    @Test
    fun laterClosesTheDialog() {
        // Consent is set in advance, so the check runs right at setup without the consent dialog.
        ServiceLocator.prefs.privacyPolicyAcceptedVersion = 7
        newerRelease()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val dialog = updateDialog()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }
}
