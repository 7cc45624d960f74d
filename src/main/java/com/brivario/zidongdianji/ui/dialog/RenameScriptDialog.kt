/*
 * Shows a rename dialog prefilled with the current script name and hands the trimmed new name back
 * through onConfirm. The confirm button and the keyboard Done action share one local confirm
 * routine, which validates the name before the dialog closes. Cancel only dismisses. The Dialog is
 * returned once it is shown.
 */
package com.brivario.zidongdianji.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.brivario.zidongdianji.R

object RenameScriptDialog {
    fun show(context: Context, currentName: String, onConfirm: (String) -> Unit): Dialog {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_rename_script, null, false)
        val input = view.findViewById<TextInputEditText>(R.id.et_script_name)
        input.setText(currentName)
        // The cursor goes to the end of the prefilled text; null text gives position 0.
        input.setSelection(input.text?.length ?: 0)
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val widthPx = (context.resources.displayMetrics.widthPixels * 0.88f).toInt()
        dialog.window?.setLayout(widthPx, WindowManager.LayoutParams.WRAP_CONTENT)

        // The input is trimmed, so " abc " yields "abc". An empty result shows a toast and leaves
        // the dialog open; otherwise the dialog is dismissed before onConfirm runs.
        fun confirm() {
            val name = input.text?.toString()?.trim().orEmpty()
            if (name.isEmpty()) {
                Toast.makeText(context, R.string.script_rename_empty, Toast.LENGTH_SHORT).show()
                return
            }
            dialog.dismiss()
            onConfirm(name)
        }

        // Focus and full selection are applied once the window is shown, so typing replaces the
        // whole old name.
        dialog.setOnShowListener {
            input.requestFocus()
            input.selectAll()
        }

        view.findViewById<MaterialButton>(R.id.btn_rename_cancel)
            .setOnClickListener { dialog.dismiss() }
        view.findViewById<MaterialButton>(R.id.btn_rename_confirm)
            .setOnClickListener { confirm() }
        // Returning true consumes Done; other IME actions return false and keep their default
        // handling.
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
                confirm()
                true
            } else {
                false
            }
        }

        dialog.show()
        return dialog
    }
}
