/*
 * Checks whether the accessibility service and the overlay permission are granted, and opens the
 * matching system settings pages. Accessibility is checked in three steps, cheapest first: a live
 * service instance, then the secure settings string, then the accessibility manager's enabled
 * list. Every settings-opening method first calls PermissionPromptGate.suppressBriefly. It then
 * starts an activity with FLAG_ACTIVITY_NEW_TASK, so a non-activity context can launch it. The
 * battery and background entries pass the intent work to BatteryOptimizationHelper.
 */
package com.brivario.zidongdianji.core.util

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import com.brivario.zidongdianji.core.accessibility.ClickAccessibilityService

/**
 * 权限检测与跳转辅助方法
 */
object PermissionHelper {
    // 判断无障碍服务是否已启用
    fun isAccessibilityEnabled(context: Context): Boolean {
        // 优先判定运行中的实例；实例为空时回退到系统设置判定
        val running = ClickAccessibilityService.instance != null
        // Either fallback returning true is enough, and the settings string is tried before the
        // manager list.
        return if (running) true else isAccessibilityEnabledInSecureSettings(context) || isAccessibilityEnabledInManagerList(context)
    }

    /**
     * 读取 Settings.Secure 判断无障碍是否开启：
     * 支持不同格式的 ComponentName（flatten/short），并做宽松比对
     */
    fun isAccessibilityEnabledInSecureSettings(context: Context): Boolean {
        val setting = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: ""
        // A missing or blank value means no service is enabled, so parsing is skipped.
        if (setting.isBlank()) return false

        val comp = ComponentName(context, ClickAccessibilityService::class.java)
        val flatten = comp.flattenToString()                     // pkg/FullyQualifiedClassName
        val flattenShort = comp.flattenToShortString()           // pkg/.ClassName
        val pkg = context.packageName

        // 宽松比较：分割后逐条比对，同时允许短名/包含判断
        val parts = setting.split(':')
        // The setting is a colon-separated list of component names; each entry is trimmed and
        // compared case-insensitively. For example, " pkg/.ClickAccessibilityService " matches the
        // short form after trimming. An entry like "pkg/other.path.ClickAccessibilityService"
        // matches neither flattened form but still passes the contains test.
        for (p in parts) {
            val s = p.trim()
            if (s.isEmpty()) continue
            if (s.equals(flatten, ignoreCase = true)) return true
            if (s.equals(flattenShort, ignoreCase = true)) return true
            // 包名与服务类名同时出现即视为匹配
            if (s.contains(pkg, ignoreCase = true) && s.contains("ClickAccessibilityService", ignoreCase = true)) return true
        }
        return false
    }

    /**
     * 通过 AccessibilityManager 的已启用服务列表进行精准匹配
     */
    private fun isAccessibilityEnabledInManagerList(context: Context): Boolean {
        val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager ?: return false
        // FEEDBACK_ALL_MASK requests enabled services of every feedback type, so none is filtered
        // out by feedback kind.
        val enabled = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK) ?: return false
        val targetClass = ClickAccessibilityService::class.java.canonicalName ?: return false
        for (info in enabled) {
            val ri = info.resolveInfo ?: continue
            val si = ri.serviceInfo ?: continue
            // Unlike the settings-string check, this requires an exact match on both package and
            // class name.
            if (si.packageName == context.packageName && si.name == targetClass) return true
        }
        return false
    }

    // 判断是否允许在其它应用上层显示悬浮窗
    fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)

    // 判断权限是否齐备
    fun allReady(context: Context): Boolean = isAccessibilityEnabled(context) && canDrawOverlays(context)

    fun openAccessibilitySettings(context: Context) {
        // 跳转系统设置前抑制提示弹窗，避免打断引导
        PermissionPromptGate.suppressBriefly()
        // Unlike the overlay page, this launch has no fallback, so an exception from startActivity
        // reaches the caller.
        context.startActivity(
            Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun openOverlaySettings(context: Context) {
    // 跳转系统设置前抑制提示弹窗，避免打断引导
    PermissionPromptGate.suppressBriefly()
        try {
            // If the per-package overlay page cannot be started, the app details page opens
            // instead, and that path calls suppressBriefly a second time.
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (_: Exception) {
            openAppDetails(context)
        }
    }

    fun openAppDetails(context: Context) {
    PermissionPromptGate.suppressBriefly()
    context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    // 统一的“前往优化/后台设置”入口：由 BatteryOptimizationHelper 提供实现
    fun openVendorAutostartOrPermission(context: Context) {
    PermissionPromptGate.suppressBriefly()
    // Does exactly what openBackgroundKeepAliveSettings does, so both entries land on the same
    // settings page.
    BatteryOptimizationHelper.openBackgroundRunSettings(context)
    }

    /**
     * 电池优化：是否已忽略优化
     */
    fun isIgnoringBatteryOptimizations(context: Context): Boolean = BatteryOptimizationHelper.isIgnoringBatteryOptimizations(context)

    /**
     * 打开“忽略电池优化”系统页面
     */
    fun openBatteryOptimizationSettings(context: Context) {
    PermissionPromptGate.suppressBriefly()
    // Opens the ignore-battery-optimization page, which is separate from the background-run page
    // used by the two entries above.
    BatteryOptimizationHelper.openIgnoreBatteryOptimizationSettings(context)
    }

    /**
     * “后台运行/自启”设置入口
     */
    fun openBackgroundKeepAliveSettings(context: Context) {
    PermissionPromptGate.suppressBriefly()
    BatteryOptimizationHelper.openBackgroundRunSettings(context)
    }
}
