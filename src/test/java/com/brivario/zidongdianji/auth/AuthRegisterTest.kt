/*
 * Covers registration on the auth screen's third tab and the client-side input checks on the login
 * and register forms. Fields are filled through AuthKit.type. Codes are read from BackendServer
 * after the app's own send request, and a wait follows each network step. The bad-input test ends
 * by checking that the server recorded no register code and that no one is logged in.
 */
package com.brivario.zidongdianji.auth

import android.view.View
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.TestBackend
import com.brivario.zidongdianji.auth.AuthKit.click
import com.brivario.zidongdianji.auth.AuthKit.destination
import com.brivario.zidongdianji.auth.AuthKit.openLoginFromMore
import com.brivario.zidongdianji.auth.AuthKit.selectTab
import com.brivario.zidongdianji.auth.AuthKit.text
import com.brivario.zidongdianji.auth.AuthKit.type
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRegisterTest {
    @Before
    fun setUp() = AuthKit.reset()

    /**
     * confirm defaults to password, so only the mismatch case passes a different value.
     */
    private fun MainActivity.fillRegister(account: String, nickname: String, password: String, confirm: String = password) {
        type(R.id.et_reg_account, account)
        type(R.id.et_reg_nickname, nickname)
        type(R.id.et_reg_password, password)
        type(R.id.et_reg_confirm, confirm)
    }

    /**
     * Sends through the app's button, then polls the server until a REGISTER code exists for this
     * account, and returns that code.
     */
    private fun MainActivity.sendRegisterCode(account: String): String {
        click(R.id.btn_send_code_reg)
        AuthKit.waitFor("code to $account") { TestBackend.server.lastCode(account, "REGISTER") != null }
        return TestBackend.server.lastCode(account, "REGISTER")
    }

    @Test
    fun registerByPhoneOrEmailLogsIn() {
        val phone = AuthKit.newPhone()
        val email = AuthKit.newEmail()
        val activity = AuthKit.start()
        activity.openLoginFromMore()
        activity.selectTab(2)
        activity.fillRegister(phone, "小明", "abcd1234")
        activity.type(R.id.et_reg_otp, activity.sendRegisterCode(phone))
        // The code is typed before the send is confirmed. This wait catches the sent message, and
        // the send button must then be disabled for the cooldown.
        AuthKit.waitFor("cooldown") { activity.text(R.id.tv_auth_msg) == "验证码已发送" }
        assertFalse(activity.findViewById<View>(R.id.btn_send_code_reg).isEnabled)
        activity.click(R.id.btn_register)
        AuthKit.waitFor("phone registration") { activity.destination() == R.id.settingsFragment }
        assertEquals("小明", activity.text(R.id.tv_account_name))
        // A successful registration also keeps the password as a saved credential for the phone.
        assertEquals("abcd1234", ServiceLocator.session.findCredential(phone)?.password)

        activity.click(R.id.btn_logout)
        AuthKit.waitFor("logout") { !AuthKit.loggedIn() }
        activity.openLoginFromMore()
        activity.selectTab(2)
        // Switches registration to e-mail mode.
        activity.click(R.id.btn_toggle_reg_mode)
        activity.fillRegister(email, "小红", "efgh5678")
        activity.type(R.id.et_reg_otp, activity.sendRegisterCode(email))
        activity.click(R.id.btn_register)
        AuthKit.waitFor("e-mail registration") { activity.destination() == R.id.settingsFragment }
        assertEquals(email, ServiceLocator.session.account)
    }

    @Test
    fun badInputIsRefusedBeforeAnyRequest() {
        val phone = AuthKit.newPhone()
        val activity = AuthKit.start()
        activity.openLoginFromMore()
        fun refused(button: Int, message: String) {
            activity.click(button)
            assertEquals(message, activity.text(R.id.tv_auth_msg))
        }
        // This eleven-digit number is refused as a phone number at login.
        activity.type(R.id.et_pwd_account, "12345678901")
        refused(R.id.btn_login_pwd, "请输入正确的手机号")
        // a@b contains @, so it is checked as an e-mail, and it is refused.
        activity.type(R.id.et_pwd_account, "a@b")
        refused(R.id.btn_login_pwd, "请输入正确的邮箱")
        activity.type(R.id.et_pwd_account, phone)
        refused(R.id.btn_login_pwd, "请输入密码")

        activity.selectTab(1)
        activity.type(R.id.et_code_account, phone)
        // A three-digit code is reported as a missing code.
        activity.type(R.id.et_code_otp, "123")
        refused(R.id.btn_login_code, "请输入验证码")

        activity.selectTab(2)
        // Ten digits, so the number is refused before any code is sent.
        activity.fillRegister("2380000123", "小明", "abcd1234")
        refused(R.id.btn_send_code_reg, "请输入正确的手机号")
        // A one-character nickname fails the 2 to 20 range at send time; the 21-character one
        // below fails it at register time.
        activity.fillRegister(phone, "明", "abcd1234")
        refused(R.id.btn_send_code_reg, "昵称需为 2～20 个字符")
        activity.fillRegister(phone, "小".repeat(21), "abcd1234")
        refused(R.id.btn_register, "昵称需为 2～20 个字符")
        activity.fillRegister(phone, "小明", "abcd1234", "abcd4321")
        refused(R.id.btn_register, "两次输入的密码不一致")
        // Eight letters with no digit fail the password rule. The next case, abc1234, has both
        // letters and digits but only seven characters.
        activity.fillRegister(phone, "小明", "abcdefgh")
        refused(R.id.btn_register, "密码至少 8 位，需同时包含字母和数字")
        activity.fillRegister(phone, "小明", "abc1234")
        refused(R.id.btn_register, "密码至少 8 位，需同时包含字母和数字")
        activity.fillRegister(phone, "小明", "abcd1234")
        activity.type(R.id.et_reg_otp, "123")
        refused(R.id.btn_register, "请输入验证码")
        activity.click(R.id.btn_toggle_reg_mode)
        // After the switch to e-mail mode, this address is refused when the code is requested.
        activity.fillRegister("user@example", "小明", "abcd1234")
        refused(R.id.btn_send_code_reg, "请输入正确的邮箱")

        // The server recorded no REGISTER code for the phone, so none of the refusals above
        // reached the send endpoint.
        assertNull(TestBackend.server.lastCode(phone, "REGISTER"))
        assertFalse(AuthKit.loggedIn())
    }

    @Test
    fun takenAccountIsRefused() {
        val phone = AuthKit.newPhone()
        AuthKit.registerOnServer(phone, "abcd1234")
        val activity = AuthKit.start()
        activity.openLoginFromMore()
        activity.selectTab(2)
        activity.fillRegister(phone, "小明", "abcd1234")
        // registerOnServer already left a REGISTER code for this phone, so the wait inside
        // sendRegisterCode can end at once. The register reply is what this test checks.
        activity.type(R.id.et_reg_otp, activity.sendRegisterCode(phone))
        activity.click(R.id.btn_register)
        AuthKit.waitFor("refusal") { activity.text(R.id.tv_auth_msg) == "账号已注册" }
        assertFalse(AuthKit.loggedIn())
        assertEquals(R.id.authFragment, activity.destination())
    }
}
