/*
 * Builds a modal dialog that lists a script's recorded actions and lets the user tap a step as the
 * cut-off point, then passes the chosen count to the caller's onTruncate after a confirmation
 * prompt. The dialog and the adapter each hold a selected keep count: the adapter updates its own
 * on a tap and reports it through onSelect, and bindList pushes the dialog's value back into the
 * adapter whenever the list is replaced. onTruncate receives the keep count plus a callback that
 * it must invoke with the resulting action list, which rebinds the rows and shows a result toast.
 * The rename and continue buttons dismiss the dialog before calling their callbacks.
 */
package com.brivario.zidongdianji.ui.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.core.record.InputTextPayload
import com.brivario.zidongdianji.data.local.entity.ScriptActionEntity
import com.brivario.zidongdianji.databinding.ItemScriptStepBinding
import kotlin.math.roundToInt

/**
 * 步骤编辑面板：截断后续步骤、改名、返回录制继续。
 * 点击某一步即表示“保留前 (N) 步，其余删除”。
 */
object ScriptStepsEditDialog {

    fun show(
        context: Context,
        scriptName: String,
        actions: List<ScriptActionEntity>,
        onRename: () -> Unit,
        onTruncate: (Int, (List<ScriptActionEntity>) -> Unit) -> Unit,
        onContinueRecord: () -> Unit
    ): Dialog {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_script_steps, null)
        val tvTitle = view.findViewById<TextView>(R.id.tv_edit_steps_title)
        val tvCount = view.findViewById<TextView>(R.id.tv_edit_steps_count)
        val tvEmpty = view.findViewById<TextView>(R.id.tv_edit_steps_empty)
        val rv = view.findViewById<RecyclerView>(R.id.rv_script_steps)
        val btnTruncate = view.findViewById<MaterialButton>(R.id.btn_truncate_after)
        val btnClose = view.findViewById<MaterialButton>(R.id.btn_edit_steps_close)
        val btnContinue = view.findViewById<MaterialButton>(R.id.btn_edit_steps_continue)
        val tvRename = view.findViewById<TextView>(R.id.btn_edit_steps_rename)

        tvTitle.text = scriptName.ifBlank { context.getString(R.string.script_steps_edit_title) }

        // This is a snapshot that only bindList replaces; the truncate button's range check and
        // removal count read it, so it must be current before the next tap.
        var currentActions = actions.toList()
        // -1 means no selection; valid values are 1-based step numbers, so tapping the Nth row
        // means keep N steps.
        var selectedKeepCount = -1

        fun refreshTruncate(total: Int) {
            refreshTruncateButton(context, btnTruncate, selectedKeepCount, total)
        }

        // Row taps arrive here with the 1-based index, and the button is refreshed against the
        // current size so its label reflects how many steps would go.
        val adapter = StepsAdapter { keep ->
            selectedKeepCount = keep
            refreshTruncate(currentActions.size)
        }
        rv.layoutManager = LinearLayoutManager(context)
        rv.adapter = adapter

        fun bindList(list: List<ScriptActionEntity>) {
            currentActions = list
            tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            rv.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
            tvCount.text = context.getString(R.string.script_steps_count, list.size)
            // A selection past the new end would point at a missing row, so it is cleared; e.g.
            // keep 8 against a 5-item list resets to -1.
            if (selectedKeepCount > list.size) selectedKeepCount = -1
            adapter.submit(list, selectedKeepCount)
            refreshTruncate(list.size)
        }

        bindList(currentActions)

        val dialog = Dialog(context).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(view)
            setCancelable(true)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The dialog takes 92% of the screen width; on a 1080-pixel display that is 993.6,
            // truncated to 993.
            val width = (context.resources.displayMetrics.widthPixels * 0.92f).toInt()
            window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        tvRename.setOnClickListener {
            dialog.dismiss()
            onRename()
        }
        btnClose.setOnClickListener { dialog.dismiss() }
        btnContinue.setOnClickListener {
            dialog.dismiss()
            onContinueRecord()
        }
        btnTruncate.setOnClickListener {
            val keep = selectedKeepCount
            // Only keep counts from 1 to size-1 remove anything; with 10 steps, a keep of 10 or an
            // empty selection shows the toast instead of the prompt.
            if (keep <= 0 || keep >= currentActions.size) {
                Toast.makeText(context, R.string.script_steps_need_select, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // e.g. 10 steps with keep 4 gives removeCount 6, used in both the confirmation message
            // and the success toast.
            val removeCount = currentActions.size - keep
            AlertDialog.Builder(context)
                .setTitle(R.string.script_steps_truncate_confirm_title)
                .setMessage(context.getString(R.string.script_steps_truncate_confirm_message, keep, removeCount))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.script_steps_truncate_confirm) { _, _ ->
                    btnTruncate.isEnabled = false
                    // The button was just disabled, and only bindList's refresh can enable it
                    // again; when the returned list has exactly keep items, the selection equals
                    // the total, so it stays disabled with the nothing-to-remove label.
                    onTruncate(keep) { list ->
                        selectedKeepCount = if (list.isEmpty()) -1 else keep.coerceAtMost(list.size)
                        bindList(list)
                        Toast.makeText(
                            context,
                            context.getString(R.string.script_steps_truncate_success, removeCount, list.size),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                .show()
        }

        dialog.show()
        return dialog
    }

    /**
     * Enabled only for 1 ≤ keepCount < total; an unset count gets the plain label, a count at or
     * above total gets the nothing-to-remove label, otherwise keep and removal counts are
     * formatted, e.g. 3 of 7 gives (3, 4).
     */
    fun refreshTruncateButton(context: Context, btn: MaterialButton, keepCount: Int, total: Int) {
        btn.isEnabled = keepCount in 1 until total
        btn.text = when {
            keepCount <= 0 -> context.getString(R.string.script_steps_truncate)
            keepCount >= total -> context.getString(R.string.script_steps_truncate_none)
            else ->
                context.getString(R.string.script_steps_truncate_fmt, keepCount, total - keepCount)
        }
    }

    /**
     * Holds its own copy of the rows and of the selected count, so a tap can re-highlight
     * immediately before the dialog is told through onSelect.
     */
    private class StepsAdapter(
        private val onSelect: (keepCount: Int) -> Unit
    ) : RecyclerView.Adapter<StepsAdapter.VH>() {

        private val data = mutableListOf<ScriptActionEntity>()
        private var selectedKeepCount = -1

        /**
         * Replaces every row and the highlighted number, then redraws the whole list.
         */
        fun submit(list: List<ScriptActionEntity>, selected: Int) {
            data.clear()
            data.addAll(list)
            selectedKeepCount = selected
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(ItemScriptStepBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        }

        override fun getItemCount(): Int = data.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val action = data[position]
            val index = position + 1
            // Only the row whose 1-based number equals the keep count is marked; the rows before
            // it get no highlight.
            val selected = index == selectedKeepCount
            val ctx = holder.itemView.context
            holder.b.tvStepIndex.text = index.toString()
            holder.b.tvStepType.text = typeLabel(ctx, action)
            holder.b.tvStepDetail.text = detailLabel(action)
            holder.b.tvStepSelected.visibility =
                if (selected) View.VISIBLE else View.GONE

            val card: MaterialCardView = holder.b.root
            card.strokeColor = ContextCompat.getColor(
                ctx,
                if (selected) R.color.tech_primary else R.color.line_divider
            )
            // The stroke is 2dp when selected and 1dp otherwise, converted to pixels; at density 3
            // that is 6 and 3 pixels.
            card.strokeWidth = ((if (selected) 2 else 1) * ctx.resources.displayMetrics.density).roundToInt()
            card.setCardBackgroundColor(
                ContextCompat.getColor(
                    ctx,
                    if (selected) R.color.vip_card_fill_selected else R.color.soft_gray
                )
            )
            // The listener captures this row's index; redrawing all rows clears the previous
            // highlight before the dialog is notified.
            holder.itemView.setOnClickListener {
                selectedKeepCount = index
                notifyDataSetChanged()
                onSelect(index)
            }
        }

        class VH(val b: ItemScriptStepBinding) : RecyclerView.ViewHolder(b.root)
    }

    /**
     * Known action type strings map to localized labels; any other type is shown by its raw name.
     */
    private fun typeLabel(context: Context, action: ScriptActionEntity): String = when (action.actionType) {
        "CLICK" -> context.getString(R.string.script_step_type_click)
        "LONG_CLICK" -> context.getString(R.string.script_step_type_long_click)
        "SWIPE" -> context.getString(R.string.script_step_type_swipe)
        "WAIT" -> context.getString(R.string.script_step_type_wait)
        "INPUT_TEXT" -> context.getString(R.string.script_step_type_input)
        else -> action.actionType
    }

    /**
     * Coordinates appear only when every coordinate the type needs is non-null, otherwise only the
     * timing is shown; clicks and input show tMs, while swipes and waits show durationMs.
     */
    private fun detailLabel(action: ScriptActionEntity): String = when (action.actionType) {
        "CLICK", "LONG_CLICK" -> {
            val x = action.x
            val y = action.y
            if (x != null && y != null) {
                "坐标 ${fmt(x)}, ${fmt(y)} · ${action.tMs}ms"
            } else {
                "${action.tMs}ms"
            }
        }
        "SWIPE" -> {
            val x = action.x
            val y = action.y
            val x2 = action.x2
            val y2 = action.y2
            if (x != null && y != null && x2 != null && y2 != null) {
                "滑动 (${fmt(x)},${fmt(y)}) → (${fmt(x2)},${fmt(y2)}) · ${action.durationMs}ms"
            } else {
                "滑动 ${action.durationMs}ms"
            }
        }
        "WAIT" -> "等待 ${action.durationMs}ms"
        "INPUT_TEXT" -> {
            // Decoded text longer than 16 characters is cut to its first 16 plus an ellipsis.
            val text = InputTextPayload.decode(action.payloadJson)
            "「${if (text.length <= 16) text else text.take(16) + "…"}」 · ${action.tMs}ms"
        }
        else -> "${action.tMs}ms"
    }

    /**
     * Rounds to three decimals, e.g. 0.123456 becomes 123.456, then 123, then 0.123; whole results
     * print with a trailing ".0".
     */
    private fun fmt(v: Float): String = ((v * 1000).roundToInt() / 1000f).toString()
}
