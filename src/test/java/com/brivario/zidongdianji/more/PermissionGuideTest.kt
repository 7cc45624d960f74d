/*
 * Tests the permission guide screen that is reached from More. It checks the status chip on each
 * of four cards, the system-settings intents its buttons send, the keep-alive switch that starts
 * and stops OverlayService, and the order in which the Start button checks permissions.
 * Permissions are simulated with Robolectric shadows, the accessibility secure setting and
 * ServiceLocator.prefs, and reset clears all of them first. Intents the screen sends are read back
 * from the application's shadow. Where a service really has to run, the test builds it from the
 * recorded intent.
 */
package com.brivario.zidongdianji.more

import android.content.Context
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.core.overlay.OverlayService
import com.brivario.zidongdianji.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PermissionGuideTest {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Getters, so they follow whichever controller openGuide assigned most recently.
     */
    private val activity get() = controller.get()
    private val started get() = shadowOf(activity.application)

    @Before
    fun reset() {
        ServiceLocator.prefs.keepAliveEnabled = false
        ServiceLocator.prefs.guideCompleted = false
        setAccessibility(false)
        ShadowSettings.setCanDrawOverlays(false)
    }

    private fun openGuide() {
        controller = startApp()
        activity.click(R.id.settingsFragment)
        activity.click(R.id.btn_go_guide)
        assertEquals(R.id.permissionGuideFragment, activity.destination())
    }

    private fun card(id: Int): View = activity.findViewById(id)

    /**
     * Chip texts in the fixed card order accessibility, overlay, keep-alive, battery, which the
     * expected lists depend on.
     */
    private fun chips() = listOf(R.id.card_a11y, R.id.card_overlay, R.id.card_keep_alive, R.id.card_battery)
        .map { card(it).findViewById<TextView>(R.id.chip_permission_status).text.toString() }

    private fun clickAction(cardId: Int) {
        card(cardId).findViewById<View>(R.id.button_permission_action).performClick()
        idle()
    }

    @Test
    fun cardStatusFollowsPermissions() {
        openGuide()
        assertEquals(listOf("未开启", "待开启", "未运行", "未忽略"), chips())

        setAccessibility(true)
        ShadowSettings.setCanDrawOverlays(true)
        // Every source is switched on, and an OverlayService instance is created so the keep-alive
        // card has a live service to report.
        val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        shadowOf(pm).setIgnoringBatteryOptimizations(activity.packageName, true)
        ServiceLocator.prefs.keepAliveEnabled = true
        val service = Robolectric.buildService(OverlayService::class.java).create()
        // The chips are expected to change only after this pause and resume.
        controller.pause().resume()
        idle()
        assertEquals(listOf("已开启", "已开启", "运行中", "已忽略"), chips())
        // The service is destroyed so it does not outlive this test.
        service.destroy()
    }

    @Test
    fun buttonsOpenSystemSettings() {
        openGuide()
        clickAction(R.id.card_a11y)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started.nextStartedActivity.action)
        clickAction(R.id.card_overlay)
        val overlay = started.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        // The overlay request must point at this app through a package: URI.
        assertEquals(Uri.parse("package:${activity.packageName}"), overlay.data)
        clickAction(R.id.card_battery)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.nextStartedActivity.action)
    }

    @Test
    fun keepAliveSwitchNeedsOverlayThenStartsAndStops() {
        openGuide()
        val switch = card(R.id.card_keep_alive).findViewById<CompoundButton>(R.id.switch_permission_action)
        // Without overlay permission the click is expected to be undone, with a toast and the
        // overlay prompt.
        switch.performClick()
        idle()
        // No overlay permission: the switch flips back and the overlay prompt opens.
        assertFalse(switch.isChecked)
        assertEquals(activity.getString(R.string.need_permissions), ShadowToast.getTextOfLatestToast())
        dialogWith(R.id.btn_overlay_later)!!.findViewById<View>(R.id.btn_overlay_later).performClick()
        // Choosing Later on that prompt must not have started any service.
        assertNull(started.nextStartedService)

        ShadowSettings.setCanDrawOverlays(true)
        switch.performClick()
        idle()
        // With permission granted a confirmation dialog appears, and keep-alive stays off until
        // its positive button is pressed.
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(ServiceLocator.prefs.keepAliveEnabled)
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(ServiceLocator.prefs.keepAliveEnabled)
        assertTrue(switch.isChecked)
        // Android runs the service from the started intent; with keep-alive on it stays.
        val service = Robolectric.buildService(OverlayService::class.java, started.nextStartedService)
            .create().startCommand(0, 1)
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        // The resume makes the guide notice the running service, so the third chip, keep-alive,
        // reads running.
        controller.pause().resume()
        idle()
        assertEquals("运行中", chips()[2])

        // Turning the switch off must clear the preference and make the running service stop
        // itself, which its shadow records.
        switch.performClick()
        idle()
        assertFalse(ServiceLocator.prefs.keepAliveEnabled)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
    }

    @Test
    fun startChecksAccessibilityBeforeOverlay() {
        openGuide()
        // Both permissions are missing, but only the accessibility prompt may show; the overlay
        // prompt has to wait.
        activity.click(R.id.btn_start)
        assertNull(dialogWith(R.id.btn_overlay_enable))
        dialogWith(R.id.btn_a11y_enable)!!.findViewById<View>(R.id.btn_a11y_enable).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started.nextStartedActivity.action)

        setAccessibility(true)
        activity.click(R.id.btn_start)
        assertNull(dialogWith(R.id.btn_a11y_enable))
        dialogWith(R.id.btn_overlay_enable)!!.findViewById<View>(R.id.btn_overlay_enable).performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.nextStartedActivity.action)
        // Asking for a permission leaves the guide open and unfinished; only a start with both
        // permissions granted marks it complete.
        assertEquals(R.id.permissionGuideFragment, activity.destination())
        assertFalse(ServiceLocator.prefs.guideCompleted)
    }

    @Test
    fun startWithPermissionsOpensClickerAndMarksGuideDone() {
        setAccessibility(true)
        ShadowSettings.setCanDrawOverlays(true)
        openGuide()
        activity.click(R.id.btn_start)
        // With both permissions granted, Start goes straight to the clicker and records the guide
        // as completed.
        assertEquals(R.id.clickerFragment, activity.destination())
        assertTrue(ServiceLocator.prefs.guideCompleted)
    }
}
