/*
 * Drives account-session flows end to end. AuthKit creates accounts directly on BackendServer,
 * then a Robolectric MainActivity logs in through the UI, and the tests check navigation, toasts,
 * the stored session and server replies. Network calls run on real threads, so each wait goes
 * through AuthKit.waitFor, which idles the main looper in a loop. AuthKit.reset runs before each
 * test and clears the login and saved credentials.
 */
package com.brivario.zidongdianji.auth

import android.content.DialogInterface
import android.view.View
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.TestBackend
import com.brivario.zidongdianji.auth.AuthKit.click
import com.brivario.zidongdianji.auth.AuthKit.destination
import com.brivario.zidongdianji.auth.AuthKit.openLoginFromMore
import com.brivario.zidongdianji.auth.AuthKit.passwordLogin
import com.brivario.zidongdianji.auth.AuthKit.text
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.ui.main.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountSessionTest {
    @Before
    fun setUp() = AuthKit.reset()

    /** A registered account, logged in through More. */
    private fun loggedInFromMore(): Pair<MainActivity, String> {
        val phone = AuthKit.newPhone()
        AuthKit.registerOnServer(phone, "abcd1234")
        val activity = AuthKit.start()
        activity.openLoginFromMore()
        activity.passwordLogin(phone, "abcd1234")
        // Login is asynchronous, and the return to settingsFragment is the sign that it finished,
        // so callers start from More with a live session.
        AuthKit.waitFor("login") { activity.destination() == R.id.settingsFragment }
        return activity to phone
    }

    @Test
    fun loginFromVipReturnsThereWithEntitlementAndSync() {
        val phone = AuthKit.newPhone()
        val token = AuthKit.registerOnServer(phone, "abcd1234")
        // Marks the account paid until one day ahead (86_400_000 ms) with the cloud_sync feature,
        // so the login that follows is expected to load a VIP entitlement and restore scripts.
        TestBackend.server.setPaid(phone, "VIP_MONTH", System.currentTimeMillis() + 86_400_000L, listOf("cloud_sync"))
        // Uploads one script with the seeded device's token, which gives the post-login sync
        // exactly one script to restore; the toast count and listAll below check that one.
        AuthKit.post(
            "api/auto-clicker/scripts/upsert",
            """{"clientUuid":"c1","name":"云端脚本","type":"RECORDER","mode":"MULTI","createdAt":1,"updatedAt":1,"points":[],"actions":[]}""",
            token,
        )
        val activity = AuthKit.start()
        activity.click(R.id.settingsFragment)
        activity.click(R.id.btn_go_vip)
        // Login is opened from the VIP screen here, so the wait below checks that the app returns
        // to vipFragment and not to More.
        activity.click(R.id.btn_go_login)
        activity.passwordLogin(phone, "abcd1234")
        AuthKit.waitFor("back on VIP") { activity.destination() == R.id.vipFragment }
        AuthKit.waitFor("status") { activity.text(R.id.tv_vip_status) == "状态：会员 · 老用户" }
        assertTrue(ServiceLocator.entitlement.cached!!.vip)
        assertTrue(ShadowToast.showedToast("已从云端恢复 1 个脚本"))
        // listAll is a suspend call, so runBlocking runs it on the test thread.
        assertEquals(listOf("云端脚本"), runBlocking { ServiceLocator.scripts.listAll() }.map { it.name })
    }

    @Test
    fun logoutFromMoreAndFromVip() {
        val (activity, phone) = loggedInFromMore()
        activity.click(R.id.btn_logout)
        AuthKit.waitFor("logout on More") { activity.text(R.id.tv_account_name) == "未登录" }
        assertFalse(AuthKit.loggedIn())
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_login_inline).visibility)

        // The activity is still on More after logout, so the VIP button and its login button can
        // be reached again without restarting.
        activity.click(R.id.btn_go_vip)
        activity.click(R.id.btn_go_login)
        activity.passwordLogin(phone, "abcd1234")
        AuthKit.waitFor("back on VIP") { activity.destination() == R.id.vipFragment }
        activity.click(R.id.btn_logout)
        AuthKit.waitFor("logout on VIP") { ShadowToast.getTextOfLatestToast() == "已退出" }
        assertFalse(AuthKit.loggedIn())
        assertEquals("状态：免费用户 · 未登录", activity.text(R.id.tv_vip_status))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_go_login).visibility)
    }

    @Test
    fun deleteAccountAfterTwoConfirmations() {
        val (activity, phone) = loggedInFromMore()
        activity.click(R.id.btn_delete_account)
        // Deletion asks twice, and confirming the first dialog but cancelling the second must
        // leave the session intact.
        AuthKit.dialogButton(DialogInterface.BUTTON_POSITIVE)
        AuthKit.dialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(AuthKit.loggedIn())

        activity.click(R.id.btn_delete_account)
        AuthKit.dialogButton(DialogInterface.BUTTON_POSITIVE)
        AuthKit.dialogButton(DialogInterface.BUTTON_POSITIVE)
        AuthKit.waitFor("deletion") { ShadowToast.getTextOfLatestToast() == "账号已注销" }
        assertFalse(AuthKit.loggedIn())
        assertEquals("未登录", activity.text(R.id.tv_account_name))
        // Sent straight to the server without a token, this login shows that the account is gone
        // on the server and not just cleared locally.
        val relogin = AuthKit.post("api/auth/login", """{"phone":"$phone","loginType":"PASSWORD","password":"abcd1234"}""")
        assertEquals("账号不存在", relogin.get("msg").asString)
    }

    @Test
    fun loginOnASecondDeviceLogsThisOneOut() {
        val (activity, phone) = loggedInFromMore()
        // A login sent directly to the server with deviceId second-device takes the account over.
        // Switching to the recorder and back to More is what the test uses to make the app notice.
        AuthKit.post("api/auth/login", """{"phone":"$phone","loginType":"PASSWORD","password":"abcd1234","deviceId":"second-device"}""")
        activity.click(R.id.recorderFragment)
        activity.click(R.id.settingsFragment)
        AuthKit.waitFor("kick") { !AuthKit.loggedIn() }
        assertEquals("账号已在其他设备登录，本机已退出（免费1台 / 会员最多5台）", ShadowToast.getTextOfLatestToast())
        // Another round trip rebuilds More, so the label is read after the logged-out state has
        // been rendered.
        activity.click(R.id.recorderFragment)
        activity.click(R.id.settingsFragment)
        assertEquals("未登录", activity.text(R.id.tv_account_name))
    }
}
