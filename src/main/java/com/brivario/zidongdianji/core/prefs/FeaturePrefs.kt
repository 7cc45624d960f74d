/*
 * Stores feature switches, pixel offsets, the overlay theme, the guide and keep-alive flags and
 * the accepted privacy version in one private SharedPreferences file. Each property reads straight
 * from that file on every get and writes through the KTX edit block on every set, so there is no
 * in-memory copy and separate instances see the same values. A default applies whenever a key has
 * never been written.
 */
package com.brivario.zidongdianji.core.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * 功能级开关（跨应用、偏移校正等）。
 */
class FeaturePrefs(context: Context) {

    /**
     * Every key of this class lives in the "zddj_features" file, so an instance built from any
     * Context reads the same data.
     */
    private val sp = context.getSharedPreferences("zddj_features", Context.MODE_PRIVATE)

    /**
     * Cross-app and offset correction both default to on, while the guide and keep-alive flags
     * default to off.
     */
    var crossAppEnabled: Boolean
        get() = sp.getBoolean(KEY_CROSS_APP, true)
        set(v) = sp.edit { putBoolean(KEY_CROSS_APP, v) }

    var offsetCorrectionEnabled: Boolean
        get() = sp.getBoolean(KEY_OFFSET_ON, true)
        set(v) = sp.edit { putBoolean(KEY_OFFSET_ON, v) }

    /**
     * Offsets are plain pixel amounts and default to 0 on both axes, so an unset offset moves
     * nothing.
     */
    var offsetXPx: Float
        get() = sp.getFloat(KEY_OFFSET_X, 0f)
        set(v) = sp.edit { putFloat(KEY_OFFSET_X, v) }

    var offsetYPx: Float
        get() = sp.getFloat(KEY_OFFSET_Y, 0f)
        set(v) = sp.edit { putFloat(KEY_OFFSET_Y, v) }

    /**
     * getString may return null, so the elvis falls back to "default" in that case too.
     */
    var overlayTheme: String
        get() = sp.getString(KEY_OVERLAY_THEME, "default") ?: "default"
        set(v) = sp.edit { putString(KEY_OVERLAY_THEME, v) }

    /** 是否已完成首次引导 */
    var guideCompleted: Boolean
        get() = sp.getBoolean(KEY_GUIDE_DONE, false)
        set(v) = sp.edit { putBoolean(KEY_GUIDE_DONE, v) }

    /** 保活模式开关 */
    var keepAliveEnabled: Boolean
        get() = sp.getBoolean(KEY_KEEP_ALIVE, false)
        set(v) = sp.edit { putBoolean(KEY_KEEP_ALIVE, v) }

    /**
     * 用户已同意的本地（引导）隐私政策版本号。
     */
    var privacyPolicyAcceptedVersion: Int
        get() = sp.getInt(KEY_PRIVACY_VERSION, 0)
        set(v) = sp.edit { putInt(KEY_PRIVACY_VERSION, v) }

    /**
     * Passes when the stored version is equal or newer. The stored default of 0 fails any required
     * version above 0; for example, stored 2 and required 3 gives false.
     */
    fun hasAcceptedCurrentPrivacyPolicy(requiredVersion: Int): Boolean =
        privacyPolicyAcceptedVersion >= requiredVersion

    companion object {
        private const val KEY_CROSS_APP = "cross_app"
        private const val KEY_OFFSET_ON = "offset_on"
        private const val KEY_OFFSET_X = "offset_x"
        private const val KEY_OFFSET_Y = "offset_y"
        private const val KEY_GUIDE_DONE = "guide_done"
        private const val KEY_KEEP_ALIVE = "keep_alive"
        private const val KEY_PRIVACY_VERSION = "privacy_version"
        private const val KEY_OVERLAY_THEME = "overlay_theme"
    }
}
