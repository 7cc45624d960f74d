/*
 * Checks that each legal-document entry starts LegalDocumentActivity with the expected title and
 * first line of text. The entries come from the More tab and from the VIP screen's membership
 * line. Robolectric only records the started intent, so assertDocument replays it into a fresh
 * activity and closes that activity with its back button.
 */
package com.brivario.zidongdianji.more

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.ui.legal.LegalDocumentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LegalDocumentTest {
    /** Opens the document as Android would, checks title and text, and closes it with back. */
    private fun assertDocument(intent: Intent, title: String, firstLine: String) {
        // setup takes the activity through create, start and resume with the captured intent, so
        // the intent's extras decide which document loads.
        val doc = Robolectric.buildActivity(LegalDocumentActivity::class.java, intent).setup().get()
        assertEquals(title, doc.findViewById<TextView>(R.id.text_title).text.toString())
        // Only the first line is compared, so the rest of the document text can change without
        // breaking the test.
        assertEquals(firstLine, doc.findViewById<TextView>(R.id.text_content).text.lines().first())
        doc.findViewById<View>(R.id.btn_back).performClick()
        assertTrue(doc.isFinishing)
    }

    @Test
    fun moreButtonsOpenTheirDocuments() {
        val activity = startApp().get()
        activity.click(R.id.settingsFragment)
        for ((button, title, firstLine) in listOf(
            Triple(R.id.btn_open_privacy, "隐私政策", "自动点击 隐私政策"),
            Triple(R.id.btn_open_terms, "用户协议", "自动点击 用户协议"),
            Triple(R.id.btn_open_collection, "个人信息收集清单", "个人信息收集清单"),
            Triple(R.id.btn_open_sdk, "第三方 SDK 清单", "第三方 SDK 清单"),
        )) {
            activity.click(button)
            // nextStartedActivity removes the intent it returns, so each loop turn sees only the
            // intent its own click started.
            assertDocument(shadowOf(activity).nextStartedActivity, title, firstLine)
        }
    }

    @Test
    fun vipMembershipLinkOpensMembershipAgreement() {
        val activity = startApp().get()
        activity.click(R.id.settingsFragment)
        activity.click(R.id.btn_go_vip)
        clickLink(activity.findViewById(R.id.tv_membership_agree), "《会员服务协议》")
        assertDocument(shadowOf(activity.application).nextStartedActivity, "会员服务协议", "自动点击 会员服务协议")
    }
}
