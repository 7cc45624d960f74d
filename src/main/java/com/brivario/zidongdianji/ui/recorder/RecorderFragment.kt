/*
 * Lists the stored recorder scripts and launches each of them in OverlayService for playback or
 * continued recording, with a default repeat count that the user can adjust. Script rows come from
 * a repository flow collected into Adapter.submit, and each row asks the fragment for the selected
 * id when it is bound, so notifyDataSetChanged is enough to move the highlight. Selection lives in
 * selectedScriptId/selectedScriptName and is mirrored into OverlayService.lastPlayScriptId, where
 * onResume reads it back. Repeat values go through VipGate.sanitizeRepeat before being stored in
 * OverlayService.lastRepeatCount.
 */
package com.brivario.zidongdianji.ui.recorder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.core.overlay.OverlayService
import com.brivario.zidongdianji.core.util.AppBackgroundHelper
import com.brivario.zidongdianji.core.util.PermissionHelper
import com.brivario.zidongdianji.data.local.entity.ScriptEntity
import com.brivario.zidongdianji.data.repository.ScriptWriteResult
import com.brivario.zidongdianji.databinding.FragmentRecorderBinding
import com.brivario.zidongdianji.databinding.ItemScriptBinding
import com.brivario.zidongdianji.domain.usecase.membership.VipGate
import com.brivario.zidongdianji.ui.dialog.DeleteScriptConfirmDialog
import com.brivario.zidongdianji.ui.dialog.RenameScriptDialog
import com.brivario.zidongdianji.ui.dialog.RepeatCountDialog
import com.brivario.zidongdianji.ui.dialog.ScriptStepsEditDialog
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class RecorderFragment : Fragment() {

    private var _binding: FragmentRecorderBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because _binding is null.
     */
    private val binding get() = _binding!!
    private lateinit var adapter: Adapter
    /**
     * Positive ids mean a script is selected and -1L means none, matching the > 0L checks below;
     * the start value comes from the overlay's last played script.
     */
    private var selectedScriptId: Long = OverlayService.lastPlayScriptId
    /**
     * Blank means the name is not known yet; the list collector fills it in when the selected id
     * appears in an emission.
     */
    private var selectedScriptName: String = ""
    /** 默认执行次数 */
    private var repeatCount: Int = 1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentRecorderBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The stored count is sanitized and written back so that the overlay and this screen begin
        // with the same value.
        repeatCount = VipGate.sanitizeRepeat(OverlayService.lastRepeatCount)
        OverlayService.lastRepeatCount = repeatCount
        refreshRepeat()
        // selectedId is a lambda, so each bind reads the current field instead of a value captured
        // here.
        adapter = Adapter(
            selectedId = { selectedScriptId },
            onSelect = ::selectScript,
            onContinue = ::continueRecord,
            onPlay = { play(it.id) },
            onEdit = ::showScriptStepsEditor,
            onDelete = ::confirmDeleteScript,
        )
        binding.rvScripts.layoutManager = LinearLayoutManager(requireContext())
        binding.rvScripts.adapter = adapter
        // Each button steps by one, and applyRepeat leaves the bounds to sanitizeRepeat; e.g. with
        // repeatCount 1, minus passes 0 to it.
        binding.btnRepeatMinus.setOnClickListener { applyRepeat(repeatCount - 1) }
        binding.btnRepeatPlus.setOnClickListener { applyRepeat(repeatCount + 1) }
        binding.tvRepeat.setOnClickListener { showRepeatCountEditor() }
        binding.btnOpenOverlay.setOnClickListener {
            if (!PermissionHelper.allReady(requireContext())) {
                Toast.makeText(requireContext(), R.string.need_permissions, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Uses the overlay's remembered script id, which selectScript keeps equal to the row
            // the user tapped.
            OverlayService.start(requireContext(), OverlayService.lastPlayScriptId, repeatCount)
            activity?.moveTaskToBack(true)
            Toast.makeText(requireContext(), R.string.home_start_tool_hint, Toast.LENGTH_LONG).show()
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // collectLatest cancels handling of an older list when a newer one arrives; each
            // emission replaces the adapter's contents and then reconciles the selection.
            ServiceLocator.scripts.observeRecorderScripts().collectLatest { list ->
                adapter.submit(list)
                binding.tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                // Example: selected id 5 with emitted ids [3, 4] clears the selection; this path
                // leaves OverlayService.lastPlayScriptId untouched.
                if (selectedScriptId > 0L && list.none { it.id == selectedScriptId }) {
                    selectedScriptId = -1L
                    selectedScriptName = ""
                } else if (selectedScriptId > 0L && selectedScriptName.isBlank()) {
                    selectedScriptName = list.firstOrNull { it.id == selectedScriptId }?.name ?: ""
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Skips the sync when no view exists, because adapter and binding are set up only in
        // onViewCreated.
        if (_binding == null) return
        // 与悬浮窗最近播放的脚本同步选中状态
        val playId = OverlayService.lastPlayScriptId
        // A positive overlay id wins over the local selection; the name is blanked so a later list
        // emission can fill in the matching name.
        if (playId > 0L) {
            if (selectedScriptId != playId) {
                selectedScriptId = playId
                selectedScriptName = ""
            }
        } else if (selectedScriptId > 0L) {
            selectedScriptId = -1L
            selectedScriptName = ""
        }
        // A full redraw is needed because every row's highlight depends on selectedScriptId.
        adapter.notifyDataSetChanged()
    }

    /**
     * Also writes the overlay's memory, so the open-overlay button and onResume see this script.
     */
    private fun selectScript(script: ScriptEntity) {
        selectedScriptId = script.id
        selectedScriptName = script.name
        OverlayService.lastPlayScriptId = script.id
        adapter.notifyDataSetChanged()
    }

    /**
     * Nothing changes when permissions are missing; the toast is the only effect.
     */
    private fun continueRecord(script: ScriptEntity) {
        if (!PermissionHelper.allReady(requireContext())) {
            Toast.makeText(requireContext(), R.string.need_permissions, Toast.LENGTH_SHORT).show()
            return
        }
        // Selecting first updates the overlay's memory before the service is started with this
        // script id.
        selectScript(script)
        OverlayService.startContinueRecording(requireContext(), script.id, repeatCount)
        activity?.moveTaskToBack(true)
        Toast.makeText(
            requireContext(),
            getString(R.string.continue_record_hint, script.name),
            Toast.LENGTH_LONG,
        ).show()
    }

    /** 设置默认执行次数，写入悬浮窗记忆 */
    private fun applyRepeat(value: Int) {
        // The only path through which the buttons and the dialog change the count, so sanitizing
        // and persisting happen in one place.
        repeatCount = VipGate.sanitizeRepeat(value)
        OverlayService.lastRepeatCount = repeatCount
        refreshRepeat()
    }

    private fun showRepeatCountEditor() {
        // overlayWindow = false because the dialog is shown from the fragment's own context rather
        // than from the floating window.
        RepeatCountDialog.show(
            context = requireContext(),
            current = repeatCount,
            overlayWindow = false,
            onConfirm = { applyRepeat(it) },
            onInvalid = {
                Toast.makeText(
                    requireContext(),
                    "请输入 0～999 的整数",
                    Toast.LENGTH_SHORT,
                ).show()
            },
        )
    }

    /** 刷新执行次数显示 */
    private fun refreshRepeat() {
        binding.tvRepeat.text = repeatCount.toString()
    }

    /**
     * Play does not change the selection; it checks permissions, then entitlement, and only then
     * starts playback.
     */
    private fun play(id: Long) {
        if (!PermissionHelper.allReady(requireContext())) {
            Toast.makeText(requireContext(), R.string.need_permissions, Toast.LENGTH_SHORT).show()
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Point and action counts are loaded only so that blockReasonForPlayScript can compare
            // them with the entitlement.
            val points = ServiceLocator.scripts.getPoints(id)
            val actions = ServiceLocator.scripts.getActions(id)
            val playRepeat = VipGate.sanitizeRepeat(repeatCount)
            val block = VipGate.blockReasonForPlayScript(
                ServiceLocator.entitlement,
                points.size,
                actions.size,
                playRepeat,
            )
            // A non-null reason stops playback: the reason is shown and the user is sent to the
            // VIP screen.
            if (block != null) {
                Toast.makeText(requireContext(), block, Toast.LENGTH_LONG).show()
                findNavController().navigate(R.id.vipFragment)
                return@launch
            }
            OverlayService.startPlaying(requireContext(), id, playRepeat)
            // The fallback runs only when activity is null; a false result from moveTaskToBack is
            // not null, so it does not trigger it.
            activity?.moveTaskToBack(true)
                ?: AppBackgroundHelper.moveAppToBackground(requireContext())
        }
    }

    private fun confirmDeleteScript(script: ScriptEntity) {
        // Deletion runs in the dialog's confirm callback and is launched in the view's lifecycle
        // scope.
        DeleteScriptConfirmDialog.show(requireContext(), script.name) {
            viewLifecycleOwner.lifecycleScope.launch {
                // The result of the repository delete is passed straight to the sync hook, so sync
                // runs after the local row is removed.
                ServiceLocator.scriptSync.afterLocalDelete(ServiceLocator.scripts.delete(script.id))
                // Clears the local selection here as well, in case the list collector has not yet
                // seen the deletion.
                if (selectedScriptId == script.id) {
                    selectedScriptId = -1L
                    selectedScriptName = ""
                }
                // The overlay's memory is reset only if it still points at the deleted script, even
                // when the list update has already dropped the selection.
                if (OverlayService.lastPlayScriptId == script.id) {
                    OverlayService.lastPlayScriptId = -1L
                }
                Toast.makeText(requireContext(), R.string.deleted, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Reached only from the steps editor's onRename; a non-success result shows a toast and
     * returns before any state is touched.
     */
    private fun showRenameScript(script: ScriptEntity) {
        RenameScriptDialog.show(
            context = requireContext(),
            currentName = script.name,
            onConfirm = { newName ->
                viewLifecycleOwner.lifecycleScope.launch {
                    val scriptId = script.id
                    when (val result = ServiceLocator.scripts.renameScript(scriptId, newName)) {
                        is ScriptWriteResult.DuplicateName -> {
                            Toast.makeText(
                                requireContext(),
                                getString(R.string.script_rename_duplicate, newName),
                                Toast.LENGTH_LONG,
                            ).show()
                            return@launch
                        }
                        ScriptWriteResult.EmptyName -> {
                            Toast.makeText(
                                requireContext(),
                                R.string.script_rename_empty,
                                Toast.LENGTH_SHORT,
                            ).show()
                            return@launch
                        }
                        ScriptWriteResult.NotFound -> {
                            Toast.makeText(
                                requireContext(),
                                R.string.save_append_failed,
                                Toast.LENGTH_SHORT,
                            ).show()
                            return@launch
                        }
                        is ScriptWriteResult.Success -> Unit
                    }
                    // Keeps the cached name consistent when the renamed script is the selected
                    // one.
                    if (selectedScriptId == script.id) {
                        selectedScriptName = newName
                    }
                    // The running overlay is re-bound only when it has this script loaded, so it
                    // picks up the new name.
                    if (OverlayService.instance != null &&
                        OverlayService.lastPlayScriptId == script.id
                    ) {
                        OverlayService.bindScript(requireContext(), script.id)
                    }
                    // After the sync hook the script is reloaded, so the reopened editor shows the
                    // stored name rather than the dialog input.
                    ServiceLocator.scriptSync.afterLocalSave(scriptId)
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.script_rename_success, newName),
                        Toast.LENGTH_SHORT,
                    ).show()
                    // 改名后重新打开步骤编辑
                    val renamed = ServiceLocator.scripts.getScript(scriptId) ?: return@launch
                    // Reopens the steps editor with the reloaded entity; if the script is gone,
                    // getScript returning null ends the coroutine silently.
                    showScriptStepsEditor(renamed)
                }
            },
        )
    }

    /**
     * Actions are loaded before the dialog opens, and isAdded is checked after the suspend because
     * the fragment may have been detached meanwhile.
     */
    private fun showScriptStepsEditor(script: ScriptEntity) {
        viewLifecycleOwner.lifecycleScope.launch {
            val actions = ServiceLocator.scripts.getActions(script.id)
            if (!isAdded) return@launch
            ScriptStepsEditDialog.show(
                context = requireContext(),
                scriptName = script.name,
                actions = actions,
                onRename = { showRenameScript(script) },
                onTruncate = { keepCount, onUpdated ->
                    viewLifecycleOwner.lifecycleScope.launch {
                        // keepCount is how many leading steps the dialog asks to keep; a negative
                        // return is treated as no valid selection.
                        val deleted = ServiceLocator.scripts.truncateRecorderActions(
                            script.id,
                            keepCount,
                        )
                        if (deleted < 0) {
                            Toast.makeText(
                                requireContext(),
                                R.string.script_steps_need_select,
                                Toast.LENGTH_SHORT,
                            ).show()
                        } else {
                            // On success, sync runs and the fresh action list is handed to
                            // onUpdated so the open dialog can redraw without being reopened.
                            ServiceLocator.scriptSync.afterLocalSave(script.id)
                            val updated = ServiceLocator.scripts.getActions(script.id)
                            onUpdated(updated)
                        }
                    }
                },
                onContinueRecord = { continueRecord(script) },
            )
        }
    }

    override fun onDestroyView() {
        // Cleared before super so that no code reaches a view that is being destroyed.
        _binding = null
        super.onDestroyView()
    }

    /**
     * Holds its own copy of the rows and forwards every row interaction to the fragment's
     * callbacks; the selection itself stays in the fragment.
     */
    class Adapter(
        val selectedId: () -> Long,
        val onSelect: (ScriptEntity) -> Unit,
        val onContinue: (ScriptEntity) -> Unit,
        val onPlay: (ScriptEntity) -> Unit,
        val onEdit: (ScriptEntity) -> Unit,
        val onDelete: (ScriptEntity) -> Unit,
    ) : RecyclerView.Adapter<Adapter.VH>() {
        private val data = mutableListOf<ScriptEntity>()
        /**
         * Replaces the whole list and redraws everything; there is no diffing, so row animations
         * are not computed.
         */
        fun submit(list: List<ScriptEntity>) {
            data.clear()
            data.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(ItemScriptBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = data.size

        /**
         * A row counts as selected when its id equals selectedId() at bind time, which sets the
         * hint text, stroke color and stroke width.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = data[position]
            val selected = item.id == selectedId()
            holder.b.tvName.text = item.name
            holder.b.tvMeta.text = if (selected) {
                holder.itemView.context.getString(R.string.script_item_selected_hint)
            } else {
                holder.itemView.context.getString(R.string.script_item_tap_select)
            }
            holder.b.root.strokeColor = if (selected) {
                ContextCompat.getColor(holder.itemView.context, R.color.tech_primary)
            } else {
                ContextCompat.getColor(holder.itemView.context, R.color.line_divider)
            }
            // The stroke is 2 or 1 dp converted to pixels; at density 3.0 that is 6 px when
            // selected and 3 px otherwise.
            holder.b.root.strokeWidth = ((if (selected) 2 else 1) *
                holder.itemView.resources.displayMetrics.density).toInt()
            // Listeners are reassigned on every bind so that each one captures the row's current
            // item rather than a recycled one.
            holder.b.root.setOnClickListener { onSelect(item) }
            holder.b.btnContinue.setOnClickListener { onContinue(item) }
            holder.b.btnPlay.setOnClickListener { onPlay(item) }
            holder.b.btnEdit.setOnClickListener { onEdit(item) }
            holder.b.btnDelete.setOnClickListener { onDelete(item) }
        }
        /**
         * Keeps the row binding so onBindViewHolder reaches child views without any lookups.
         */
        class VH(val b: ItemScriptBinding) : RecyclerView.ViewHolder(b.root)
    }
}
