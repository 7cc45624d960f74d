/*
 * Builds and shows a delete confirmation for one script; only the confirm button runs onConfirm,
 * while cancel, back or an outside tap just close the dialog. The shown Dialog is returned so the
 * caller can dismiss it later.
 */
package com.brivario.zidongdianji.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.brivario.zidongdianji.R

object DeleteScriptConfirmDialog {
    fun show(context: Context, scriptName: String, onConfirm: () -> Unit): Dialog {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_delete_script, null, false)
        val nameView = view.findViewById<TextView>(R.id.tv_delete_script_name)
        // A blank name such as "  " is replaced by the untitled-script string.
        nameView.text = scriptName.ifBlank { context.getString(R.string.untitled_script) }
        val dialog = Dialog(context)
        // This must come before setContentView, because window features cannot be requested once
        // content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The width is 0.88 of the screen, so a 1080 px screen gives 950 px, and the height wraps
        // the content.
        dialog.window?.setLayout((context.resources.displayMetrics.widthPixels * 0.88f).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        view.findViewById<MaterialButton>(R.id.btn_delete_cancel).setOnClickListener { dialog.dismiss() }
        view.findViewById<MaterialButton>(R.id.btn_delete_confirm).setOnClickListener {
            dialog.dismiss()
            onConfirm()
        }
        dialog.show()
        return dialog
    }
}
