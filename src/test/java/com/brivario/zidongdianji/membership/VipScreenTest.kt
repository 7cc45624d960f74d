/*
 * Checks the VIP screen against the server, first for a member: status, expiry and plan, features,
 * plan rows and logout. It then tests the fallback from one plan route to another, and the error
 * message when both are down. Buying is checked in order: login first, then the agreement box,
 * order creation and its failure. A failed entitlement refresh must drop the screen to free. Two
 * tests hold the server's lock while navigating, so its answers land after the screen is gone.
 * Those two pass only if the thread recorded no uncaught exception.
 */
package com.brivario.zidongdianji.membership

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.domain.usecase.membership.VipGate
import com.brivario.zidongdianji.ui.legal.LegalDocumentActivity
import com.brivario.zidongdianji.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class VipScreenTest {
    @Before
    fun setUp() = reset()

    /**
     * Joins each row's name and meta with a space, in screen order; the list is empty while plans
     * load, which callers poll on.
     */
    private fun MainActivity.plans(): List<String> {
        val host = findViewById<ViewGroup>(R.id.ll_plans)
        return (0 until host.childCount).map { i ->
            val row = host.getChildAt(i)
            row.findViewById<TextView>(R.id.tv_plan_name).text.toString() + " " + row.findViewById<TextView>(R.id.tv_plan_meta).text
        }
    }

    private fun MainActivity.buy(row: Int) {
        findViewById<ViewGroup>(R.id.ll_plans).getChildAt(row).findViewById<View>(R.id.btn_buy).performClick()
        // Lets the click's navigation or message take effect before the caller checks it.
        idle()
    }

    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Expected rows as the screen formats them: name, price and days, shortest plan first.
     */
    private val allPlans = listOf("月卡 ¥9.9 · 30天", "季卡 ¥25 · 90天", "年卡 ¥68 · 365天")

    @Test
    fun vipScreenShowsMemberStatusPlansAndLogsOut() {
        val phone = newAccount(paid = true)
        val expire = System.currentTimeMillis() + 10L * 86_400_000
        // Re-marks the account with the season plan, ten days left and only two features, which
        // the lines below must reflect.
        server.setPaid(phone, "AC_VIP_SEASON", expire, listOf("multi_points", "cloud_sync"))
        val a = start().get()
        a.openVip()
        waitFor("plans") { a.plans().isNotEmpty() }

        assertEquals("状态：会员 · $NICK", a.text(R.id.tv_vip_status))
        // Built with the default time zone and pattern, the same way the screen formats the
        // expiry.
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(expire))
        assertEquals("会员到期：$date\n当前套餐：季卡", a.text(R.id.tv_vip_expire))
        // Only the two features granted above are listed.
        assertEquals("权益：多点位、脚本云备份", a.text(R.id.tv_vip_features))
        assertEquals(VipGate.comparisonText(), a.text(R.id.tv_vip_compare))
        // The week plan is left out and the rest run shortest first, whatever order the server lists them in.
        assertEquals(allPlans, a.plans())
        // An empty message line means loading raised no error.
        assertEquals("", a.text(R.id.tv_vip_msg))
        assertTrue(a.shown(R.id.btn_logout))
        assertFalse(a.shown(R.id.btn_go_login))

        a.click(R.id.btn_logout)
        waitFor("logout") { ShadowToast.getTextOfLatestToast() == "已退出" }
        assertFalse(ServiceLocator.session.isLoggedIn())
        // After logout, the status reads as free and not logged in, and the expiry and features
        // lines reset.
        assertEquals("状态：免费用户 · 未登录", a.text(R.id.tv_vip_status))
        assertEquals("会员到期：未开通", a.text(R.id.tv_vip_expire))
        assertEquals("权益：基础点击、基础录制", a.text(R.id.tv_vip_features))
        assertFalse(a.shown(R.id.btn_logout))
        a.click(R.id.btn_go_login)
        assertEquals(R.id.authFragment, a.dest())
    }

    @Test
    fun plansFallBackToEntitlementListThenShowMessage() {
        // With the primary plan route down, the rows must come from the entitlement plans route.
        server.setDown("GET /api/payment/vip/plans", true)
        val a = start().get()
        a.openVip()
        waitFor("fallback plans") { a.plans().isNotEmpty() }
        assertEquals(allPlans, a.plans())
        assertEquals("", a.text(R.id.tv_vip_msg))

        // Both routes are down now; leaving and reopening the screen reloads the plans.
        server.setDown("GET /api/entitlement/plans", true)
        a.back()
        a.click(R.id.btn_go_vip)
        waitFor("plan message") { a.text(R.id.tv_vip_msg) == "套餐加载失败，请检查网络后重试" }
        // No rows are left over from the earlier load.
        assertEquals(emptyList<String>(), a.plans())
    }

    @Test
    fun plansAnsweringAfterTheUserWentToLoginAreDropped() {
        var crash: Throwable? = null
        // Under Robolectric this thread runs the main looper, so an exception from a late callback
        // lands in crash.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crash = e }
        val a = start().get()
        // The server holds its answers until the user has gone on to login.
        synchronized(server) {
            a.openVip()
            a.click(R.id.btn_go_login)
        }
        val late = System.currentTimeMillis() + 1000
        // Gives the held answers a second of real time to arrive after the lock is released.
        waitFor("the late plans") { System.currentTimeMillis() > late }
        assertEquals(R.id.authFragment, a.dest())
        assertEquals(null, crash)
    }

    @Test
    fun leavingDuringPurchaseOrLogoutDoesNotTouchTheGoneScreen() {
        var crash: Throwable? = null
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crash = e }
        newAccount(paid = false)
        val a = start().get()
        a.openVip()
        waitFor("plans") { a.plans().isNotEmpty() }
        // The agreement is checked, so the buy below goes on to create an order.
        a.click(R.id.cb_membership_agree)
        // The server holds the order, then the logout, until the user has gone back to More.
        synchronized(server) {
            a.buy(0)
            a.back()
        }
        assertEquals(null, crash)
        a.click(R.id.btn_go_vip)
        waitFor("plans") { a.plans().isNotEmpty() }
        synchronized(server) {
            a.click(R.id.btn_logout)
            a.back()
        }
        assertEquals(null, crash)
        // The logout still completes although its screen was left before the answer arrived.
        assertEquals(R.id.settingsFragment, a.dest())
        assertFalse(ServiceLocator.session.isLoggedIn())
    }

    @Test
    fun purchaseNeedsLoginAndAgreementThenCreatesOrderAndStaysUnpaid() {
        val phone = newAccount(paid = false)
        // The account still exists, so the login below succeeds with its phone and password.
        ServiceLocator.session.clearLogin()
        val a = start().get()
        a.openVip()
        waitFor("plans") { a.plans().isNotEmpty() }
        a.buy(0)
        // Buying while logged out leads to login.
        assertEquals(R.id.authFragment, a.dest())

        a.findViewById<TextView>(R.id.et_pwd_account).text = phone
        a.findViewById<TextView>(R.id.et_pwd_password).text = PASSWORD
        a.click(R.id.btn_login_pwd)
        // A successful login returns to the VIP screen.
        waitFor("back on the VIP screen") { a.dest() == R.id.vipFragment }
        waitFor("plans") { a.plans().isNotEmpty() }

        // Now logged in, but with the box unchecked: the same refusal text appears in the message
        // line and a toast.
        a.buy(0)
        val required = a.getString(R.string.vip_membership_agree_required)
        assertEquals(required, a.text(R.id.tv_vip_msg))
        assertEquals(required, ShadowToast.getTextOfLatestToast())

        val link = a.findViewById<TextView>(R.id.tv_membership_agree)
        (link.text as Spanned).getSpans(0, link.text.length, ClickableSpan::class.java).single().onClick(link)
        val doc = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(LegalDocumentActivity::class.java.name, doc.component?.className)
        assertEquals(LegalDocumentActivity.TYPE_MEMBERSHIP, doc.getStringExtra(LegalDocumentActivity.EXTRA_DOCUMENT_TYPE))

        a.click(R.id.cb_membership_agree)
        a.buy(0)
        // The order comes back with WeChat's pay parameters; WeChat itself is absent here.
        waitFor("wechat") { a.text(R.id.tv_vip_msg) == "未安装微信" }
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast())

        server.setDown("POST /api/payment/vip/create", true)
        a.buy(1)
        // With order creation down, the server's error code reaches the message line.
        waitFor("create failure") { a.text(R.id.tv_vip_msg) == "支付失败：http_503" }

        // Billing answers unpaid: nothing here turns the account into a member.
        assertEquals("状态：免费用户 · $NICK", a.text(R.id.tv_vip_status))
        assertFalse(VipGate.isVip(ServiceLocator.entitlement))
    }

    @Test
    fun failedEntitlementRefreshFallsBackToFree() {
        newAccount(paid = true)
        val a = start().get()
        a.openVip()
        waitFor("member") { a.text(R.id.tv_vip_status).startsWith("状态：会员") }

        // Reopening the screen below refreshes the entitlement against this downed route.
        server.setDown("GET /api/entitlement", true)
        a.back()
        a.click(R.id.btn_go_vip)
        waitFor("free") { a.text(R.id.tv_vip_status) == "状态：免费用户 · $NICK" }
        assertEquals("会员到期：未开通", a.text(R.id.tv_vip_expire))
        assertFalse(VipGate.isVip(ServiceLocator.entitlement))
        // The failed refresh leaves the entitlement at free, which also turns off cloud sync.
        assertFalse(ServiceLocator.scriptSync.canSync())
    }
}
