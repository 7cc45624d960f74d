/*
 * Covers login through the auth screen of a Robolectric MainActivity: password login by phone or
 * e-mail, a wrong password, code login with its resend countdown, leaving the screen while a login
 * completes, the WeChat callback, and saved credentials. Accounts are registered straight on
 * BackendServer through AuthKit, and codes are read from the server. Network replies arrive on
 * other threads, so assertions follow AuthKit.waitFor, while time-based steps advance the main
 * looper's clock with idleFor.
 */
package com.brivario.zidongdianji.auth

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.TestBackend
import com.brivario.zidongdianji.auth.AuthKit.click
import com.brivario.zidongdianji.auth.AuthKit.destination
import com.brivario.zidongdianji.auth.AuthKit.openLoginFromMore
import com.brivario.zidongdianji.auth.AuthKit.passwordLogin
import com.brivario.zidongdianji.auth.AuthKit.selectTab
import com.brivario.zidongdianji.auth.AuthKit.text
import com.brivario.zidongdianji.auth.AuthKit.type
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import java.time.Duration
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AuthLoginTest {
    @Before
    fun setUp() = AuthKit.reset()

    @Test
    fun passwordLoginWithPhoneOrEmailReturnsToMore() {
        val phone = AuthKit.newPhone()
        val email = AuthKit.newEmail()
        AuthKit.registerOnServer(phone, "abcd1234")
        AuthKit.registerOnServer(email, "abcd5678")
        val activity = AuthKit.start()

        activity.openLoginFromMore()
        // Opening login from More must land on authFragment before anything is typed.
        assertEquals(R.id.authFragment, activity.destination())
        activity.passwordLogin(phone, "abcd1234")
        AuthKit.waitFor("login") { activity.destination() == R.id.settingsFragment }
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
        assertEquals("账号：$phone", activity.text(R.id.tv_login_account))

        activity.click(R.id.btn_logout)
        // The next step needs the session cleared, so the wait checks isLoggedIn rather than a
        // view.
        AuthKit.waitFor("logout") { !AuthKit.loggedIn() }
        activity.openLoginFromMore()
        activity.passwordLogin(email, "abcd5678")
        AuthKit.waitFor("e-mail login") { activity.destination() == R.id.settingsFragment }
        // session.account holds the e-mail exactly as typed.
        assertEquals(email, ServiceLocator.session.account)
    }

    @Test
    fun wrongPasswordStaysOnLogin() {
        val phone = AuthKit.newPhone()
        AuthKit.registerOnServer(phone, "abcd1234")
        val activity = AuthKit.start()
        activity.openLoginFromMore()
        activity.passwordLogin(phone, "abcd9999")
        // Any non-empty message ends the wait, and the assertion then checks its exact text.
        AuthKit.waitFor("refusal") { activity.text(R.id.tv_auth_msg).isNotEmpty() }
        assertEquals("密码错误", activity.text(R.id.tv_auth_msg))
        assertFalse(AuthKit.loggedIn())
        assertEquals(R.id.authFragment, activity.destination())
        // After a refusal the login button is enabled again, so the user can retry.
        assertTrue(activity.findViewById<View>(R.id.btn_login_pwd).isEnabled)
    }

    @Test
    fun codeLoginBySmsOrEmailWithCountdown() {
        val phone = AuthKit.newPhone()
        val email = AuthKit.newEmail()
        AuthKit.registerOnServer(phone, "abcd1234")
        AuthKit.registerOnServer(email, "abcd1234")
        val activity = AuthKit.start()
        activity.openLoginFromMore()
        // Tab 1 holds the code-login form.
        activity.selectTab(1)
        activity.type(R.id.et_code_account, phone)
        activity.click(R.id.btn_send_code_login)
        AuthKit.waitFor("code sent") { activity.text(R.id.tv_auth_msg) == "验证码已发送" }
        val send = activity.findViewById<View>(R.id.btn_send_code_login)
        assertFalse(send.isEnabled)
        // The countdown shows 60 once the send succeeds, and the button stays disabled while it
        // runs.
        assertEquals("60 秒后重发", activity.text(R.id.btn_send_code_login))
        // A register code sent meanwhile counts down on its own and leaves this countdown running.
        activity.selectTab(2)
        activity.type(R.id.et_reg_account, AuthKit.newPhone())
        activity.type(R.id.et_reg_nickname, "小明")
        activity.click(R.id.btn_send_code_reg)
        // The register send starts its own countdown, and the steps after it check that the login
        // countdown was neither reset nor stopped.
        AuthKit.waitFor("register code") { activity.text(R.id.btn_send_code_reg) == "60 秒后重发" }
        activity.selectTab(1)
        // idleFor advances the main looper's clock by 55 s and fires the countdown ticks due in
        // that time. That leaves 60 − 55 = 5 s, so the label must hold a single digit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55))
        assertFalse(send.isEnabled)
        assertTrue(activity.text(R.id.btn_send_code_login).matches(Regex("\\d 秒后重发")))
        // Ten more seconds pass the 60 s mark, so the button is enabled again and shows its
        // default label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(send.isEnabled)
        assertEquals("获取验证码", activity.text(R.id.btn_send_code_login))
        // The code sent for the LOGIN scene before the countdown ran out is used here to log in.
        activity.type(R.id.et_code_otp, TestBackend.server.lastCode(phone, "LOGIN"))
        activity.click(R.id.btn_login_code)
        AuthKit.waitFor("sms login") { activity.destination() == R.id.settingsFragment }
        assertEquals(phone, ServiceLocator.session.account)

        activity.click(R.id.btn_logout)
        AuthKit.waitFor("logout") { !AuthKit.loggedIn() }
        activity.openLoginFromMore()
        activity.selectTab(1)
        // Switches the code form to e-mail before the address is typed.
        activity.click(R.id.btn_toggle_code_mode)
        activity.type(R.id.et_code_account, email)
        activity.click(R.id.btn_send_code_login)
        // No message is checked for this send, so the wait polls the server until it has recorded
        // a code.
        AuthKit.waitFor("e-mail code") { TestBackend.server.lastCode(email, "LOGIN") != null }
        activity.type(R.id.et_code_otp, TestBackend.server.lastCode(email, "LOGIN"))
        activity.click(R.id.btn_login_code)
        AuthKit.waitFor("e-mail code login") { activity.destination() == R.id.settingsFragment }
        assertEquals(email, ServiceLocator.session.account)
    }

    @Test
    fun leavingLoginDuringTheRefreshAfterItStaysWhereTheUserWent() {
        val phone = AuthKit.newPhone()
        AuthKit.registerOnServer(phone, "abcd1234")
        val activity = AuthKit.start()
        activity.openLoginFromMore()
        // The click only starts the request, so the lock is released before any reply can be
        // handled; the loop below takes the same BackendServer monitor again.
        synchronized(TestBackend.server) { activity.passwordLogin(phone, "abcd1234") }
        // The main thread runs only with the server held, so once the login is in, the refresh after
        // it waits on the server while the user goes back.
        val main = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        while (!AuthKit.loggedIn()) {
            // Sleeps until the main looper has queued work, which means a reply has been posted,
            // and only then handles it under the lock.
            while (main.isIdle) {
                check(System.currentTimeMillis() < end) { "no login answer" }
                Thread.sleep(10)
            }
            // Back is pressed in the same locked block as the first idle that shows a login, so
            // the auth screen is gone before the server can answer the request that follows.
            synchronized(TestBackend.server) {
                AuthKit.idle()
                if (AuthKit.loggedIn()) {
                    activity.onBackPressedDispatcher.onBackPressed()
                    AuthKit.idle()
                }
            }
        }
        // The login is kept, but the gone screen neither toasts nor navigates away from More.
        assertEquals(R.id.settingsFragment, activity.destination())
    }

    @Test
    fun wechatNotInstalledThenCodeFromCallbackLogsIn() {
        val activity = AuthKit.start()
        activity.openLoginFromMore()
        activity.click(R.id.btn_wechat)
        // The message is read straight after the click with no wait, so it must be set
        // synchronously when WeChat is absent.
        assertEquals("未安装微信", activity.text(R.id.tv_auth_msg))

        // WXEntryActivity is only created, and onResp is called directly with SendAuth.Resp
        // objects built here.
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).create().get()
        // A cancel result is checked only for the message it leaves on the auth screen.
        entry.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        AuthKit.idle()
        assertEquals("已取消微信登录", activity.text(R.id.tv_auth_msg))
        // ERR_OK with a code leads to a server login, and the session account is wx_ followed by
        // the code: wxcode1 becomes wx_wxcode1.
        entry.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wxcode1" })
        AuthKit.waitFor("wechat login") { activity.destination() == R.id.settingsFragment }
        assertEquals("wx_wxcode1", ServiceLocator.session.account)
        assertEquals("微信用户", activity.text(R.id.tv_account_name))
    }

    @Test
    fun rememberPasswordPrefillsAutofillsPicksAndForgets() {
        val a = AuthKit.newPhone()
        val b = AuthKit.newEmail()
        AuthKit.registerOnServer(a, "abcd1234")
        AuthKit.registerOnServer(b, "efgh5678")
        val activity = AuthKit.start()
        // Ticks remember-password, logs in and logs out, so each call adds one saved credential.
        fun rememberedLoginAndOut(account: String, password: String) {
            activity.openLoginFromMore()
            activity.findViewById<CheckBox>(R.id.cb_remember_password).isChecked = true
            activity.passwordLogin(account, password)
            AuthKit.waitFor("login $account") { activity.destination() == R.id.settingsFragment }
            activity.click(R.id.btn_logout)
            AuthKit.waitFor("logout") { !AuthKit.loggedIn() }
        }
        activity.openLoginFromMore()
        // With nothing saved yet, the saved-account picker button is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_pick_saved_account).visibility)
        // Back returns to More, so the helper can open login from there again.
        activity.onBackPressedDispatcher.onBackPressed()
        AuthKit.idle()
        rememberedLoginAndOut(a, "abcd1234")
        rememberedLoginAndOut(b, "efgh5678")

        // Newest first: b is prefilled.
        activity.openLoginFromMore()
        // Both accounts are saved and b was saved last, so b is prefilled with its password and
        // the box ticked.
        assertEquals(b, activity.text(R.id.et_pwd_account))
        assertEquals("efgh5678", activity.text(R.id.et_pwd_password))
        assertTrue(activity.findViewById<CheckBox>(R.id.cb_remember_password).isChecked)
        // Typing a saved account fills its password into an empty field.
        activity.type(R.id.et_pwd_password, "")
        activity.type(R.id.et_pwd_account, a)
        // Typing account a pulls a's password and not b's.
        assertEquals("abcd1234", activity.text(R.id.et_pwd_password))
        // The picker lists both, newest first.
        activity.type(R.id.et_pwd_account, "")
        activity.type(R.id.et_pwd_password, "")
        activity.click(R.id.btn_pick_saved_account)
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // Adapter items are read through toString, which gives the accounts as [b, a].
        assertEquals(listOf(b, a), (0 until picker.listView.adapter.count).map { picker.listView.adapter.getItem(it).toString() })
        // Position 1 is a, the older of the two saves.
        shadowOf(picker.listView).performItemClick(1)
        AuthKit.idle()
        assertEquals(a, activity.text(R.id.et_pwd_account))
        assertEquals("abcd1234", activity.text(R.id.et_pwd_password))
        // Unchecking, then logging in, forgets a.
        activity.findViewById<CheckBox>(R.id.cb_remember_password).isChecked = false
        // Logging in with the box unticked removes a's saved credential, and b's remains.
        activity.click(R.id.btn_login_pwd)
        AuthKit.waitFor("login") { activity.destination() == R.id.settingsFragment }
        assertEquals(listOf(b), ServiceLocator.session.listSavedCredentials().map { it.account })
    }
}
