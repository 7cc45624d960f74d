/*
 * Shows one bundled legal document as plain text in a scrolling view. Callers build the launch
 * Intent with intent(), which stores a type string under EXTRA_DOCUMENT_TYPE. onCreate maps that
 * type to a title string and a raw text resource, then reads the whole file as UTF-8 into the
 * TextView. A missing or unknown type falls back to the privacy policy.
 */
package com.brivario.zidongdianji.ui.legal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.databinding.ActivityLegalDocumentBinding

import java.nio.charset.Charset

class LegalDocumentActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLegalDocumentBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLegalDocumentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra becomes empty and falls to the else branch; TYPE_PRIVACY also has no
        // branch of its own and reaches the same else.
        val type = intent.getStringExtra(EXTRA_DOCUMENT_TYPE).orEmpty()
        val (titleRes, contentRes) = when (type) {
            TYPE_COLLECTION -> R.string.legal_title_collection to R.raw.personal_info_list
            TYPE_SDK -> R.string.legal_title_sdk to R.raw.third_party_sdk
            TYPE_AGREEMENT -> R.string.legal_title_user_agreement to R.raw.user_agreement
            TYPE_MEMBERSHIP -> R.string.legal_title_membership to R.raw.membership_agreement
            else -> R.string.legal_title_privacy_policy to R.raw.privacy_policy
        }

        binding.btnBack.setOnClickListener { finish() }
        binding.textTitle.text = getString(titleRes)
        // The web view is always hidden, so every document is shown as plain text in the scroll
        // view.
        binding.webContent.visibility = View.GONE
        binding.scrollText.visibility = View.VISIBLE
        binding.textContent.text = readRawText(contentRes)
    }

    private fun readRawText(rawRes: Int): String {
        // Any failure while opening or reading the resource is caught, and the load-failed message
        // is shown instead of crashing. use closes the reader, and readText loads the whole file
        // into memory.
        return runCatching {
            resources.openRawResource(rawRes).bufferedReader(charset = Charset.forName("UTF-8")).use { it.readText() }
        }.getOrElse { getString(R.string.legal_document_load_failed) }
    }

    companion object {
        const val EXTRA_DOCUMENT_TYPE = "document_type"
        const val TYPE_PRIVACY = "privacy"
        const val TYPE_COLLECTION = "collection"
        const val TYPE_SDK = "sdk"
        const val TYPE_AGREEMENT = "agreement"
        const val TYPE_MEMBERSHIP = "membership"

        /**
         * The intent carries no flags; openLegalDocument adds NEW_TASK when it is started from a
         * non-Activity context.
         */
        fun intent(context: Context, documentType: String): Intent =
            Intent(context, LegalDocumentActivity::class.java).putExtra(EXTRA_DOCUMENT_TYPE, documentType)
    }
}
