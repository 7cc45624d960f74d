/*
 * Blocks use of the app until the current privacy policy version has been accepted. needsConsent
 * asks ServiceLocator.prefs whether REQUIRED_PRIVACY_VERSION has been accepted. If it has,
 * showIfNeeded runs onAccepted at once and returns null; otherwise it shows a modal dialog and
 * returns it. Agreeing saves the version and then continues through onAccepted, while disagreeing
 * closes the activity task.
 */
package com.brivario.zidongdianji.ui.legal

import android.app.Dialog
import android.view.KeyEvent
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity

import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.config.LegalConfig
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.databinding.DialogPrivacyConsentBinding

object PrivacyConsentHelper {

    /** 当前隐私政策版本 */
    private const val REQUIRED_PRIVACY_VERSION = LegalConfig.PRIVACY_POLICY_VERSION

    fun needsConsent(): Boolean = !ServiceLocator.prefs.hasAcceptedCurrentPrivacyPolicy(REQUIRED_PRIVACY_VERSION)

    /**
     * Callers must handle a null return, which means consent was already given and onAccepted has
     * already run before the function returned.
     */
    fun showIfNeeded(activity: AppCompatActivity, onAccepted: () -> Unit): Dialog? {
        if (!needsConsent()) {
            onAccepted()
            return null
        }
        return show(activity, onAccepted)
    }

    private fun show(activity: AppCompatActivity, onAccepted: () -> Unit): Dialog {
        val binding = DialogPrivacyConsentBinding.inflate(activity.layoutInflater)
        val dialog = Dialog(activity, R.style.ThemeOverlay_Zddj_PrivacyDialog)
        dialog.setContentView(binding.root)
        // The dialog can be closed only through its two buttons, not by tapping outside it.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // The width is 88% of the screen, so a 1080 px wide screen gives 950 px (950.4 truncated),
        // and the height wraps the content.
        val widthPx = (activity.resources.displayMetrics.widthPixels * 0.88f).toInt()
        dialog.window?.setLayout(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Back key releases are consumed so that Back does nothing; other keys and events pass
        // through.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                true
            } else {
                false
            }
        }

        LegalAgreementUiHelper.bindAgreementLinks(binding.textPrivacyAgreementLine)

        binding.btnPrivacyAgree.setOnClickListener {
            // The version is saved before onAccepted runs, so needsConsent already returns false
            // inside that callback.
            ServiceLocator.prefs.privacyPolicyAcceptedVersion = REQUIRED_PRIVACY_VERSION
            dialog.dismiss()
            onAccepted()
        }
        binding.btnPrivacyDisagree.setOnClickListener {
            dialog.dismiss()
            // finishAffinity closes this activity and the activities below it in the task that
            // share its affinity, which leaves the app.
            activity.finishAffinity()
        }

        dialog.show()
        return dialog
    }
}
