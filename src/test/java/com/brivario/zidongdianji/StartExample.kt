package com.brivario.zidongdianji

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brivario.zidongdianji.ui.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The README's start example: the app as a user first sees it, printed as text. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        TestBackend.attach()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val consent = ShadowDialog.getLatestDialog()
        println("== 隐私弹窗 ==")
        printTexts(consent.window!!.decorView)
        consent.findViewById<View>(R.id.btn_privacy_agree).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        println("== 主界面 ==")
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
