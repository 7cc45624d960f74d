/*
 * Shared helpers for the auth tests. Kotlin extension functions on MainActivity tap, type and read
 * views, and each step except the read idles the main looper afterwards. Direct OkHttp calls reach
 * BackendServer for setup that skips the app. seq gives fresh phone numbers and e-mails because
 * one server serves every test in the process. reset is meant to run before start, so the activity
 * sees a cleared session.
 */
package com.brivario.zidongdianji.auth

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.findNavController
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.TestBackend
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.ui.main.MainActivity
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The app as a user drives it around the auth screens, and the stand-in server reached directly. */
object AuthKit {
    /**
     * One counter feeds both newPhone and newEmail, so no value repeats within the process.
     * Nothing here resets it.
     */
    private var seq = 0

    /**
     * Pads the counter to four digits after 1380000. For example, the third call gives seq 3, then
     * 0003, then 13800000003.
     */
    fun newPhone() = "1380000%04d".format(++seq)

    fun newEmail() = "user${++seq}@example.com"

    /** A logged-out app with nothing remembered, pointed at the stand-in server. */
    fun reset() {
        // Writes the accepted privacy-policy version into prefs before any activity is built.
        ServiceLocator.prefs.privacyPolicyAcceptedVersion = 7
        TestBackend.attach()
        val session = ServiceLocator.session
        session.clearLogin()
        // Removes every saved credential by account, so remember-password tests start with an
        // empty picker.
        session.listSavedCredentials().forEach { session.removeCredential(it.account) }
        session.setRememberPassword(false)
    }

    fun start(open: String? = null): MainActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        // The extra is added only when open is given; null leaves the intent plain.
        open?.let { intent.putExtra(MainActivity.EXTRA_OPEN, it) }
        // setup drives the activity through create, start and resume, and the extra idle runs
        // posted work so the first screen is ready.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done] holds (network work runs on real threads). */
    fun waitFor(what: String, done: () -> Boolean) {
        // Ten-second limit. The condition is checked after each idle, and the 20 ms sleep gives
        // network threads time to post their results.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (done()) return
            // check throws IllegalStateException with the awaited step in its message, so a hang
            // fails with a readable cause.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    fun MainActivity.type(id: Int, text: String) {
        // Setting the text directly runs the view's text watchers as typing would, and the idle
        // then runs anything they post.
        findViewById<TextView>(id).text = text
        idle()
    }

    fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** More tab, then its login button. */
    fun MainActivity.openLoginFromMore() {
        click(R.id.settingsFragment)
        click(R.id.btn_login_inline)
    }

    fun MainActivity.passwordLogin(account: String, password: String) {
        type(R.id.et_pwd_account, account)
        type(R.id.et_pwd_password, password)
        click(R.id.btn_login_pwd)
    }

    fun MainActivity.selectTab(index: Int) {
        // The tests use index 1 for code login and index 2 for registration; !! fails on a tab
        // that does not exist.
        findViewById<TabLayout>(R.id.tab_auth).getTabAt(index)!!.select()
        idle()
    }

    /**
     * Null while the nav controller has no current destination.
     */
    fun MainActivity.destination() = findNavController(R.id.nav_host).currentDestination?.id

    /** Clicks a button of the latest (appcompat) dialog. */
    fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        // Idling runs the button's listener, so any follow-up dialog is showing before the next
        // call.
        idle()
    }

    fun loggedIn() = ServiceLocator.session.isLoggedIn()

    fun post(path: String, json: String, token: String? = null): JsonObject {
        // URL is baseUrl plus path, and the Authorization header is added only when a token is
        // given.
        val req = Request.Builder().url(TestBackend.server.baseUrl() + path)
            .post(RequestBody.create(MediaType.parse("application/json"), json))
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        // Executes synchronously on the calling thread. use closes the response, and the body must
        // parse as a JSON object or this throws.
        OkHttpClient().newCall(req).execute().use { return JsonParser.parseString(it.body()!!.string()).asJsonObject }
    }

    /** Registers on the server as another device would; returns that device's token. */
    fun registerOnServer(account: String, password: String): String {
        // An account containing @ is treated as an e-mail and anything else as a phone number;
        // this picks the field names and endpoints.
        val email = "@" in account
        val field = if (email) "email" else "phone"
        post(if (email) "api/auth/email/send" else "api/auth/sms/send", """{"$field":"$account","scene":"REGISTER"}""")
        // Reads the verification code the server recorded for this account and the REGISTER scene
        // instead of receiving a message.
        val code = TestBackend.server.lastCode(account, "REGISTER")
        val reply = post(
            if (email) "api/auth/register/email" else "api/auth/register",
            """{"$field":"$account","${if (email) "emailCode" else "smsCode"}":"$code","password":"$password","nickname":"老用户","deviceId":"seed"}"""
        )
        // data.token belongs to the seed device and serves authenticated calls such as the script
        // upsert.
        return reply.getAsJsonObject("data").get("token").asString
    }
}
