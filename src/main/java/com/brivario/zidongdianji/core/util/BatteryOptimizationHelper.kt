/*
 * Opens system and vendor settings screens where the user can exempt this app from battery
 * optimization, allow background running or auto-start, or allow drawing over other apps. Each
 * public entry first calls PermissionPromptGate.suppressBriefly. It then walks an ordered chain of
 * candidate intents and stops at the first one that starts. Brand branches, picked by
 * BrandPermissionGuide checks, try vendor components before standard Settings actions, the app
 * details page and finally main Settings. Every launch goes through safeStartActivity, which adds
 * NEW_TASK, optionally checks resolution, and turns any exception into false.
 */
package com.brivario.zidongdianji.core.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast

/**
 * 电池优化忽略 + 各品牌「后台运行 / 自启动管理」跳转。
 */
object BatteryOptimizationHelper {

    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // True when the system already exempts this package. The methods below use it to choose
        // between the request dialog and the exemption list.
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * Returns nothing, so callers cannot tell whether any screen opened. The last step of each
     * branch also ignores its own result.
     */
    fun openBackgroundRunSettings(context: Context) {
        PermissionPromptGate.suppressBriefly()
        // 优先打开各品牌「应用启动管理 / 自启动」页
        when {
            // Brands are checked in this order, and only the first match runs.
            BrandPermissionGuide.isHuaweiOrHonor() -> {
                if (tryOpenHuaweiBackgroundSettings(context)) return
                if (tryOpenHuaweiPhoneManagerHome(context)) return
                openGenericBackgroundFallback(context)
            }
            BrandPermissionGuide.isXiaomiFamily() -> {
                if (tryOpenXiaomiBackgroundSettings(context)) return
                openGenericBackgroundFallback(context)
            }
            // This branch skips the battery-optimization request used by the generic fallback. It
            // goes from vendor screens to the apps list, then app details, then main Settings.
            BrandPermissionGuide.isOppoFamily() -> {
                if (tryOpenOppoBackgroundSettings(context)) return
                if (tryOpenOppoAppsHubSettings(context)) return
                // When this fails, openAppDetails has already shown its toast before control falls
                // through to main Settings.
                if (openAppDetails(context)) return
                safeStartSystemSettings(context, Intent(Settings.ACTION_SETTINGS))
            }
            BrandPermissionGuide.isVivoFamily() -> {
                if (tryOpenVivoBackgroundSettings(context)) return
                openGenericBackgroundFallback(context)
            }
            else -> openGenericBackgroundFallback(context)
        }
    }

    /**
     * Returns true once any screen starts. It returns false only after app details also fails, and
     * in that case the toast from openAppDetails has been shown.
     */
    fun openIgnoreBatteryOptimizationSettings(context: Context): Boolean {
        PermissionPromptGate.suppressBriefly()
        // 已忽略电池优化时，直接打开电池优化列表，失败再进应用详情
        if (isIgnoringBatteryOptimizations(context)) {
            if (safeStartSystemSettings(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) {
                return true
            }
            return openAppDetails(context)
        }
        // Not yet exempt, so ask directly for this package, identified by a package: URI built
        // from the runtime package name.
        val request = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:${context.packageName}")
        }
        if (safeStartSystemSettings(context, request)) return true
        // If the request dialog cannot start, fall back to the system-wide exemption list.
        if (safeStartSystemSettings(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) {
            return true
        }
        return openAppDetails(context)
    }

    /**
     * 打开本应用「显示在其他应用上层」授权页。
     * 先试 [Settings.ACTION_MANAGE_OVERLAY_PERMISSION]；若无法打开，再尝试各品牌浮窗管理入口并打开应用详情作兜底。
     */
    fun openOverlayPermissionSettings(context: Context): Boolean {
        PermissionPromptGate.suppressBriefly()
        val overlay = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
            data = Uri.parse("package:${context.packageName}")
        }
        if (safeStartSystemSettings(context, overlay)) return true
        // Vendor overlay lists are tried only after the standard screen fails. Unknown brands
        // return false here and go on to app details.
        if (tryOpenBrandOverlaySettings(context)) return true
        return openAppDetails(context)
    }

    /**
     * Shared last resort for most chains. Returns whether the details screen started.
     */
    fun openAppDetails(context: Context): Boolean {
        PermissionPromptGate.suppressBriefly()
        // 打开本应用的系统应用详情页
        val detailsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:${context.packageName}")
        }
        val ok = safeStartSystemSettings(context, detailsIntent)
        if (!ok) {
            // The toast uses the application context, so it does not rely on the caller's context
            // staying valid.
            Toast.makeText(context.applicationContext, "无法打开设置页，请手动进入系统设置配置后台运行", Toast.LENGTH_LONG).show()
        }
        return ok
    }

    /**
     * Tries startup-manager components in both system manager packages, then two implicit actions,
     * then the manager's home screen.
     */
    private fun tryOpenHuaweiBackgroundSettings(context: Context): Boolean {
        val pkg = context.packageName
        val components = listOf(
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"),
            ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.appcontrol.activity.StartupAppControlActivity"),
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.bootstart.BootStartActivity"),
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupAppControlActivity")
        )
        // Explicit targets start without a resolve check. A missing or unexported component makes
        // startActivity throw, safeStartActivity returns false, and the loop moves on to the next
        // candidate.
        for (cmp in components) {
            val intent = Intent().setComponent(cmp).apply {
                // The same package name is attached under three different extra keys. Extras a
                // target does not read are ignored.
                putExtra("packageName", pkg)
                putExtra("package_name", pkg)
                putExtra("appPkgName", pkg)
            }
            if (safeStartExplicit(context, intent)) return true
        }
        val implicit = listOf(
            Intent("huawei.intent.action.HSM_BOOTAPP_MANAGER"),
            Intent("huawei.intent.action.HSM_PROTECTED_APPS")
        )
        for (i in implicit) {
            // Implicit actions are resolved first, so an action with no handler is skipped without
            // calling startActivity.
            if (safeStartImplicit(context, i)) return true
        }
        // 兜底：打开手机管家主界面
        return tryOpenHuaweiPhoneManagerHome(context)
    }

    /**
     * Returns false only when no home component starts and neither package provides a launch
     * intent that starts.
     */
    private fun tryOpenHuaweiPhoneManagerHome(context: Context): Boolean {
        val homes = listOf(
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.mainscreen.MainScreenActivity"),
            ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.mainscreen.MainScreenActivity"),
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.MainScreenActivity")
        )
        for (cmp in homes) {
            val intent = Intent().setComponent(cmp)
            if (safeStartExplicit(context, intent)) return true
        }
        val launchPkgs = listOf("com.huawei.systemmanager", "com.hihonor.systemmanager")
        for (pkg in launchPkgs) {
            // getLaunchIntentForPackage returns null when the package is absent or has no launcher
            // entry, and such packages are skipped.
            val launch = context.packageManager.getLaunchIntentForPackage(pkg) ?: continue
            // A launch intent already names its component, which is why the explicit path is used.
            if (safeStartExplicit(context, launch)) return true
        }
        return false
    }

    /**
     * Order is auto-start management, then two power settings screens, then the permission editor.
     * Each gets the package name under two keys.
     */
    private fun tryOpenXiaomiBackgroundSettings(context: Context): Boolean {
        val pkg = context.packageName
        val components = listOf(
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            ComponentName("com.miui.securitycenter", "com.miui.powercenter.PowerSettings"),
            ComponentName("com.miui.securitycenter", "com.miui.powercenter.PowerSettingsActivity"),
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
        )
        for (cmp in components) {
            val intent = Intent().setComponent(cmp).apply {
                putExtra("extra_pkgname", pkg)
                putExtra("packageName", pkg)
            }
            if (safeStartExplicit(context, intent)) return true
        }
        // Only the auto-start action carries the package name.
        val implicit = listOf(
            Intent("miui.intent.action.OP_AUTO_START").putExtra("packageName", pkg),
            Intent("miui.intent.action.POWER_HIDE_MODE_APP_LIST")
        )
        for (i in implicit) {
            if (safeStartImplicit(context, i)) return true
        }
        return false
    }

    /**
     * Fourteen candidates across five security packages, ordered from startup lists to
     * associated-start, chain-launch and permission top screens.
     */
    private fun tryOpenOppoBackgroundSettings(context: Context): Boolean {
        val pkg = context.packageName
        val components = listOf(
            ComponentName("com.oplus.safecenter", "com.oplus.safecenter.permission.startup.StartupAppListActivity"),
            ComponentName("com.oplus.safecenter", "com.oplus.safecenter.startupapp.StartupAppListActivity"),
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startupapp.StartupAppListActivity"),
            ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            ComponentName("com.oplus.safecenter", "com.oplus.safecenter.permission.startup.AssociateStartActivity"),
            ComponentName("com.oplus.safecenter", "com.oplus.safecenter.startupapp.AssociateStartActivity"),
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.AssociateStartActivity"),
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.AssociateStartActivity"),
            ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.PermissionTopActivity"),
            ComponentName("com.coloros.privacypermissionsentry", "com.coloros.privacypermissionsentry.PermissionTopActivity"),
            ComponentName("com.oplus.safecenter", "com.oplus.safecenter.permission.PermissionTopActivity")
        )
        for (cmp in components) {
            val intent = Intent().setComponent(cmp).apply {
                putExtra("packageName", pkg)
                putExtra("package_name", pkg)
                putExtra("extra_pkgname", pkg)
            }
            if (safeStartExplicit(context, intent)) return true
        }
        // Each action is pinned to one package with setPackage, so resolveActivity can only match
        // inside that package.
        val implicit = listOf(
            Intent("com.oplus.safecenter.permission.startup.STARTUP_APP_LIST").setPackage("com.oplus.safecenter"),
            Intent("com.coloros.safecenter.permission.startup.STARTUP_APP_LIST").setPackage("com.coloros.safecenter"),
            Intent("com.coloros.safecenter.startupapp.permission.STARTUP_APP_LIST").setPackage("com.coloros.safecenter"),
            Intent("com.oppo.safe.permission.startup.STARTUP_APP_LIST").setPackage("com.oppo.safe")
        )
        for (intent in implicit) {
            // The extra is added before resolution, so each of the four actions carries the
            // package name.
            intent.putExtra("packageName", pkg)
            if (safeStartImplicit(context, intent)) return true
        }
        return false
    }

    /**
     * Opens a general apps list, not a per-app page. Plain Settings actions are tried before the
     * named Settings components.
     */
    private fun tryOpenOppoAppsHubSettings(context: Context): Boolean {
        val intents = arrayOf(
            Intent("android.settings.APPLICATION_SETTINGS"),
            Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS"),
            Intent().setComponent(
                ComponentName("com.android.settings", "com.android.settings.applications.ManageApplications")
            ),
            Intent().setComponent(
                ComponentName(
                    "com.android.settings",
                    "com.android.settings.Settings\$AppAndNotificationDashboardActivity"
                )
            ),
            Intent().setComponent(
                ComponentName(
                    "com.android.settings",
                    "com.android.settings.Settings\$ManageApplicationsActivity"
                )
            )
        )
        for (intent in intents) {
            // Entries with a component take the explicit route. Action-only entries go through
            // safeStartSystemSettings, which also skips the resolve check. Both therefore depend
            // on startActivity throwing when the target is missing.
            val ok = if (intent.component != null) {
                safeStartExplicit(context, intent)
            } else {
                safeStartSystemSettings(context, intent)
            }
            if (ok) return true
        }
        return false
    }

    /**
     * Background startup managers come first, then general permission screens. The package goes
     * under two keys that differ only in letter case.
     */
    private fun tryOpenVivoBackgroundSettings(context: Context): Boolean {
        val pkg = context.packageName
        val components = listOf(
            ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
            ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity"),
            ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity")
        )
        for (cmp in components) {
            val intent = Intent().setComponent(cmp).apply {
                putExtra("packagename", pkg)
                putExtra("packageName", pkg)
            }
            // With a component set, the default requireResolved is false, so this behaves the same
            // as safeStartExplicit.
            if (safeStartActivity(context, intent)) return true
        }
        return false
    }

    /**
     * Covers brands without a dedicated chain and vendor chains that failed. The order is the
     * request dialog when not yet exempt, then the exemption list, then app details, then main
     * Settings, whose result is ignored.
     */
    private fun openGenericBackgroundFallback(context: Context) {
        // An app that is already exempt skips the request dialog.
        if (!isIgnoringBatteryOptimizations(context)) {
            val request = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:${context.packageName}")
            }
            if (safeStartSystemSettings(context, request)) return
        }
        if (safeStartSystemSettings(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) {
            return
        }
        if (openAppDetails(context)) return
        safeStartSystemSettings(context, Intent(Settings.ACTION_SETTINGS))
    }

    /**
     * 各品牌「显示在其他应用上层 / 悬浮窗权限」管理列表兜底（ACTION_MANAGE_OVERLAY_PERMISSION 打开失败时）。
     */
    private fun tryOpenBrandOverlaySettings(context: Context): Boolean {
        // Uses the same brand order as openBackgroundRunSettings. Brands that match none of the
        // checks return false.
        return when {
            BrandPermissionGuide.isHuaweiOrHonor() -> tryOpenHuaweiOverlaySettings(context)
            BrandPermissionGuide.isXiaomiFamily() -> tryOpenXiaomiOverlaySettings(context)
            BrandPermissionGuide.isOppoFamily() -> tryOpenOppoOverlaySettings(context)
            BrandPermissionGuide.isVivoFamily() -> tryOpenVivoOverlaySettings(context)
            else -> false
        }
    }

    private fun tryOpenHuaweiOverlaySettings(context: Context): Boolean {
        val pkg = context.packageName
        val components = listOf(
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.PermAndPrivacyActivity"),
            ComponentName("com.huawei.permissionmanager", "com.huawei.permissionmanager.ui.MainActivity"),
            ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.appcontrol.activity.PermAndPrivacyActivity")
        )
        for (cmp in components) {
            val intent = Intent().setComponent(cmp).apply {
                putExtra("packageName", pkg)
            }
            // The component is set, so there is no resolve check. A missing screen fails through
            // the caught exception.
            if (safeStartActivity(context, intent)) return true
        }
        return false
    }

    private fun tryOpenXiaomiOverlaySettings(context: Context): Boolean {
        val pkg = context.packageName
        val components = listOf(
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity"),
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
        )
        for (cmp in components) {
            val intent = Intent().setComponent(cmp).apply {
                putExtra("extra_pkgname", pkg)
                putExtra("packageName", pkg)
            }
            // Same two package keys as the background chain's editor candidates.
            if (safeStartActivity(context, intent)) return true
        }
        return false
    }

    private fun tryOpenOppoOverlaySettings(context: Context): Boolean {
        val components = listOf(
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.floatwindow.FloatWindowListActivity"),
            ComponentName("com.oppo.safe", "com.oppo.safe.permission.floatwindow.FloatWindowListActivity"),
            ComponentName("com.oneplus.security", "com.oneplus.security.permission.floatwindow.FloatWindowListActivity")
        )
        for (cmp in components) {
            // These float-window lists get no package extra.
            val intent = Intent().setComponent(cmp)
            if (safeStartActivity(context, intent)) return true
        }
        return false
    }

    private fun tryOpenVivoOverlaySettings(context: Context): Boolean {
        val components = listOf(
            ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.FloatWindowManagerActivity"),
            ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity"),
            ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.FloatAppListActivity")
        )
        for (cmp in components) {
            val intent = Intent().setComponent(cmp)
            // The second candidate is the same screen the background chain also tries.
            if (safeStartActivity(context, intent)) return true
        }
        return false
    }

    /**
     * safeStartExplicit and safeStartSystemSettings pass the same flag and behave identically.
     * Only safeStartImplicit checks resolution.
     */
    private fun safeStartExplicit(context: Context, intent: Intent): Boolean =
        safeStartActivity(context, intent, requireResolved = false)

    private fun safeStartImplicit(context: Context, intent: Intent): Boolean =
        safeStartActivity(context, intent, requireResolved = true)

    private fun safeStartSystemSettings(context: Context, intent: Intent): Boolean =
        safeStartActivity(context, intent, requireResolved = false)

    /**
     * requireResolved defaults from the intent itself. It is true for action-only intents and
     * false when a component is named.
     */
    private fun safeStartActivity(
        context: Context,
        intent: Intent,
        requireResolved: Boolean = intent.component == null
    ): Boolean {
        return try {
            // Copying leaves the caller's intent unchanged. NEW_TASK allows starting from a
            // context that is not an Activity.
            val launch = Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // This return exits the whole function with false and skips startActivity.
            if (requireResolved && launch.resolveActivity(context.packageManager) == null) {
                return false
            }
            context.startActivity(launch)
            true
        } catch (_: Exception) {
            false
        }
    }
}
