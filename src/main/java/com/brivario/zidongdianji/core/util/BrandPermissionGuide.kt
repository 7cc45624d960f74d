/*
 * Picks a step-by-step background-permission guide for the device's manufacturer family. It reads
 * the build manufacturer and brand, normalises both, and joins them into one lower-case string.
 * The four family predicates test that string for a few substrings each. currentGuide runs those
 * predicates in a fixed order, then two plain substring checks, then a generic fallback, so the
 * first match decides. Nothing is cached, so every predicate call rereads the build fields.
 */
package com.brivario.zidongdianji.core.util

/**
 * 给出针对不同品牌 ROM 的权限/后台运行/自启动建议引导：
 * - Honor/Huawei：系统管理器「应用启动管理」→ 自动管理改为手动，并放开三项：允许自启动/关联启动/后台活动，
 *   并在应用耗电管理中允许后台运行。
 * - Xiaomi/Redmi/POCO：自启动授权 + 省电策略“无限制”，最近任务加锁。
 * - OPPO/One Plus/realme：自启动 + 关联启动 + 后台运行允许、锁定最近任务。
 * - vivo/iQOO：后台高耗电、自启动、锁定。
 * - Samsung/Meizu：后台使用限制/后台管理放开。
 * - 通用建议：通知权限、忽略电池优化、自启动、后台运行、锁定到最近任务、悬浮窗放行。
 */
object BrandPermissionGuide {

    /**
     * Null becomes empty, so a missing field never throws; spaces are trimmed and the text is
     * lower-cased so the checks can use lower-case literals.
     */
    private fun norm(v: String?): String = (v ?: "").trim().lowercase()
    // 合并 Manufacturer+Brand 用于识别
    private fun mergedManufacturerBrand(): String = norm(android.os.Build.MANUFACTURER) + " " + norm(android.os.Build.BRAND)

    /**
     * Matching is by substring, not equality, so any value merely containing a listed word
     * matches; for example MANUFACTURER " Foo " with a null BRAND yields "foo " (trimmed and
     * lower-cased, plus the joining space).
     */
    fun isHuaweiOrHonor(): Boolean = mergedManufacturerBrand().let { it.contains("huawei") || it.contains("honor") }
    fun isXiaomiFamily(): Boolean = mergedManufacturerBrand().let { it.contains("xiaomi") || it.contains("redmi") || it.contains("poco") }
    fun isOppoFamily(): Boolean = mergedManufacturerBrand().let { it.contains("oppo") || it.contains("oneplus") || it.contains("realme") }
    fun isVivoFamily(): Boolean = mergedManufacturerBrand().let { it.contains("vivo") || it.contains("iqoo") }

    /** 返回当前品牌的指引 */
    fun currentGuide(): BrandGuide {
        // The merged string is kept only for the two plain checks after the family predicates,
        // which recompute it themselves.
        val m = mergedManufacturerBrand()
        // Branch order is the tie-break: if the merged string holds words of two families, the
        // earlier branch wins; anything unmatched gets the generic guide, labelled with the raw,
        // un-normalised manufacturer text.
        return when {
            isHuaweiOrHonor() -> BrandGuide(
                brand = "HUAWEI/HONOR",
                title = "华为/荣耀后台权限建议",
                steps = listOf(
                    // 核心是系统“应用启动管理”
                    "设置 → 应用和服务 → 应用启动管理 → 文高手机自动连点器",
                    "关闭自动管理，手动打开：允许自启动 / 允许关联启动 / 允许后台活动",
                    // 耗电管理中放开后台运行，避免被省电策略杀掉
                    "设置 → 电池 → 应用耗电管理 → 文高手机自动连点器 → 允许后台运行或不限制"
                )
            )
            isXiaomiFamily() -> BrandGuide(
                brand = "Xiaomi/Redmi/POCO",
                title = "小米后台权限建议",
                steps = listOf(
                    "设置 → 应用设置 → 授权管理 → 自启动管理 → 允许 文高手机自动连点器",
                    "设置 → 省电与电池 → 应用智能省电 → 文高手机自动连点器 → 无限制",
                    "最近任务里将应用加锁，避免被清理"
                )
            )
            isOppoFamily() -> BrandGuide(
                brand = "OPPO/OnePlus/realme",
                title = "OPPO/一加/真我后台权限建议",
                steps = listOf(
                    "设置 → 应用 → 自启动 → 允许 文高手机自动连点器",
                    "设置 → 应用 → 关联启动 → 允许 文高手机自动连点器",
                    "设置 → 电池 → 应用耗电管理 → 文高手机自动连点器 → 允许后台运行（可选）",
                    "最近任务中锁定应用"
                )
            )
            isVivoFamily() -> BrandGuide(
                brand = "vivo/iQOO",
                title = "vivo/iQOO 后台权限建议",
                steps = listOf(
                    "设置 → 电池 → 后台耗电管理 → 文高手机自动连点器 → 允许后台高耗电",
                    "设置 → 应用与权限 → 权限管理 → 自启动 → 允许",
                    "最近任务中锁定应用"
                )
            )
            m.contains("samsung") -> BrandGuide(
                brand = "Samsung",
                title = "三星后台权限建议",
                steps = listOf(
                    "设置 → 电池和设备维护 → 电池 → 后台使用限制",
                    "将 文高手机自动连点器 加入永不睡眠的应用程序"
                )
            )
            m.contains("meizu") -> BrandGuide(
                brand = "Meizu",
                title = "魅族后台权限建议",
                steps = listOf(
                    "手机管家 → 权限管理 → 后台管理 → 允许后台运行",
                    "电量管理 → 应用耗电管理 → 不限制"
                )
            )
            else -> BrandGuide(
                brand = android.os.Build.MANUFACTURER ?: "Unknown",
                title = "通用后台权限建议",
                steps = listOf(
                    "请允许通知权限、忽略电池优化、自启动、后台运行，并在最近任务中锁定应用",
                    "如需悬浮窗相关功能，可在应用详情中开启「显示在其他应用上层」"
                )
            )
        }
    }
}
