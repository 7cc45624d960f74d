/*
 * Turns a string resource into text whose bracketed legal labels become tappable links that open
 * LegalDocumentActivity. Both bind functions follow the same path: load the string, call
 * addLegalLink once per label to attach a ClickableSpan, then set LinkMovementMethod and a
 * transparent highlight color on the TextView. Tapping a span calls openLegalDocument with the
 * document type tied to that label. A label missing from the string is skipped, so that part stays
 * plain text.
 */
package com.brivario.zidongdianji.ui.legal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.brivario.zidongdianji.R

object LegalAgreementUiHelper {

    private const val LABEL_USER_AGREEMENT = "《用户协议》"
    private const val LABEL_PRIVACY_POLICY = "《隐私政策》"
    private const val LABEL_MEMBERSHIP = "《会员服务协议》"

    fun bindAgreementLinks(textView: TextView, @androidx.annotation.StringRes textRes: Int = R.string.privacy_dialog_agreement_line) {
        val ctx = textView.context
        textView.text = buildAgreementSpannable(ctx, textRes)
        // Without LinkMovementMethod the TextView never sends touches to the ClickableSpans, so
        // the links would show but do nothing.
        textView.movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight stops the tapped link from getting a colored background while it
        // is pressed.
        textView.highlightColor = ContextCompat.getColor(textView.context, android.R.color.transparent)
    }

    fun bindMembershipAgreementLink(
        textView: TextView,
        @androidx.annotation.StringRes textRes: Int = R.string.vip_membership_agree_line
    ) {
        val full = textView.context.getString(textRes)
        val spannable = SpannableString(full)
        addLegalLink(spannable, full, LABEL_MEMBERSHIP, LegalDocumentActivity.TYPE_MEMBERSHIP, textView.context)
        textView.text = spannable
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.highlightColor = ContextCompat.getColor(textView.context, android.R.color.transparent)
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK only when the context is not an Activity, because Android
     * requires that flag when starting an activity from a non-Activity context such as the
     * application context.
     */
    fun openLegalDocument(context: Context, documentType: String) {
        val intent = LegalDocumentActivity.intent(context, documentType)
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    private fun buildAgreementSpannable(ctx: Context, textRes: Int): SpannableString {
        val full = ctx.getString(textRes)
        val spannable = SpannableString(full)
        addLegalLink(spannable, full, LABEL_USER_AGREEMENT, LegalDocumentActivity.TYPE_AGREEMENT, ctx)
        addLegalLink(spannable, full, LABEL_PRIVACY_POLICY, LegalDocumentActivity.TYPE_PRIVACY, ctx)
        return spannable
    }

    private fun addLegalLink(
        spannable: SpannableString,
        full: String,
        label: String,
        documentType: String,
        context: Context
    ) {
        // indexOf finds only the first match, so if a label appears twice in the string, only its
        // first occurrence becomes a link.
        val start = full.indexOf(label)
        if (start < 0) return
        // The span runs from start to start + label.length, covering the whole label including its
        // brackets; for a six-character label found at index 10, it covers 10 to 16.
        spannable.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    openLegalDocument(context, documentType)
                }

                // super sets the default link color and underline first; both are then replaced,
                // so links use the app's blue color and have no underline.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = ContextCompat.getColor(context, R.color.privacy_primary_blue)
                    ds.isUnderlineText = false
                }
            },
            start,
            start + label.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
}
