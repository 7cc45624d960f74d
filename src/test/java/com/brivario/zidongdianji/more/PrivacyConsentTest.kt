/*
 * Covers the first-start consent dialog's other exits: disagreeing, following its two document
 * links, and not being asked again after agreeing. Setting the accepted version to 0 before each
 * test is what makes the dialog appear. start builds MainActivity directly, so nothing sets the
 * version back.
 */
package com.brivario.zidongdianji.more

import android.view.View
import android.widget.TextView
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.TestBackend
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.ui.legal.LegalDocumentActivity
import com.brivario.zidongdianji.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The consent dialog's other ways out (agreeing is in StartTest). */
@RunWith(RobolectricTestRunner::class)
class PrivacyConsentTest {
    @Before
    fun firstStart() {
        TestBackend.attach()
        ServiceLocator.prefs.privacyPolicyAcceptedVersion = 0
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun press(id: Int) {
        // The dialog is found by the button it holds, and the double-bang fails the test here if
        // it is not showing.
        dialogWith(id)!!.findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun disagreeClosesTheApp() {
        val activity = start().get()
        press(R.id.btn_privacy_disagree)
        assertTrue(activity.isFinishing)
        assertNull(dialogWith(R.id.btn_privacy_agree))
        // Disagreeing finishes the activity and leaves the stored version at 0, so the dialog
        // would come back on the next start.
        assertEquals(0, ServiceLocator.prefs.privacyPolicyAcceptedVersion)
    }

    @Test
    fun linksOpenUserAgreementAndPrivacyPolicy() {
        val activity = start().get()
        val line = dialogWith(R.id.text_privacy_agreement_line)!!.findViewById<TextView>(R.id.text_privacy_agreement_line)
        for ((label, type) in listOf("《用户协议》" to "agreement", "《隐私政策》" to "privacy")) {
            // Each link must start LegalDocumentActivity with the matching document type extra,
            // while the consent dialog stays open.
            clickLink(line, label)
            val intent = shadowOf(activity.application).nextStartedActivity
            assertEquals(LegalDocumentActivity::class.java.name, intent.component?.className)
            assertEquals(type, intent.getStringExtra(LegalDocumentActivity.EXTRA_DOCUMENT_TYPE))
        }
        assertNotNull(dialogWith(R.id.btn_privacy_agree))
    }

    @Test
    fun laterStartDoesNotAskAgain() {
        val first = start()
        press(R.id.btn_privacy_agree)
        // Agreeing stores version 7, the same value startApp writes in order to skip the dialog.
        assertEquals(7, ServiceLocator.prefs.privacyPolicyAcceptedVersion)
        // The first activity is torn down before the second starts, so a dialog left over from it
        // cannot be mistaken for a new one.
        first.pause().stop().destroy()

        val second = start().get()
        assertNull(dialogWith(R.id.btn_privacy_agree))
        // isShown requires the bottom nav and all its parents to be visible, so it confirms the
        // main screen came up without the dialog.
        assertTrue(second.findViewById<View>(R.id.bottom_nav).isShown)
    }
}
