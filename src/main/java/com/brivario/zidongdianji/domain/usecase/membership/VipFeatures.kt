/*
 * Feature keys that are matched against an entitlement's features list; VipGate treats the two
 * basic keys as always granted.
 */
package com.brivario.zidongdianji.domain.usecase.membership

object VipFeatures {
    const val BASIC_CLICK = "basic_click"
    const val BASIC_RECORD = "basic_record"
    const val MULTI_POINTS = "multi_points"
    const val UNLIMITED_REPEAT = "unlimited_repeat"
    const val CUSTOM_OVERLAY = "custom_overlay"
    const val OFFSET_CORRECTION = "offset_correction"
    const val CLOUD_SYNC = "cloud_sync"
    // 免费用户能力见 VipGate（点位/步数/脚本/重复上限）
}
