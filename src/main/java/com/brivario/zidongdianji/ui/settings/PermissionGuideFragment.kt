/*
 * Shows a permission setup screen with four cards (accessibility, overlay, keep-alive, battery
 * optimization) and a start button. Listeners are attached once when the view is created, and
 * every onResume calls refresh, which re-reads the system permissions and prefs and repaints each
 * card's status chip. The start button checks accessibility and then overlay, opens a prompt
 * dialog for the first missing one, and otherwise records the guide as completed and navigates on.
 * The keep-alive switch writes prefs and drives OverlayService, and refresh sets that switch from
 * code behind the refreshingKeepAlive guard. permissionDialog holds at most one prompt at a time.
 */
package com.brivario.zidongdianji.ui.settings

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.core.overlay.OverlayService
import com.brivario.zidongdianji.core.util.BatteryOptimizationHelper
import com.brivario.zidongdianji.core.util.BrandPermissionGuide
import com.brivario.zidongdianji.core.util.PermissionHelper
import com.brivario.zidongdianji.databinding.DialogEnableAccessibilityBinding
import com.brivario.zidongdianji.databinding.DialogEnableOverlayBinding
import com.brivario.zidongdianji.databinding.FragmentPermissionGuideBinding
import com.brivario.zidongdianji.databinding.ItemPermissionCardBinding

class PermissionGuideFragment : Fragment() {

    private var _binding: FragmentPermissionGuideBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because _binding is null.
     */
    private val binding get() = _binding!!

    /**
     * Holds the prompt dialog that is currently open, so a second prompt is not stacked on top of
     * it and onDestroyView can close it.
     */
    private var permissionDialog: Dialog? = null

    // refresh 以代码方式设置开关时置为 true，屏蔽开关回调
    private var refreshingKeepAlive = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentPermissionGuideBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupStaticCards()
        binding.btnStart.isEnabled = true
        binding.btnStart.setOnClickListener { onStartClicked() }
    }

    /**
     * The user comes back here from system settings pages, so permission state is re-read on every
     * resume instead of only once.
     */
    override fun onResume() {
        super.onResume()
        refresh()
    }

    /**
     * Only wires icons, texts and listeners; the status chips, switch state and hint text are left
     * for refresh to fill in.
     */
    private fun setupStaticCards() {
        bindCardChrome(
            binding.cardA11y,
            R.drawable.ic_permission_a11y,
            R.string.guide_a11y,
            R.string.guide_a11y_summary,
            hasAction = true
        )
        binding.cardA11y.buttonPermissionAction.setOnClickListener {
            PermissionHelper.openAccessibilitySettings(requireContext())
        }

        bindCardChrome(
            binding.cardOverlay,
            R.drawable.ic_permission_overlay,
            R.string.guide_overlay,
            R.string.guide_overlay_summary,
            hasAction = true
        )
        binding.cardOverlay.buttonPermissionAction.setOnClickListener {
            PermissionHelper.openOverlaySettings(requireContext())
        }

        // 后台保持运行：使用 Switch 控制常驻。
        bindCardChrome(
            binding.cardKeepAlive,
            R.drawable.ic_permission_keep_alive,
            R.string.guide_keep_alive,
            R.string.guide_keep_alive_summary,
            hasAction = false
        )
        // 复用 buttonPermissionSecondary 作为排查按钮
        binding.cardKeepAlive.buttonPermissionSecondary.visibility = View.VISIBLE
        binding.cardKeepAlive.buttonPermissionSecondary.setOnClickListener {
            showKeepAliveTutorial()
        }
        // This listener fires for user taps and also when refresh assigns isChecked, so the guard
        // keeps refresh from re-running the enable or disable flow.
        binding.cardKeepAlive.switchPermissionAction.setOnCheckedChangeListener { _, isChecked ->
            if (refreshingKeepAlive) return@setOnCheckedChangeListener
            if (isChecked) {
                // The pref is not written here; if the dialog is cancelled, refresh puts the
                // switch back to the stored value, which is still false.
                enableKeepAliveFlow()
            } else {
                disableKeepAlive()
            }
        }

        bindCardChrome(
            binding.cardBattery,
            R.drawable.ic_permission_battery,
            R.string.guide_battery,
            R.string.guide_battery_summary,
            hasAction = true
        )
        binding.cardBattery.buttonPermissionAction.setOnClickListener {
            PermissionHelper.openBatteryOptimizationSettings(requireContext())
        }
    }

    /**
     * Each card shows either the action button or the switch, never both; hasAction picks which
     * one.
     */
    private fun bindCardChrome(
        card: ItemPermissionCardBinding,
        iconRes: Int,
        titleRes: Int,
        summaryRes: Int,
        hasAction: Boolean
    ) {
        card.imagePermissionIcon.setImageResource(iconRes)
        card.textPermissionTitle.setText(titleRes)
        card.textPermissionSummary.setText(summaryRes)
        card.buttonPermissionAction.visibility = if (hasAction) View.VISIBLE else View.GONE
        card.switchPermissionAction.visibility = if (hasAction) View.GONE else View.VISIBLE
        // 排查按钮默认隐藏，仅 keep_alive 卡片显示
        card.buttonPermissionSecondary.visibility = View.GONE
    }

    /**
     * Accessibility is checked first, so when both are missing only the accessibility prompt
     * appears; the overlay prompt comes on a later tap. Battery optimization is never checked
     * here, so it does not block entry.
     */
    private fun onStartClicked() {
        val ctx = requireContext()
        when {
            !PermissionHelper.isAccessibilityEnabled(ctx) -> showAccessibilityPrompt()
            !PermissionHelper.canDrawOverlays(ctx) -> showOverlayPrompt()
            else -> enterHome()
        }
    }

    private fun enterHome() {
        // The completion flag is stored before navigating.
        ServiceLocator.prefs.guideCompleted = true
        findNavController().navigate(R.id.action_guide_to_clicker)
    }

    private fun enableKeepAliveFlow() {
        val ctx = requireContext()
        // Keep-alive needs overlay permission; refresh reverts the switch to OFF because the pref
        // was never set.
        if (!PermissionHelper.canDrawOverlays(ctx)) {
            Toast.makeText(ctx, R.string.need_permissions, Toast.LENGTH_LONG).show()
            refresh()
            showOverlayPrompt()
            return
        }
        val message = if (BrandPermissionGuide.isOppoFamily()) {
            getString(R.string.guide_keep_alive_enable_message_oppo)
        } else {
            getString(R.string.guide_keep_alive_enable_message)
        }
        AlertDialog.Builder(ctx)
            .setTitle(R.string.guide_keep_alive_enable_title)
            .setMessage(message)
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                // 设置未改变，refresh 将 switch 恢复为 OFF
                refresh()
            }
            // Back or an outside tap leaves the setting unchanged too.
            .setOnCancelListener { refresh() }
            .setPositiveButton(R.string.perm_action_settings) { _, _ ->
                ServiceLocator.prefs.keepAliveEnabled = true
                // The pref is written before the service is started. The refresh that follows
                // reads OverlayService.instance at that moment, and the next onResume, after
                // returning from the settings page, repaints the card again.
                OverlayService.startKeepAlive(ctx)
                BatteryOptimizationHelper.openBackgroundRunSettings(ctx)
                refresh()
            }
            .show()
    }

    private fun showKeepAliveTutorial() {
        val guide = BrandPermissionGuide.currentGuide()
        // Joining with two newlines puts a blank line between steps, e.g. ["A", "B"] becomes
        // "A\n\nB".
        val text = guide.steps.joinToString("\n\n")
        AlertDialog.Builder(requireContext())
            .setTitle(guide.title)
            .setMessage(text)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.perm_action_settings) { _, _ ->
                BatteryOptimizationHelper.openBackgroundRunSettings(requireContext())
            }
            .show()
    }

    private fun disableKeepAlive() {
        ServiceLocator.prefs.keepAliveEnabled = false
        // The pref is cleared first, then the service is synced with the new value.
        OverlayService.syncKeepAlive(requireContext())
        refresh()
    }

    private fun showAccessibilityPrompt() {
        // If any prompt is already showing, this returns without replacing it, so an open overlay
        // prompt also blocks this one.
        if (permissionDialog?.isShowing == true) return
        val dialogBinding = DialogEnableAccessibilityBinding.inflate(layoutInflater)
        val dialog = createPermissionDialog(dialogBinding.root)
        permissionDialog = dialog
        dialogBinding.btnA11yLater.setOnClickListener { dialog.dismiss() }
        // The dialog is dismissed before leaving for settings, so it is gone when the user returns
        // and onResume refreshes.
        dialogBinding.btnA11yEnable.setOnClickListener {
            dialog.dismiss()
            PermissionHelper.openAccessibilitySettings(requireContext())
        }
        dialog.show()
    }

    private fun showOverlayPrompt() {
        if (permissionDialog?.isShowing == true) return
        val dialogBinding = DialogEnableOverlayBinding.inflate(layoutInflater)
        val dialog = createPermissionDialog(dialogBinding.root)
        permissionDialog = dialog
        dialogBinding.btnOverlayLater.setOnClickListener { dialog.dismiss() }
        dialogBinding.btnOverlayEnable.setOnClickListener {
            dialog.dismiss()
            PermissionHelper.openOverlaySettings(requireContext())
        }
        dialog.show()
    }

    private fun createPermissionDialog(content: View): Dialog {
        return Dialog(requireContext()).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(content)
            setCancelable(true)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Width is 92% of the screen, truncated by toInt; on a 1080 px wide screen, 1080 ×
            // 0.92 = 993.6, which becomes 993 px.
            window?.setLayout(
                (resources.displayMetrics.widthPixels * 0.92f).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // The identity check stops an older dialog's dismissal from clearing the reference to
            // a newer one.
            setOnDismissListener { if (permissionDialog === this) permissionDialog = null }
        }
    }

    private fun refresh() {
        val ctx = requireContext()
        val a11y = PermissionHelper.isAccessibilityEnabled(ctx)
        val overlay = PermissionHelper.canDrawOverlays(ctx)
        val keepAliveEnabled = ServiceLocator.prefs.keepAliveEnabled
        // The card counts as running only when the pref is on and a service instance exists; pref
        // on with no instance shows the keep-off text in the disabled style.
        val keepAliveRunning = keepAliveEnabled && OverlayService.instance != null
        val battery = PermissionHelper.isIgnoringBatteryOptimizations(ctx)

        applyStatus(binding.cardA11y, a11y, R.string.perm_status_ok, R.string.perm_status_off, true)
        applyStatus(binding.cardOverlay, overlay, R.string.perm_status_ok, R.string.perm_status_pending, true)
        // 避免 refresh 自身触发 listener
        refreshingKeepAlive = true
        // The assignment sits between setting the guard and clearing it, so any callback it
        // triggers returns early.
        binding.cardKeepAlive.switchPermissionAction.isChecked = keepAliveEnabled
        refreshingKeepAlive = false
        applyStatus(binding.cardKeepAlive, keepAliveRunning, R.string.perm_status_keep_on, R.string.perm_status_keep_off, false)
        binding.cardKeepAlive.textPermissionSummary.setText(
            if (keepAliveEnabled) R.string.guide_keep_alive_summary_on
            else R.string.guide_keep_alive_summary_off
        )
        // Re-shown on every refresh, because bindCardChrome hides the secondary button by default.
        binding.cardKeepAlive.buttonPermissionSecondary.visibility = View.VISIBLE

        applyStatus(binding.cardBattery, battery, R.string.perm_status_ignored, R.string.perm_status_not_ignored, true)

        // Only accessibility and overlay decide the hint; battery and keep-alive are optional.
        val allCore = a11y && overlay
        // 按钮始终可点击；忽略电池优化为可选增强项，不阻塞首页进入。
        binding.tvHint.setText(
            if (allCore) {
                "权限已就绪，可启动进入首页。建议同时开启后台保持运行与电池优化。"
            } else {
                // Shown while either core permission is still missing.
                getString(R.string.guide_hint)
            }
        )
    }

    /**
     * Picks one of three chip styles: success when ok, pending when not ok and offPending is true,
     * disabled otherwise. For example, accessibility off uses the "off" text with the pending
     * style, while keep-alive off uses the disabled style.
     */
    private fun applyStatus(
        card: ItemPermissionCardBinding,
        ok: Boolean,
        okText: Int,
        offText: Int,
        offPending: Boolean
    ) {
        val ctx = requireContext()
        card.chipPermissionStatus.text = getString(if (ok) okText else offText)
        if (ok) {
            card.chipPermissionStatus.setBackgroundResource(R.drawable.bg_permission_chip_success)
            card.chipPermissionStatus.setTextColor(
                ContextCompat.getColor(ctx, R.color.permission_chip_success_text)
            )
        } else if (offPending) {
            card.chipPermissionStatus.setBackgroundResource(R.drawable.bg_permission_chip_pending)
            card.chipPermissionStatus.setTextColor(
                ContextCompat.getColor(ctx, R.color.permission_chip_pending_text)
            )
        } else {
            card.chipPermissionStatus.setBackgroundResource(R.drawable.bg_permission_chip_disabled)
            card.chipPermissionStatus.setTextColor(
                ContextCompat.getColor(ctx, R.color.permission_chip_disabled_text)
            )
        }
    }

    override fun onDestroyView() {
        // Closes an open prompt so it does not outlive the view; the dismiss listener would clear
        // the field too, but it is nulled here as well.
        permissionDialog?.dismiss()
        permissionDialog = null
        // The binding is released before super so that no view references remain held after the
        // view is destroyed.
        _binding = null
        super.onDestroyView()
    }
}
