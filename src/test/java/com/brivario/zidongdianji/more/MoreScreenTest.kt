/*
 * Exercises the More tab of MainActivity. It covers saving the switches, offsets and overlay theme
 * into ServiceLocator.prefs, the membership gate that free accounts hit on theme and offset, the
 * account header for guests and paid users, and the navigation buttons. ServiceLocator keeps
 * session, entitlement and prefs across tests, so reset puts them back to known values before
 * openMore shows the tab. Paid state comes from signInPaid, and waitFor polls until the plan line
 * reflects it.
 */
package com.brivario.zidongdianji.more

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MoreScreenTest {
    private lateinit var activity: MainActivity
    /**
     * A getter, so every access reads whatever prefs object ServiceLocator holds at that moment.
     */
    private val prefs get() = ServiceLocator.prefs

    @Before
    fun reset() {
        ServiceLocator.session.clearLogin()
        ServiceLocator.entitlement.clearToFree()
        // These are the baselines the assertions compare against; cross-app starts on so that a
        // single click turns it off.
        prefs.crossAppEnabled = true
        prefs.offsetCorrectionEnabled = false
        prefs.offsetXPx = 0f
        prefs.offsetYPx = 0f
        prefs.overlayTheme = "default"
    }

    private fun openMore() {
        activity = startApp().get()
        activity.click(R.id.settingsFragment)
        // Fails early if the bottom-nav click did not reach the More destination.
        assertEquals(R.id.settingsFragment, activity.destination())
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    @Test
    fun savesSwitchesOffsetsAndTheme() {
        signInPaid("13800000001", "会员甲")
        openMore()
        // The plan line only updates once the paid entitlement has loaded, and saving before that
        // could run into the free-account gate.
        waitFor { text(R.id.tv_plan_line) == "当前套餐：月卡" }
        activity.click(R.id.sw_cross_app)
        activity.click(R.id.sw_offset)
        activity.findViewById<EditText>(R.id.et_offset_x).setText("12.5")
        // The unparsable y value still ends as 0 and the save goes through, as the assertions
        // below show.
        activity.findViewById<EditText>(R.id.et_offset_y).setText("abc")
        activity.click(R.id.rb_theme_dark)
        activity.click(R.id.btn_save_settings)

        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.crossAppEnabled)
        assertTrue(prefs.offsetCorrectionEnabled)
        assertEquals(12.5f, prefs.offsetXPx)
        assertEquals(0f, prefs.offsetYPx)
        assertEquals("dark", prefs.overlayTheme)
    }

    @Test
    fun freeAccountThemeOrOffsetGoesToVipAndSavesNothing() {
        openMore()
        activity.click(R.id.sw_cross_app)
        activity.findViewById<EditText>(R.id.et_offset_x).setText("7")
        activity.click(R.id.rb_theme_blue)
        activity.click(R.id.btn_save_settings)
        // A non-default theme sends a free account to VIP with the appearance message before
        // anything is written.
        assertEquals(R.id.vipFragment, activity.destination())
        assertEquals("自定义悬浮窗外观需要会员", ShadowToast.getTextOfLatestToast())

        back()
        // The screen keeps the unsaved choices; now only offset correction asks for more.
        activity.click(R.id.rb_theme_default)
        activity.click(R.id.sw_offset)
        activity.click(R.id.btn_save_settings)
        // With the theme back to default, turning on offset correction by itself still triggers
        // the gate, with its own message.
        assertEquals(R.id.vipFragment, activity.destination())
        assertEquals("点击位置偏移纠正需要会员", ShadowToast.getTextOfLatestToast())

        // Neither attempt wrote anything: even cross-app, which needed no membership here, keeps
        // its reset value.
        assertTrue(prefs.crossAppEnabled)
        assertFalse(prefs.offsetCorrectionEnabled)
        assertEquals(0f, prefs.offsetXPx)
        assertEquals("default", prefs.overlayTheme)
    }

    @Test
    fun accountHeaderShowsGuestThenPaidAccount() {
        openMore()
        assertEquals("游", text(R.id.tv_avatar))
        assertEquals("未登录", text(R.id.tv_account_name))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_plan_line).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_vip_expire).visibility)

        signInPaid("13800000002", "会员乙")
        // Leaving More and coming back makes the header reflect the sign-in done while the tab was
        // open.
        activity.click(R.id.recorderFragment)
        activity.click(R.id.settingsFragment)
        waitFor { text(R.id.tv_plan_line) == "当前套餐：月卡" }
        assertEquals("会", text(R.id.tv_avatar))
        assertEquals("会员乙", text(R.id.tv_account_name))
        assertEquals("账号：13800000002", text(R.id.tv_login_account))
        assertTrue(text(R.id.tv_vip_expire).startsWith("会员到期：2030-01-01"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_login_inline).visibility)
        // For a signed-in account this button leads to VIP, whereas for a guest it leads to the
        // login screen.
        activity.click(R.id.btn_go_auth)
        assertEquals(R.id.vipFragment, activity.destination())
    }

    @Test
    fun buttonsOpenGuideVipAndLogin() {
        openMore()
        // The footer must begin with the installed versionName as read from the package manager.
        val version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        assertTrue(text(R.id.tv_legal_contact).startsWith("应用版本 $version · "))
        for ((button, screen) in listOf(
            R.id.btn_go_guide to R.id.permissionGuideFragment,
            R.id.btn_go_vip to R.id.vipFragment,
            R.id.btn_go_auth to R.id.authFragment,
            R.id.btn_login_inline to R.id.authFragment,
        )) {
            activity.click(button)
            assertEquals(screen, activity.destination())
            back()
            assertEquals(R.id.settingsFragment, activity.destination())
        }
    }
}
