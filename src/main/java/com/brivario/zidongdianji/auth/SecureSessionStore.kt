package com.brivario.zidongdianji.auth

import android.content.Context
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * 登录态、设备标识、服务器地址覆盖与记住的账号密码，存于应用私有的 "zddj_session"。
 */
class SecureSessionStore(context: Context) {

    data class SavedCredential(val account: String, val password: String)

    private val sp = context.getSharedPreferences("zddj_session", Context.MODE_PRIVATE)

    val authToken: String
        get() = sp.getString(KEY_TOKEN, "") ?: ""

    fun setAuthToken(value: String) = sp.edit { putString(KEY_TOKEN, value) }

    val account: String
        get() = sp.getString(KEY_ACCOUNT, "") ?: ""

    fun setAccount(value: String) = sp.edit { putString(KEY_ACCOUNT, value) }

    val nickname: String
        get() = sp.getString(KEY_NICKNAME, "") ?: ""

    fun setNickname(value: String) = sp.edit { putString(KEY_NICKNAME, value) }

    /** 空串表示不覆盖 */
    var baseUrlOverride: String
        get() = sp.getString(KEY_BASE_URL, "") ?: ""
        set(v) = sp.edit { putString(KEY_BASE_URL, v) }

    /** 首次读取时生成，卸载前不变 */
    @get:Synchronized
    val deviceId: String
        get() = sp.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().also { id -> sp.edit { putString(KEY_DEVICE_ID, id) } }

    fun isLoggedIn(): Boolean = authToken.isNotBlank()

    /** 只清登录态；设备标识与记住的账号保留。 */
    fun clearLogin() {
        sp.edit {
            remove(KEY_TOKEN)
            remove(KEY_ACCOUNT)
            remove(KEY_NICKNAME)
        }
    }

    fun getRememberPassword(): Boolean = sp.getBoolean(KEY_REMEMBER, false)

    fun setRememberPassword(remember: Boolean) = sp.edit { putBoolean(KEY_REMEMBER, remember) }

    /** 最近保存的在前。 */
    fun listSavedCredentials(): List<SavedCredential> {
        val arr = JSONArray(sp.getString(KEY_CREDENTIALS, null) ?: "[]")
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { SavedCredential(it.optString("account"), it.optString("password")) }
        }
    }

    fun findCredential(account: String): SavedCredential? {
        val key = account.trim()
        if (key.isEmpty()) return null
        return listSavedCredentials().firstOrNull { it.account == key }
    }

    /** 同一账号只留一条，并移到最前。 */
    fun saveCredential(account: String, password: String) {
        val key = account.trim()
        if (key.isEmpty()) return
        writeCredentials(listOf(SavedCredential(key, password)) + listSavedCredentials().filter { it.account != key })
    }

    fun removeCredential(account: String) {
        val key = account.trim()
        writeCredentials(listSavedCredentials().filter { it.account != key })
    }

    private fun writeCredentials(list: List<SavedCredential>) {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("account", it.account).put("password", it.password)) }
        sp.edit { putString(KEY_CREDENTIALS, arr.toString()) }
    }

    private companion object {
        const val KEY_TOKEN = "auth_token"
        const val KEY_ACCOUNT = "account"
        const val KEY_NICKNAME = "nickname"
        const val KEY_BASE_URL = "base_url_override"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_REMEMBER = "remember_password"
        const val KEY_CREDENTIALS = "saved_credentials"
    }
}
