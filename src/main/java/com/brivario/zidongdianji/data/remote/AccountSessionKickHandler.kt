/*
 * Checks response bodies for a JSON reply with code 401 and msg account_logged_in_elsewhere, but
 * only while a session is logged in. On a match it posts a logout to the main thread, which clears
 * the login, resets entitlement to free and shows a toast. The kicking flag ignores further
 * matches until that posted work has run.
 */
package com.brivario.zidongdianji.data.remote

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.google.gson.JsonParser
import com.brivario.zidongdianji.core.di.ServiceLocator

/**
 * 监听响应 body 中的 **401 + msg=account_logged_in_elsewhere**，
 * 命中后立即清除本地登录态并提示用户。
 */
object AccountSessionKickHandler {
    /**
     * Bound to the main looper, so the posted logout and the Toast run on the UI thread whichever
     * network thread found the reply.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var kicking = false

    fun inspectResponseBody(body: String?) {
        if (body.isNullOrBlank()) return
        if (kicking) return
        if (!ServiceLocator.session.isLoggedIn()) return
        try {
            val root = JsonParser.parseString(body).asJsonObject
            // A missing or JSON-null code reads as 0, so such bodies never match. A body that is
            // not an object, or a code that is not numeric, throws and is swallowed below.
            val code = root.get("code")?.takeIf { it.isJsonNull.not() }?.asInt ?: 0
            val msg = root.get("msg")?.takeIf { it.isJsonNull.not() }?.asString ?: ""
            if (code == 401 && msg == MSG_ACCOUNT_LOGGED_IN_ELSEWHERE) {
                performKick()
            }
        } catch (_: Exception) {
            // 非 JSON 或格式异常：忽略
        }
    }

    /** Synchronized so that two network threads cannot both pass the check and post a kick. */
    @Synchronized
    private fun performKick() {
        if (kicking) return
        kicking = true
        mainHandler.post {
            try {
                ServiceLocator.session.clearLogin()
                ServiceLocator.entitlement.clearToFree()
                Toast.makeText(
                    ServiceLocator.requireAppContext(),
                    "账号已在其他设备登录，本机已退出（免费1台 / 会员最多5台）",
                    Toast.LENGTH_LONG,
                ).show()
            } finally {
                // Cleared in finally so that a later 401 can log the user out again, even if
                // clearing the session threw.
                kicking = false
            }
        }
    }

    private const val MSG_ACCOUNT_LOGGED_IN_ELSEWHERE = "account_logged_in_elsewhere"
}
