package com.brivario.zidongdianji.ui.clicker

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.core.overlay.OverlayService
import com.brivario.zidongdianji.core.overlay.PointPickBus
import com.brivario.zidongdianji.core.util.AppBackgroundHelper
import com.brivario.zidongdianji.core.util.PermissionHelper
import com.brivario.zidongdianji.data.local.entity.ScriptEntity
import com.brivario.zidongdianji.data.local.entity.ScriptPointEntity
import com.brivario.zidongdianji.data.repository.ScriptWriteResult
import com.brivario.zidongdianji.databinding.FragmentClickerBinding
import com.brivario.zidongdianji.databinding.ItemPointBinding
import com.brivario.zidongdianji.databinding.ItemScriptBinding
import com.brivario.zidongdianji.domain.usecase.membership.VipGate
import com.brivario.zidongdianji.ui.dialog.DeleteScriptConfirmDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/** 多点连点器：在缩略屏或全屏拾取点位，编辑后保存为 CLICKER 脚本并通过悬浮窗执行。 */
class ClickerFragment : Fragment() {

    private var _binding: FragmentClickerBinding? = null
    private val binding get() = _binding!!
    /** Kept on the fragment, so the points survive the view being rebuilt. */
    private val points = mutableListOf<ScriptPointEntity>()
    /** The loaded or last saved script; a different name saves a new script. */
    private var editingId: Long? = null
    private var editingName: String = ""
    private lateinit var pointRows: Rows<ScriptPointEntity, ItemPointBinding>
    private lateinit var scriptRows: Rows<ScriptEntity, ItemScriptBinding>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentClickerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Restored view state, if any, replaces these defaults afterwards.
        binding.etInterval.setText(DEFAULT_INTERVAL_MS.toString())
        binding.etRepeat.setText("1")
        pointRows = Rows<ScriptPointEntity, ItemPointBinding>(ItemPointBinding::inflate) { b, p, i ->
            b.tvIndex.text = (i + 1).toString()
            b.tvInfo.text = describe(p)
            b.btnEdit.setOnClickListener { editPoint(i) }
            b.btnDelete.setOnClickListener {
                points.removeAt(i)
                refreshPoints()
            }
        }
        scriptRows = Rows<ScriptEntity, ItemScriptBinding>(ItemScriptBinding::inflate) { b, s, _ ->
            b.tvName.text = s.name
            b.tvMeta.text = "间隔 ${s.intervalMs}ms · 重复 ${s.repeatCount} 次"
            b.btnContinue.visibility = View.GONE
            b.btnPlay.visibility = View.GONE
            b.root.setOnClickListener { load(s) }
            b.btnEdit.setOnClickListener { load(s) }
            b.btnDelete.setOnClickListener { confirmDelete(s) }
        }
        binding.rvPoints.layoutManager = LinearLayoutManager(requireContext())
        binding.rvPoints.adapter = pointRows
        binding.rvScripts.layoutManager = LinearLayoutManager(requireContext())
        binding.rvScripts.adapter = scriptRows
        binding.canvas.onTap = { nx, ny -> addPoint(nx, ny) }
        binding.fabAdd.setOnClickListener { addPoint(0.5f, 0.5f) }
        binding.btnPickFullscreen.setOnClickListener { pickFullscreen() }
        binding.btnSave.setOnClickListener {
            save { _, _ -> Toast.makeText(requireContext(), R.string.saved, Toast.LENGTH_SHORT).show() }
        }
        binding.btnPlay.setOnClickListener { play() }
        binding.btnOverlay.setOnClickListener {
            if (!PermissionHelper.allReady(requireContext())) {
                Toast.makeText(requireContext(), R.string.need_permissions, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            OverlayService.start(requireContext(), editingId ?: OverlayService.lastPlayScriptId, readRepeat())
            activity?.moveTaskToBack(true)
            Toast.makeText(requireContext(), R.string.home_start_tool_hint, Toast.LENGTH_LONG).show()
        }
        refreshPoints()
        viewLifecycleOwner.lifecycleScope.launch {
            ServiceLocator.scripts.observeClickerScripts().collectLatest { scriptRows.items = it }
        }
    }

    private fun refreshPoints() {
        pointRows.items = points
        binding.canvas.setPoints(points)
    }

    private fun describe(p: ScriptPointEntity): String {
        val gesture = getString(
            when (p.gestureType) {
                ScriptPointEntity.GESTURE_LONG_CLICK -> R.string.gesture_long_click
                ScriptPointEntity.GESTURE_SWIPE -> R.string.gesture_swipe
                else -> R.string.gesture_click
            },
        )
        val end = if (p.gestureType == ScriptPointEntity.GESTURE_SWIPE) {
            " → (%.2f, %.2f)".format(p.x2 ?: p.x, p.y2 ?: p.y)
        } else {
            ""
        }
        return "$gesture (%.2f, %.2f)".format(p.x, p.y) + end + " · 延迟 ${p.delayMs}ms · 按住 ${p.holdMs}ms"
    }

    /** Free users stop at [VipGate.FREE_MAX_POINTS]; the VIP screen opens instead. */
    private fun pointLimitReached(adding: Int): Boolean {
        if (points.size + adding <= VipGate.maxPoints(ServiceLocator.entitlement)) return false
        toVip("免费版最多 ${VipGate.FREE_MAX_POINTS} 个点位，开通会员解锁")
        return true
    }

    private fun addPoint(nx: Float, ny: Float) {
        if (pointLimitReached(1)) return
        points.add(ScriptPointEntity(scriptId = 0L, ord = points.size, x = nx, y = ny))
        refreshPoints()
    }

    private fun pickFullscreen() {
        if (!PermissionHelper.canDrawOverlays(requireContext())) {
            Toast.makeText(requireContext(), R.string.need_permissions, Toast.LENGTH_SHORT).show()
            return
        }
        if (pointLimitReached(1)) return
        // Picks arrive while the app is in the background; they are applied once the view exists.
        PointPickBus.setListener { nx, ny -> _binding?.root?.post { addPoint(nx, ny) } }
        OverlayService.startPointPick(requireContext())
        activity?.moveTaskToBack(true)
        Toast.makeText(requireContext(), R.string.clicker_pick_toast, Toast.LENGTH_LONG).show()
    }

    private fun editPoint(index: Int) {
        val p = points.getOrNull(index) ?: return
        val ctx = requireContext()
        val types = listOf(
            ScriptPointEntity.GESTURE_CLICK to R.string.gesture_click,
            ScriptPointEntity.GESTURE_LONG_CLICK to R.string.gesture_long_click,
            ScriptPointEntity.GESTURE_SWIPE to R.string.gesture_swipe,
        )
        val group = RadioGroup(ctx).apply { orientation = RadioGroup.HORIZONTAL }
        // Checked only after joining the group, so the group tracks it and unchecks it later.
        val buttons = types.map { (_, label) -> RadioButton(ctx).apply { setText(label) }.also { group.addView(it) } }
        buttons[types.indexOfFirst { it.first == p.gestureType }.coerceAtLeast(0)].isChecked = true
        fun field(hint: String, value: Any, decimal: Boolean): Pair<TextInputLayout, TextInputEditText> {
            val input = TextInputEditText(ctx).apply {
                inputType = InputType.TYPE_CLASS_NUMBER or
                    (if (decimal) InputType.TYPE_NUMBER_FLAG_DECIMAL else 0)
                setText(value.toString())
            }
            return TextInputLayout(ctx).apply {
                this.hint = hint
                addView(input)
            } to input
        }
        val delay = field("延迟（毫秒）", p.delayMs, false)
        val hold = field("按住（毫秒）", p.holdMs, false)
        val endX = field("终点 X（0～1）", p.x2 ?: p.x, true)
        val endY = field("终点 Y（0～1）", p.y2 ?: p.y, true)
        fun syncEnd() {
            endX.first.isVisible = buttons[2].isChecked
            endY.first.isVisible = buttons[2].isChecked
        }
        group.setOnCheckedChangeListener { _, _ -> syncEnd() }
        syncEnd()
        val pad = (16 * resources.displayMetrics.density).toInt()
        val form = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, 0)
            listOf(group, delay.first, hold.first, endX.first, endY.first).forEach { addView(it) }
        }
        MaterialAlertDialogBuilder(ctx)
            .setTitle(getString(R.string.point_edit_title, index + 1))
            .setView(form)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (index !in points.indices) return@setPositiveButton
                val type = types[buttons.indexOfFirst { it.isChecked }.coerceAtLeast(0)].first
                val swipe = type == ScriptPointEntity.GESTURE_SWIPE
                fun num(f: Pair<TextInputLayout, TextInputEditText>) = f.second.text?.toString()?.trim().orEmpty()
                points[index] = p.copy(
                    gestureType = type,
                    delayMs = num(delay).toLongOrNull()?.coerceAtLeast(0L) ?: p.delayMs,
                    holdMs = num(hold).toLongOrNull()?.coerceAtLeast(0L) ?: p.holdMs,
                    x2 = if (swipe) num(endX).toFloatOrNull()?.coerceIn(0f, 1f) ?: p.x else null,
                    y2 = if (swipe) num(endY).toFloatOrNull()?.coerceIn(0f, 1f) ?: p.y else null,
                )
                refreshPoints()
            }
            .show()
    }

    private fun load(script: ScriptEntity) {
        viewLifecycleOwner.lifecycleScope.launch {
            val loaded = ServiceLocator.scripts.getPoints(script.id)
            editingId = script.id
            editingName = script.name
            points.clear()
            points.addAll(loaded)
            binding.etTaskName.setText(script.name)
            binding.etInterval.setText(script.intervalMs.toString())
            binding.etRepeat.setText(script.repeatCount.toString())
            refreshPoints()
        }
    }

    /** The repeat field, clamped by [VipGate.clampRepeat] and written back. */
    private fun readRepeat(): Int {
        val typed = binding.etRepeat.text?.toString()?.trim()?.toIntOrNull() ?: 1
        val repeat = VipGate.clampRepeat(ServiceLocator.entitlement, typed)
        if (repeat != typed) binding.etRepeat.setText(repeat.toString())
        return repeat
    }

    private fun save(onSaved: (Long, Int) -> Unit) {
        if (points.isEmpty()) {
            Toast.makeText(requireContext(), R.string.empty_points, Toast.LENGTH_SHORT).show()
            return
        }
        val ent = ServiceLocator.entitlement
        val name = binding.etTaskName.text?.toString()?.trim().orEmpty()
        val interval = binding.etInterval.text?.toString()?.trim()?.toLongOrNull()?.coerceAtLeast(0L)
            ?: DEFAULT_INTERVAL_MS
        val repeat = readRepeat()
        if (pointLimitReached(0)) return
        val id = editingId.takeIf { name == editingName }
        viewLifecycleOwner.lifecycleScope.launch {
            if (id == null) {
                VipGate.blockReasonForNewScript(ent, ServiceLocator.scripts.countAll())?.let {
                    toVip(it)
                    return@launch
                }
            }
            when (val r = ServiceLocator.scripts.saveClickerScript(id, name, interval, repeat, points.toList())) {
                is ScriptWriteResult.Success -> {
                    editingId = r.scriptId
                    editingName = name
                    ServiceLocator.scriptSync.afterLocalSave(r.scriptId)
                    onSaved(r.scriptId, repeat)
                }
                ScriptWriteResult.DuplicateName -> Toast.makeText(
                    requireContext(),
                    getString(R.string.script_name_duplicate, name),
                    Toast.LENGTH_LONG,
                ).show()
                ScriptWriteResult.EmptyName ->
                    Toast.makeText(requireContext(), R.string.script_rename_empty, Toast.LENGTH_SHORT).show()
                ScriptWriteResult.NotFound -> {
                    editingId = null
                    Toast.makeText(requireContext(), R.string.save_append_failed, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /** Saves what is on screen, then plays it through the overlay. */
    private fun play() {
        if (!PermissionHelper.allReady(requireContext())) {
            Toast.makeText(requireContext(), R.string.need_permissions, Toast.LENGTH_SHORT).show()
            return
        }
        save { id, repeat ->
            VipGate.blockReasonForPlay(ServiceLocator.entitlement, points.size, repeat)?.let {
                toVip(it)
                return@save
            }
            OverlayService.startPlaying(requireContext(), id, repeat)
            activity?.moveTaskToBack(true)
                ?: AppBackgroundHelper.moveAppToBackground(requireContext())
        }
    }

    private fun confirmDelete(script: ScriptEntity) {
        DeleteScriptConfirmDialog.show(requireContext(), script.name) {
            viewLifecycleOwner.lifecycleScope.launch {
                ServiceLocator.scriptSync.afterLocalDelete(ServiceLocator.scripts.delete(script.id))
                if (editingId == script.id) editingId = null
                if (OverlayService.lastPlayScriptId == script.id) OverlayService.lastPlayScriptId = -1L
                Toast.makeText(requireContext(), R.string.deleted, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun toVip(reason: String) {
        Toast.makeText(requireContext(), reason, Toast.LENGTH_LONG).show()
        // A pick that arrives while the app is in the background only shows the reason.
        if (isResumed) findNavController().navigate(R.id.vipFragment)
    }

    override fun onDestroyView() {
        PointPickBus.setListener(null)
        _binding = null
        super.onDestroyView()
    }

    private companion object {
        const val DEFAULT_INTERVAL_MS = 1000L
    }
}

/** RecyclerView rows bound by a lambda; [items] is rebound in full on every set. */
private class Rows<T, B : ViewBinding>(
    private val inflate: (LayoutInflater, ViewGroup, Boolean) -> B,
    private val bind: (B, T, Int) -> Unit,
) : RecyclerView.Adapter<Rows.VH<B>>() {
    var items: List<T> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH<B>, position: Int) = bind(holder.b, items[position], position)

    class VH<B : ViewBinding>(val b: B) : RecyclerView.ViewHolder(b.root)
}
