/*
 * Turns the entitlement cached by EntitlementRepository into numeric limits and permission checks.
 * Each call reads repo.cached, or the free default when it is null, so answers follow the last
 * refresh or mockActivate. The blockReasonFor methods return a message when an action exceeds the
 * free limits, or null when it may proceed.
 */
package com.brivario.zidongdianji.domain.usecase.membership

import com.brivario.zidongdianji.data.remote.dto.EntitlementDto

/**
 * 会员权益门控：点位、重复、脚本数量与高级功能开关。
 */
object VipGate {
    /**
     * Free-tier caps; comparisonText prints the same values, so changing one also changes the
     * shown text.
     */
    const val FREE_MAX_POINTS = 5
    const val FREE_MAX_RECORD_STEPS = 30
    const val FREE_MAX_SCRIPTS = 5
    const val FREE_MAX_REPEAT = 10

    fun current(repo: EntitlementRepository): EntitlementDto = repo.cached ?: repo.freeDefault()

    fun isVip(repo: EntitlementRepository): Boolean = current(repo).vip

    fun hasFeature(repo: EntitlementRepository, feature: String): Boolean {
        val e = current(repo)
        if (feature == VipFeatures.BASIC_CLICK || feature == VipFeatures.BASIC_RECORD) return true
        // Any other feature needs vip as well as the listing, so a non-VIP entitlement gets only
        // the two basic features, and each canX helper below evaluates to the same value as isVip.
        return e.vip && e.features.contains(feature)
    }

    fun canMultiPoints(repo: EntitlementRepository): Boolean =
        isVip(repo) || hasFeature(repo, VipFeatures.MULTI_POINTS)

    fun canUnlimitedRepeat(repo: EntitlementRepository): Boolean =
        isVip(repo) || hasFeature(repo, VipFeatures.UNLIMITED_REPEAT)

    fun canCustomOverlay(repo: EntitlementRepository): Boolean =
        isVip(repo) || hasFeature(repo, VipFeatures.CUSTOM_OVERLAY)

    fun canOffsetCorrection(repo: EntitlementRepository): Boolean =
        isVip(repo) || hasFeature(repo, VipFeatures.OFFSET_CORRECTION)

    fun canCloudSync(repo: EntitlementRepository): Boolean =
        isVip(repo) || hasFeature(repo, VipFeatures.CLOUD_SYNC)

    fun maxPoints(repo: EntitlementRepository): Int =
        if (canMultiPoints(repo)) Int.MAX_VALUE else FREE_MAX_POINTS

    fun maxRecordSteps(repo: EntitlementRepository): Int =
        if (canMultiPoints(repo)) Int.MAX_VALUE else FREE_MAX_RECORD_STEPS

    fun maxScripts(repo: EntitlementRepository): Int =
        if (isVip(repo)) Int.MAX_VALUE else FREE_MAX_SCRIPTS

    /** 开始执行前校验；pointOrStepCount 为列表/回放点数，repeatCount 为重复次数（0=无限，免费版禁止） */
    fun blockReasonForPlay(repo: EntitlementRepository, pointOrStepCount: Int, repeatCount: Int): String? {
        // Example on a free entitlement: 6 points returns the point message before repeat is
        // checked; 5 points with repeat 0 returns the unlimited-repeat message.
        if (!canMultiPoints(repo) && pointOrStepCount > FREE_MAX_POINTS) {
            return "免费版最多 $FREE_MAX_POINTS 个点位（当前 $pointOrStepCount），开通会员解锁"
        }
        return blockReasonForRepeat(repo, repeatCount)
    }

    /** 回放脚本前校验，actionCount 为回放步数 */
    fun blockReasonForPlayScript(
        repo: EntitlementRepository,
        pointCount: Int,
        actionCount: Int,
        repeatCount: Int,
    ): String? {
        // A recorded script (actionCount > 0) is limited by its step count, and pointCount is
        // ignored; only scripts with no actions fall back to the point limit.
        val pointsErr =
            if (actionCount > 0) blockReasonForRecordSteps(repo, actionCount)
            else if (!canMultiPoints(repo) && pointCount > FREE_MAX_POINTS) {
                "免费版最多 $FREE_MAX_POINTS 个点位（当前 $pointCount），开通会员解锁"
            } else {
                null
            }
        if (pointsErr != null) return pointsErr
        return blockReasonForRepeat(repo, repeatCount)
    }

    fun blockReasonForRepeat(repo: EntitlementRepository, repeatCount: Int): String? {
        // 0 means unlimited, so a free user must pick 1 to 10; for example, 11 is blocked and 10
        // passes.
        if (canUnlimitedRepeat(repo)) return null
        if (repeatCount == 0) return "免费版不支持无限重复，请设为 1～$FREE_MAX_REPEAT 次，或开通会员"
        if (repeatCount > FREE_MAX_REPEAT) return "免费版最多重复 $FREE_MAX_REPEAT 次，开通会员可更高/无限"
        return null
    }

    fun blockReasonForRecordSteps(repo: EntitlementRepository, stepCount: Int): String? {
        if (canMultiPoints(repo)) return null
        if (stepCount > FREE_MAX_RECORD_STEPS) {
            return "免费版录制最多 $FREE_MAX_RECORD_STEPS 步（当前 $stepCount），开通会员可保存完整录制"
        }
        return null
    }

    fun blockReasonForNewScript(repo: EntitlementRepository, existingCount: Int): String? {
        if (isVip(repo)) return null
        // existingCount is the number already saved, so with 5 scripts the sixth is blocked; hence
        // >= rather than >.
        if (existingCount >= FREE_MAX_SCRIPTS) {
            return "免费版最多保存 $FREE_MAX_SCRIPTS 个脚本，请删除旧脚本或开通会员"
        }
        return null
    }

    fun blockReasonForOverlayTheme(repo: EntitlementRepository, theme: String): String? {
        if (theme == "default" || canCustomOverlay(repo)) return null
        return "自定义悬浮窗外观需要会员"
    }

    fun blockReasonForOffset(repo: EntitlementRepository, enabled: Boolean): String? {
        // Turning the correction off is always allowed; only enabling it is checked.
        if (!enabled || canOffsetCorrection(repo)) return null
        return "点击位置偏移纠正需要会员"
    }

    /** 重复次数限制在 0～999（0 表示无限） */
    fun sanitizeRepeat(repeat: Int): Int = repeat.coerceIn(0, 999)

    fun clampRepeat(repo: EntitlementRepository, repeat: Int): Int {
        // VIP values are clamped to 0..999, keeping 0 as unlimited; for a free user, 0 becomes 1
        // and 25 becomes 10.
        if (canUnlimitedRepeat(repo)) return sanitizeRepeat(repeat)
        return repeat.coerceIn(1, FREE_MAX_REPEAT)
    }

    /**
     * Builds a free versus VIP comparison in two sections; the free section's numbers come from
     * the constants, while the device counts are fixed in the text.
     */
    fun comparisonText(): String = buildString {
        appendLine("【免费版】")
        appendLine("· 基础点击、录制与回放")
        appendLine("· 点位最多 $FREE_MAX_POINTS 个")
        appendLine("· 单次录制最多 $FREE_MAX_RECORD_STEPS 步")
        appendLine("· 重复 1～$FREE_MAX_REPEAT 次（不可无限）")
        appendLine("· 脚本最多 $FREE_MAX_SCRIPTS 个")
        appendLine("· 仅默认悬浮窗外观")
        appendLine("· 同一账号同时登录 1 台设备")
        appendLine("")
        appendLine("【会员版】")
        appendLine("· 不限点位、录制步数与脚本数量")
        appendLine("· 支持无限重复（设为 0）")
        appendLine("· 自定义悬浮窗外观")
        appendLine("· 点击位置偏移纠正")
        appendLine("· 脚本云备份（卸载重装可恢复）")
        append("· 同一账号同时登录最多 5 台设备")
    }
}
