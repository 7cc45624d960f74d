package com.brivario.zidongdianji.more

import android.app.Dialog
import android.os.Looper
import android.provider.Settings
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.navigation.findNavController
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.TestBackend
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.ui.main.MainActivity
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** A started app past the consent dialog (version 7 already agreed). */
internal fun startApp(): ActivityController<MainActivity> {
    TestBackend.attach()
    ServiceLocator.prefs.privacyPolicyAcceptedVersion = 7
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

internal fun MainActivity.click(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

internal fun MainActivity.destination() = findNavController(R.id.nav_host).currentDestination?.id

/** The showing dialog that holds a view with this id, or null. */
internal fun dialogWith(id: Int): Dialog? =
    ShadowDialog.getShownDialogs().firstOrNull { it.isShowing && it.findViewById<View>(id) != null }

internal fun setAccessibility(on: Boolean) {
    Settings.Secure.putString(
        RuntimeEnvironment.getApplication().contentResolver,
        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        if (on) "com.brivario.zidongdianji/.core.accessibility.ClickAccessibilityService" else "",
    )
}

/** Polls (main looper idled) until [done], at most 10 s. */
internal fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        idle()
        Thread.sleep(20)
    }
    idle()
}

/** Registers [phone] on the stand-in server (signed in) and makes it a paid month member until 2030. */
internal fun signInPaid(phone: String, nickname: String) = runBlocking {
    val server = TestBackend.attach()
    ServiceLocator.auth.sendSms(phone, "REGISTER")
    val (ok, msg) = ServiceLocator.auth.register(phone, nickname, server.lastCode(phone, "REGISTER"), "pass1234")
    check(ok) { "register: $msg" }
    server.setPaid(phone, "VIP_MONTH", PAID_UNTIL, listOf("custom_overlay", "offset_correction"))
}

internal const val PAID_UNTIL = 1_893_456_000_000L // 2030-01-01

/** Taps the link on [label] in [view]'s text. */
internal fun clickLink(view: TextView, label: String) {
    val text = view.text as Spanned
    val at = text.indexOf(label)
    text.getSpans(at, at + label.length, ClickableSpan::class.java).single().onClick(view)
    idle()
}
