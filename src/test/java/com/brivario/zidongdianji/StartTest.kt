/*
 * Starts MainActivity without presetting consent, checks that the consent dialog comes up first,
 * accepts it, and then expects the bottom navigation and the recorder destination. The @Before
 * hook points the app's auth client at the shared BackendServer before the activity is built.
 */
package com.brivario.zidongdianji

import android.os.Looper
import androidx.navigation.findNavController
import com.brivario.zidongdianji.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun backend() {
        TestBackend.attach()
    }

    @Test
    fun firstStartAsksConsentThenShowsRecorder() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val consent = ShadowDialog.getLatestDialog()
        assertTrue(consent.isShowing)

        consent.findViewById<android.view.View>(R.id.btn_privacy_agree).performClick()
        // Idling the main looper runs the work posted by the agree click, so the dialog is
        // dismissed and navigation is done before the asserts read them.
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(consent.isShowing)
        assertTrue(activity.findViewById<android.view.View>(R.id.bottom_nav).isShown)
        assertEquals(R.id.recorderFragment, activity.findNavController(R.id.nav_host).currentDestination?.id)
    }
}
