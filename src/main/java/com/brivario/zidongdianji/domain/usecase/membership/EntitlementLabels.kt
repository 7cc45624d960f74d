/*
 * Turns plan codes, feature codes, VIP flags and expiry dates into Chinese display strings for the
 * UI; planLine and featuresLine build on planName and featureName.
 */
package com.brivario.zidongdianji.domain.usecase.membership

/**
 * 会员展示文案，统一展示用户可读名称，避免界面出现套餐英文代码。
 */
object EntitlementLabels {

    /** 套餐展示名：优先用 fallbackName，若为空或为英文代码则按套餐代码映射中文。 */
    fun planName(planCode: String?, fallbackName: String? = null): String {
        // Trims the fallback, or uses empty when null, so " 月卡会员 " is returned as "月卡会员".
        val name = fallbackName?.trim().orEmpty()
        if (name.isNotBlank() && !looksLikeCode(name)) return name
        // A blank or code-like fallback falls to case-insensitive code mapping: fallback
        // "VIP_MONTH" with code "vip_month" gives "月卡", while unknown code "X" with fallback
        // "GOLD" still returns "GOLD".
        return when (planCode?.trim()?.uppercase()) {
            "VIP_WEEK", "WEEK", "AC_VIP_WEEK" -> "周卡"
            "VIP_MONTH", "VIP_MONTH_9_9", "MONTH", "AC_VIP_MONTH" -> "月卡"
            "VIP_QUARTER", "QUARTER", "VIP_SEASON", "SEASON", "AC_VIP_SEASON" -> "季卡"
            "VIP_YEAR", "YEAR", "AC_VIP_YEAR" -> "年卡"
            // A blank code trims to "" and is shown as the free plan.
            null, "FREE", "" -> "免费版"
            else -> name.ifBlank { "会员套餐" }
        }
    }

    /** 功能展示名：已知代码映射为中文，其余原样返回。 */
    fun featureName(code: String): String = when (code.trim()) {
        VipFeatures.BASIC_CLICK -> "基础点击"
        VipFeatures.UNLIMITED_REPEAT -> "无限重复"
        VipFeatures.MULTI_POINTS -> "多点位"
        VipFeatures.CUSTOM_OVERLAY -> "自定义悬浮窗"
        VipFeatures.CLOUD_SYNC -> "脚本云备份"
        VipFeatures.OFFSET_CORRECTION -> "偏移纠正"
        VipFeatures.BASIC_RECORD -> "基础录制"
        else -> code
    }

    /**
     * An empty list reads as free basic features, and unknown codes pass through unchanged.
     */
    fun featuresLine(features: List<String>): String =
        if (features.isEmpty()) "免费基础功能"
        else features.joinToString("、") { featureName(it) }

    fun vipStatusTitle(isVip: Boolean): String = if (isVip) "会员" else "免费用户"

    fun expireLine(isVip: Boolean, expireAt: String?): String =
        if (!isVip) "会员到期：未开通"
        else expireAt?.trim().orEmpty().let { date ->
            if (date.isBlank()) "会员到期：已开通" else "会员到期：$date"
        }

    /**
     * A non-VIP always shows the free plan, whatever planCode says.
     */
    fun planLine(isVip: Boolean, planCode: String?, planName: String? = null): String {
        if (!isVip) return "当前套餐：免费版"
        return "当前套餐：${planName(planCode, planName)}"
    }

    /** 把疑似编号/英文代码的字符串判为非法展示名。 */
    private fun looksLikeCode(name: String): Boolean =
        name.contains('_') || name.matches(Regex("^[A-Z0-9_]+$"))
}
