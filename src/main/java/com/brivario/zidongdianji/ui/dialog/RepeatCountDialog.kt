/*
 * Shows a dialog for choosing a loop count, either typed or picked from preset chips for 0, 1, 10,
 * 50 and 100. Every text change runs refreshUi, which rewrites the preview line and highlights the
 * chip equal to the parsed value. Chip taps only set the text and rely on that watcher.
 * Confirming, from OK or keyboard Done, reports unparsable text through onInvalid and otherwise
 * passes the value through VipGate.sanitizeRepeat to onConfirm.
 */
package com.brivario.zidongdianji.ui.dialog

import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.domain.usecase.membership.VipGate

object RepeatCountDialog {
    fun show(
        context: Context,
        current: Int,
        overlayWindow: Boolean,
        onConfirm: (Int) -> Unit,
        onInvalid: () -> Unit,
        onCollapse: (() -> Unit)? = null
    ): AlertDialog {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_repeat_count, null, false)
        val input = view.findViewById<EditText>(R.id.et_repeat_count)
        val preview = view.findViewById<TextView>(R.id.tv_repeat_preview)
        val chips = listOf(
            view.findViewById<TextView>(R.id.chip_repeat_0) to 0,
            view.findViewById<TextView>(R.id.chip_repeat_1) to 1,
            view.findViewById<TextView>(R.id.chip_repeat_10) to 10,
            view.findViewById<TextView>(R.id.chip_repeat_50) to 50,
            view.findViewById<TextView>(R.id.chip_repeat_100) to 100
        )

        // The starting value is also passed through sanitizeRepeat before it is shown.
        input.setText(VipGate.sanitizeRepeat(current).toString())
        input.setSelection(input.text?.length ?: 0)

        // This returns null for empty, non-numeric or out-of-Int text such as "12a" or
        // "99999999999"; surrounding spaces are trimmed first.
        fun parsed(): Int? {
            return input.text?.toString()?.trim()?.toIntOrNull()
        }

        fun refreshUi() {
            val value = parsed()
            preview.text = when {
                // Zero is the endless-loop case that must be stopped by hand; any other number is
                // shown as a loop count.
                value == null -> "请输入 0～999 的整数"
                value == 0 -> "无限循环，需手动点停止"
                else -> "将循环 $value 次"
            }
            chips.forEach { (chip, count) ->
                val selected = value == count
                chip.isSelected = selected
                chip.setTextColor(
                    if (selected) 0xFFFFFFFF.toInt() else 0xFFB8C7DC.toInt()
                )
            }
        }

        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = refreshUi()
        })

        // Setting the text fires afterTextChanged, which refreshes the preview and the chip
        // highlight.
        chips.forEach { (chip, count) ->
            chip.setOnClickListener {
                input.setText(count.toString())
                input.setSelection(input.text?.length ?: 0)
            }
        }

        val dialog = AlertDialog.Builder(context)
            .setView(view)
            .create()

        // Invalid text leaves the dialog open. A valid value is sanitized and delivered before the
        // dialog is dismissed.
        fun confirm() {
            val value = parsed()
            if (value == null) {
                onInvalid()
                return
            }
            onConfirm(VipGate.sanitizeRepeat(value))
            dialog.dismiss()
        }

        view.findViewById<TextView>(R.id.btn_repeat_cancel).setOnClickListener {
            dialog.dismiss()
        }
        view.findViewById<TextView>(R.id.btn_repeat_ok).setOnClickListener {
            confirm()
        }
        view.findViewById<TextView>(R.id.btn_repeat_collapse).setOnClickListener {
            dialog.dismiss()
            onCollapse?.invoke()
        }
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                confirm()
                true
            } else {
                false
            }
        }

        dialog.window?.run {
            setBackgroundDrawableResource(android.R.color.transparent)
            // The window type has to be set before show(). TYPE_APPLICATION_OVERLAY from API 26,
            // or TYPE_SYSTEM_ALERT below that, lets the dialog appear above other apps. The soft
            // input flags open the keyboard and pan the content above it.
            if (overlayWindow) {
                setType(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    } else {
                        @Suppress("DEPRECATION")
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                    }
                )
                setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                )
            }
        }

        dialog.setOnShowListener {
            input.requestFocus()
            input.selectAll()
        }
        // This call is needed once, because the initial setText ran before the watcher was
        // attached.
        refreshUi()
        dialog.show()
        // The width is 86% of the screen, capped at 360 dp, and is set after show(). For example,
        // 1080 px at density 3 gives min(928, 1080) = 928, while 2560 px at density 2 gives 720.
        val widthPx = (context.resources.displayMetrics.widthPixels * 0.86f).toInt()
        val maxPx = (360 * context.resources.displayMetrics.density).toInt()
        dialog.window?.setLayout(widthPx.coerceAtMost(maxPx), WindowManager.LayoutParams.WRAP_CONTENT)
        return dialog
    }
}
