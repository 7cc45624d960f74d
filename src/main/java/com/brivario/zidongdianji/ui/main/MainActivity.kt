/*
 * Hosts the app's navigation shell and uses the lifecycle callbacks to drive a chain of modal
 * prompts: privacy consent first, then saving any recording left pending in OverlayService, and a
 * delayed accessibility reminder. onResume does nothing else until consent is accepted. After that
 * it throttles a cloud sync and update check and offers the save dialog before the accessibility
 * check. The dialog fields and the saveDialogShowing and privacyAccepted flags are shared, so each
 * prompt can see whether another is on screen. Intent extras under EXTRA_OPEN pick a starting page
 * or open the save dialog, both on first launch and in onNewIntent.
 */
package com.brivario.zidongdianji.ui.main

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController

import com.brivario.zidongdianji.R
import com.brivario.zidongdianji.core.di.ServiceLocator
import com.brivario.zidongdianji.core.overlay.OverlayService
import com.brivario.zidongdianji.core.update.AppUpdatePrompt
import com.brivario.zidongdianji.core.util.AppBackgroundHelper
import com.brivario.zidongdianji.core.util.PermissionHelper
import com.brivario.zidongdianji.core.util.PermissionPromptGate
import com.brivario.zidongdianji.data.repository.ScriptWriteResult
import com.brivario.zidongdianji.databinding.ActivityMainBinding
import com.brivario.zidongdianji.databinding.DialogEnableAccessibilityBinding
import com.brivario.zidongdianji.databinding.DialogSaveRecordingBinding
import com.brivario.zidongdianji.domain.usecase.membership.VipGate
import com.brivario.zidongdianji.ui.legal.PrivacyConsentHelper

import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private var saveDialog: Dialog? = null
    /**
     * Set to true before the save dialog is built and reset only by its dismiss listener. This
     * blocks a second save dialog and stops the accessibility prompt from covering the first one.
     */
    private var saveDialogShowing = false
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * This runnable is the only caller that passes fromDelayedRecheck = true, so it is the only
     * path that can actually show the accessibility dialog.
     */
    private val a11yRecheckRunnable = Runnable { maybePromptAccessibility(fromDelayedRecheck = true) }
    private var a11yDialog: Dialog? = null
    /**
     * Wall-clock milliseconds of the last sync attempt. Starting at 0 means the first resume after
     * login always syncs.
     */
    private var lastCloudSyncAt = 0L
    private var privacyDialog: Dialog? = null
    /**
     * Held only in memory and set only by the consent callback. A recreated activity starts at
     * false and relies on PrivacyConsentHelper.needsConsent() in onResume to skip the dialog.
     */
    private var privacyAccepted = false
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate, and any failure here is
        // swallowed.
        try {
            installSplashScreen()
        } catch (_: Throwable) {
            // 启动图初始化失败不影响主流程
        }
        super.onCreate(savedInstanceState)
        // 安装启动图后切回正式主题
        setTheme(R.style.Theme_Zidongdianji)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // moveBackReceiver is a property initializer, so it already exists here even though it is
        // declared below. RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out. The receiver
        // must be unregistered in onDestroy.
        ContextCompat.registerReceiver(
            this,
            moveBackReceiver,
            IntentFilter(AppBackgroundHelper.ACTION_MOVE_TO_BACK),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )

        binding.toolbar.setNavigationOnClickListener {
            navController().navigateUp()
        }

        val navController = navController()
        binding.bottomNav.setupWithNavController(navController)

        // Recorder and settings are the bottom-nav top levels. Every other destination hides the
        // bottom bar and shows a toolbar with a back arrow, which triggers navigateUp.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            val showBottom = destination.id == R.id.recorderFragment ||
                destination.id == R.id.settingsFragment
            binding.bottomNav.isVisible = showBottom
            binding.toolbar.isVisible = !showBottom
            binding.toolbar.title = destination.label
            binding.toolbar.navigationIcon = if (showBottom) null else
                ContextCompat.getDrawable(this, androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            // The inset is applied as a bottom margin only while the bottom bar is visible, so
            // content is not drawn beneath it.
            val pad = if (showBottom) {
                resources.getDimensionPixelSize(R.dimen.bottom_nav_content_inset)
            } else {
                0
            }
            // This cast requires navHost to sit directly inside a LinearLayout.
            val params = binding.navHost.layoutParams as LinearLayout.LayoutParams
            params.bottomMargin = pad
            binding.navHost.layoutParams = params
        }

        // Extras are handled only on a fresh start, so a configuration change does not navigate
        // again or reopen the save dialog.
        if (savedInstanceState == null) {
            handleExtras(intent.getStringExtra(EXTRA_OPEN))
        }
        showPrivacyConsentIfNeeded()
    }

    /**
     * Any earlier consent dialog is dismissed first, so at most one is referenced. The update
     * check runs only from the acceptance callback, not before it.
     */
    private fun showPrivacyConsentIfNeeded() {
        if (privacyAccepted) return
        privacyDialog?.dismiss()
        privacyDialog = PrivacyConsentHelper.showIfNeeded(this) {
            privacyAccepted = true
            privacyDialog = null
            AppUpdatePrompt.checkOnce(this)
        }
    }

    private val moveBackReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == AppBackgroundHelper.ACTION_MOVE_TO_BACK) {
                // Passing true sends the whole task to the background without finishing this
                // activity.
                moveTaskToBack(true)
            }
        }
    }

    /**
     * Dialogs are dismissed and the pending accessibility recheck is removed so nothing runs
     * against or attaches to a destroyed activity.
     */
    override fun onDestroy() {
        saveDialog?.dismiss()
        saveDialog = null
        mainHandler.removeCallbacks(a11yRecheckRunnable)
        a11yDialog?.dismiss()
        a11yDialog = null
        privacyDialog?.dismiss()
        privacyDialog = null
        unregisterReceiver(moveBackReceiver)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent() calls see this intent. Its extras are handled even
        // though onCreate already ran.
        setIntent(intent)
        handleExtras(intent.getStringExtra(EXTRA_OPEN))
    }

    override fun onResume() {
        super.onResume()
        // While consent is outstanding, every other resume task is skipped, including sync, update
        // check, save prompt and accessibility check.
        if (!privacyAccepted && PrivacyConsentHelper.needsConsent()) {
            showPrivacyConsentIfNeeded()
            return
        }
        maybeSyncScriptsFromCloud()
        AppUpdatePrompt.checkOnce(this)
        if (!OverlayService.pendingActions.isNullOrEmpty()) {
            promptSaveRecording()
        }
        // This immediate call can only dismiss a stale dialog once the service is enabled. Showing
        // is left to the delayed recheck, and removing the callback first keeps at most one
        // queued.
        maybePromptAccessibility()
        mainHandler.removeCallbacks(a11yRecheckRunnable)
        mainHandler.postDelayed(a11yRecheckRunnable, 700)
    }

    /** 进入 App / 从设置返回时：无障碍未开则提示，开启后关闭弹窗 */
    private fun maybePromptAccessibility(fromDelayedRecheck: Boolean = false) {
        // Trace on return from settings: if the service is now enabled, the dialog closes and the
        // snooze is cleared. If it is disabled and snoozed, nothing happens. If it is disabled and
        // not snoozed, only the delayed call proceeds, and only when no other dialog is showing.
        if (PermissionPromptGate.shouldSuppressAutoPrompt()) return
        // If the nav host lookup throws, destId becomes null and the check continues as if on an
        // ordinary page.
        val destId = runCatching { navController().currentDestination?.id }.getOrNull()
        if (destId == R.id.permissionGuideFragment ||
            destId == R.id.authFragment ||
            destId == R.id.vipFragment
        ) {
            return
        }
        if (PermissionHelper.isAccessibilityEnabled(this)) {
            a11yDialog?.dismiss()
            a11yDialog = null
            PermissionPromptGate.clearAccessibilityAutoPromptSnooze()
            return
        }
        if (PermissionPromptGate.isAccessibilityAutoPromptSnoozed()) return
        if (!fromDelayedRecheck) return
        if (a11yDialog?.isShowing == true) return
        if (saveDialogShowing) return
        if (privacyDialog?.isShowing == true) return
        showAccessibilityPrompt()
    }

    private fun showAccessibilityPrompt() {
        val dialogBinding = DialogEnableAccessibilityBinding.inflate(layoutInflater)
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogBinding.root)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The width is 92% of the screen. For example, 1080 px gives 993 px after truncating
        // 993.6.
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.92f).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        // The reference is cleared only if it still points at this dialog, so a newer dialog stays
        // tracked.
        dialog.setOnDismissListener {
            if (a11yDialog === dialog) {
                a11yDialog = null
            }
        }
        a11yDialog = dialog
        // "Later" snoozes the automatic prompt. "Enable" opens system settings, and the next
        // onResume rechecks.
        dialogBinding.btnA11yLater.setOnClickListener {
            PermissionPromptGate.snoozeAccessibilityAutoPrompt()
            dialog.dismiss()
        }
        dialogBinding.btnA11yEnable.setOnClickListener {
            dialog.dismiss()
            PermissionHelper.openAccessibilitySettings(this)
        }
        dialog.show()
    }

    private fun handleExtras(open: String?) {
        // Null or unrecognised values leave the current page unchanged.
        when (open) {
            OPEN_SETTINGS -> navController().navigate(R.id.settingsFragment)
            OPEN_SAVE_RECORD -> promptSaveRecording()
            OPEN_VIP -> navController().navigate(R.id.vipFragment)
        }
    }

    private fun promptSaveRecording() {
        // All input comes from OverlayService's static pending fields. An ID above 0 means append
        // mode; -1 is the cleared value.
        val actions = OverlayService.pendingActions.orEmpty()
        if (actions.isEmpty() || saveDialogShowing) return
        saveDialogShowing = true

        val appendScriptId = OverlayService.pendingAppendScriptId
        val appendBaseCount = OverlayService.pendingAppendBaseCount
        val isAppend = appendScriptId > 0L
        // For example, a base of 5 and 8 actions gives 3 added. The clamp keeps the value at 0 if
        // fewer actions than the base are present.
        val addedCount = (actions.size - appendBaseCount).coerceAtLeast(0)

        val dialogBinding = DialogSaveRecordingBinding.inflate(layoutInflater)
        if (isAppend) {
            dialogBinding.tvSaveTitle.text = getString(R.string.save_append_title)
            dialogBinding.tvSaveSubtitle.text =
                getString(R.string.save_append_subtitle, appendBaseCount, addedCount)
            dialogBinding.tvSaveSteps.text =
                getString(R.string.save_append_steps_badge, addedCount)
            dialogBinding.tvSaveNameHint.text = getString(R.string.save_append_hint_rule)
        } else {
            dialogBinding.tvSaveSteps.text = "${actions.size} 步"
        }
        // Captured by both the coroutine and the text watcher. It stays empty until the script
        // loads, and an empty value makes the hint show the generic rule.
        var appendOriginalName = ""
        // A new script gets a 0–9999 suffix from the clock; for example, a time ending in 123456
        // gives 3456. In append mode the stored name is loaded, or empty if the script is missing.
        lifecycleScope.launch {
            dialogBinding.etScriptName.setText(
                if (!isAppend) {
                    "录制脚本 ${System.currentTimeMillis() % 10000}"
                } else {
                    val entity = ServiceLocator.scripts.getScript(appendScriptId)
                    appendOriginalName = entity?.name.orEmpty()
                    appendOriginalName
                },
            )
            dialogBinding.etScriptName.setSelection(dialogBinding.etScriptName.text?.length ?: 0)
            if (isAppend) {
                // The hint is refreshed explicitly once the loaded name is in place.
                refreshAppendSaveHint(dialogBinding, appendOriginalName)
            }
        }
        if (isAppend) {
            dialogBinding.etScriptName.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    refreshAppendSaveHint(dialogBinding, appendOriginalName)
                }
            })
        }

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogBinding.root)
        // The dialog cannot be cancelled, so the user has to choose discard or save.
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.92f).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        dialog.setOnDismissListener {
            saveDialogShowing = false
            if (saveDialog === dialog) {
                saveDialog = null
            }
        }
        saveDialog = dialog

        // Discarding resets all three pending fields to the same cleared values that a successful
        // save uses.
        dialogBinding.btnDiscard.setOnClickListener {
            OverlayService.pendingActions = null
            OverlayService.pendingAppendScriptId = -1L
            OverlayService.pendingAppendBaseCount = 0
            dialog.dismiss()
            Toast.makeText(this, "已丢弃本次录制", Toast.LENGTH_SHORT).show()
        }

        dialogBinding.btnSave.setOnClickListener {
            // A blank name falls back to a default. Both buttons stay disabled while the coroutine
            // runs and are re-enabled only on DuplicateName or EmptyName.
            val name = dialogBinding.etScriptName.text?.toString()?.trim()
                .orEmpty()
                .ifEmpty { "未命名录制" }
            dialogBinding.btnSave.isEnabled = false
            dialogBinding.btnDiscard.isEnabled = false
            lifecycleScope.launch {
                // The step limit counts every action, including the base steps in append mode.
                // Dismissing here leaves the pending actions in place, so a later resume offers
                // the dialog again.
                VipGate.blockReasonForRecordSteps(ServiceLocator.entitlement, actions.size)?.let { reason ->
                    dialog.dismiss()
                    Toast.makeText(this@MainActivity, reason, Toast.LENGTH_LONG).show()
                    navController().navigate(R.id.vipFragment)
                    return@launch
                }
                val existingEntity = if (isAppend) {
                    ServiceLocator.scripts.getScript(appendScriptId)
                } else {
                    null
                }
                // For example, with a stored name "A" and a typed name "B", the save counts as a
                // new script and the new-script limit is checked against countAll(). If the script
                // was not found, any non-empty name also counts as a rename.
                val renameOnAppend = isAppend && name != existingEntity?.name.orEmpty()
                if (!isAppend || renameOnAppend) {
                    VipGate.blockReasonForNewScript(
                        ServiceLocator.entitlement,
                        ServiceLocator.scripts.countAll(),
                    )?.let { reason ->
                        dialog.dismiss()
                        Toast.makeText(this@MainActivity, reason, Toast.LENGTH_LONG).show()
                        navController().navigate(R.id.vipFragment)
                        return@launch
                    }
                }
                val result = if (!isAppend) {
                    ServiceLocator.scripts.saveRecorderScript(
                        name = name,
                        intervalMs = 0L,
                        repeatCount = 1,
                        actions = actions,
                    )
                } else {
                    ServiceLocator.scripts.saveContinuedRecorder(
                        sourceScriptId = appendScriptId,
                        name = name,
                        actions = actions,
                    )
                }
                when (result) {
                    is ScriptWriteResult.Success -> {
                        // On success the sync hook runs and the pending state is cleared before
                        // binding the overlay to the saved ID and returning to the recorder.
                        ServiceLocator.scriptSync.afterLocalSave(result.scriptId)
                        OverlayService.pendingActions = null
                        OverlayService.pendingAppendScriptId = -1L
                        OverlayService.pendingAppendBaseCount = 0
                        OverlayService.bindScript(this@MainActivity, result.scriptId)
                        dialog.dismiss()
                        // A rename reports the full action count. A plain append reports only the
                        // added steps.
                        val message = if (isAppend && renameOnAppend) {
                            getString(R.string.save_append_as_new_success, name, actions.size)
                        } else if (isAppend) {
                            getString(R.string.save_append_success, name, addedCount)
                        } else {
                            "已保存「$name」。齿轮里可选该脚本后点回放"
                        }
                        Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
                        navController().navigate(R.id.recorderFragment)
                    }
                    // The dialog stays open with an error on the input layout. In append mode, the
                    // next edit clears that error through refreshAppendSaveHint.
                    ScriptWriteResult.DuplicateName -> {
                        dialogBinding.btnSave.isEnabled = true
                        dialogBinding.btnDiscard.isEnabled = true
                        dialogBinding.tilScriptName.error = getString(R.string.script_name_duplicate, name)
                        dialogBinding.etScriptName.requestFocus()
                        Toast.makeText(
                            this@MainActivity,
                            getString(R.string.script_name_duplicate, name),
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                    ScriptWriteResult.EmptyName -> {
                        dialogBinding.btnSave.isEnabled = true
                        dialogBinding.btnDiscard.isEnabled = true
                        Toast.makeText(this@MainActivity, R.string.script_rename_empty, Toast.LENGTH_SHORT).show()
                    }
                    // The dialog closes but the pending actions are kept.
                    ScriptWriteResult.NotFound -> {
                        dialog.dismiss()
                        Toast.makeText(this@MainActivity, R.string.save_append_failed, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        dialog.show()
    }

    /**
     * An unchanged or blank name shows the "same" hint. Any other name shows the hint that
     * includes the original name.
     */
    private fun refreshAppendSaveHint(
        dialogBinding: DialogSaveRecordingBinding,
        originalName: String,
    ) {
        if (originalName.isEmpty()) {
            dialogBinding.tvSaveNameHint.text = getString(R.string.save_append_hint_rule)
            return
        }
        val current = dialogBinding.etScriptName.text?.toString()?.trim().orEmpty()
        dialogBinding.tvSaveNameHint.text = if (current == originalName || current.isEmpty()) {
            getString(R.string.save_append_hint_same)
        } else {
            getString(R.string.save_append_hint_new, originalName)
        }
        dialogBinding.tilScriptName.error = null
    }

    /**
     * The sync is throttled to once every 20 s. Resumes at 0 and 15 000 ms run once, and a resume
     * at 25 000 ms runs again. The timestamp is updated before launching, so a failed sync still
     * counts.
     */
    private fun maybeSyncScriptsFromCloud(force: Boolean = false) {
        if (!ServiceLocator.session.isLoggedIn()) return
        val now = System.currentTimeMillis()
        if (!force && now - lastCloudSyncAt < 20_000L) return
        lastCloudSyncAt = now
        lifecycleScope.launch {
            // An entitlement refresh failure is ignored, and the sync still runs. A toast appears
            // only if at least one script was restored.
            runCatching { ServiceLocator.entitlement.refresh() }
            val result = runCatching { ServiceLocator.scriptSync.syncFromCloud() }.getOrNull()
            if (result != null && result.restored > 0) {
                Toast.makeText(
                    this@MainActivity,
                    getString(R.string.cloud_sync_restored, result.restored),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    /**
     * The nav host is looked up on every call, and the cast throws if nav_host is not a
     * NavHostFragment.
     */
    private fun navController(): NavController =
        (supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).navController

    companion object {
        /** Intent 附加参数：打开 App 后进入的页面 */
        const val EXTRA_OPEN = "open"
        /**
         * Values accepted under EXTRA_OPEN, matched in handleExtras.
         */
        const val OPEN_SETTINGS = "settings"
        const val OPEN_SAVE_RECORD = "save_record"
        const val OPEN_VIP = "vip"
    }
}
