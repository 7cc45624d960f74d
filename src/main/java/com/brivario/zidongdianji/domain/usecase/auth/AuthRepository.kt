/*
 * Wraps the account endpoints for sending verification codes, registering, logging in, logging
 * out, deleting the account and switching the server address. Each network method runs its call
 * inside runCatching and returns early with (false, exception message) if it throws. Otherwise it
 * reads the body once, and a successful response with a non-blank body goes to ApiJsonParser.
 * Anything else becomes (false, "请求失败(code)"). Register and login paths finish in applyLogin,
 * which writes the token, account and nickname into the SecureSessionStore that also supplies
 * deviceId to every request and holds the base URL override.
 */
package com.brivario.zidongdianji.domain.usecase.auth

import com.brivario.zidongdianji.auth.SecureSessionStore
import com.brivario.zidongdianji.config.ServerConfig
import com.brivario.zidongdianji.data.remote.ApiClient
import com.brivario.zidongdianji.data.remote.ApiJsonParser
import com.brivario.zidongdianji.data.remote.dto.AuthEmailRegisterRequest
import com.brivario.zidongdianji.data.remote.dto.AuthEmailSendRequest
import com.brivario.zidongdianji.data.remote.dto.AuthLoginRequest
import com.brivario.zidongdianji.data.remote.dto.AuthRegisterRequest
import com.brivario.zidongdianji.data.remote.dto.AuthSmsSendRequest
import com.brivario.zidongdianji.data.remote.dto.AuthWechatLoginRequest

/** 认证仓库。 */
class AuthRepository(private val session: SecureSessionStore, private val apiClient: ApiClient) {

    suspend fun sendSms(phone: String, scene: String): Pair<Boolean, String?> {
        // The early return inside getOrElse exits sendSms itself, not just the lambda. The message
        // passed back may be null.
        val response = runCatching { apiClient.accountApi.sendSmsCode(AuthSmsSendRequest(phone.trim(), scene)) }.getOrElse { return false to it.message }
        val body = response.body()?.string()
        // parseCommon's pair is returned as is. A 500 response yields (false, "请求失败(500)"), and a
        // 200 with a blank body yields (false, "请求失败(200)").
        return if (response.isSuccessful && !body.isNullOrBlank()) ApiJsonParser.parseCommon(body) else false to "请求失败(${response.code()})"
    }

    suspend fun sendEmail(email: String, scene: String): Pair<Boolean, String?> {
        val response = runCatching { apiClient.accountApi.sendEmailCode(AuthEmailSendRequest(email.trim(), scene)) }.getOrElse { return false to it.message }
        val body = response.body()?.string()
        // Same flow as sendSms; only the request type and endpoint differ.
        return if (response.isSuccessful && !body.isNullOrBlank()) ApiJsonParser.parseCommon(body) else false to "请求失败(${response.code()})"
    }

    suspend fun register(phone: String, nickname: String, smsCode: String, password: String): Pair<Boolean, String?> {
        val response = runCatching {
            // A blank nickname falls back to "连点器用户". confirmPassword is filled from the same
            // password, so the two always match. The password is the only field sent untrimmed.
            apiClient.accountApi.registerByPhone(
                AuthRegisterRequest(
                    phone = phone.trim(),
                    nickname = nickname.trim().ifBlank { "连点器用户" },
                    smsCode = smsCode.trim(),
                    password = password,
                    confirmPassword = password,
                    deviceId = session.deviceId,
                    appCode = ServerConfig.APP_CODE
                )
            )
        }.getOrElse { return false to it.message }
        val body = response.body()?.string()
        // Registration responses go through applyLogin, so a successful registration also leaves
        // the user logged in.
        return if (response.isSuccessful && !body.isNullOrBlank()) applyLogin(body) else false to "请求失败(${response.code()})"
    }

    suspend fun registerByEmail(email: String, nickname: String, emailCode: String, password: String): Pair<Boolean, String?> {
        val response = runCatching {
            apiClient.accountApi.registerByEmail(
                AuthEmailRegisterRequest(
                    email = email.trim(),
                    nickname = nickname.trim().ifBlank { "连点器用户" },
                    emailCode = emailCode.trim(),
                    password = password,
                    confirmPassword = password,
                    deviceId = session.deviceId,
                    appCode = ServerConfig.APP_CODE
                )
            )
        }.getOrElse { return false to it.message }
        val body = response.body()?.string()
        return if (response.isSuccessful && !body.isNullOrBlank()) applyLogin(body) else false to "请求失败(${response.code()})"
    }

    /**
     * Whatever identifier the caller gives travels in the phone field; loginType PASSWORD tells
     * the request apart from the code-based logins.
     */
    suspend fun loginPassword(identifier: String, password: String): Pair<Boolean, String?> {
        val response = runCatching {
            apiClient.accountApi.login(
                AuthLoginRequest(
                    phone = identifier.trim(),
                    loginType = "PASSWORD",
                    password = password,
                    deviceId = session.deviceId,
                    appCode = ServerConfig.APP_CODE
                )
            )
        }.getOrElse { return false to it.message }
        val body = response.body()?.string()
        return if (response.isSuccessful && !body.isNullOrBlank()) applyLogin(body) else false to "请求失败(${response.code()})"
    }

    suspend fun loginSms(phone: String, smsCode: String): Pair<Boolean, String?> {
        val response = runCatching {
            apiClient.accountApi.login(
                AuthLoginRequest(
                    phone = phone.trim(),
                    loginType = "SMS_CODE",
                    smsCode = smsCode.trim(),
                    deviceId = session.deviceId,
                    appCode = ServerConfig.APP_CODE
                )
            )
        }.getOrElse { return false to it.message }
        val body = response.body()?.string()
        return if (response.isSuccessful && !body.isNullOrBlank()) applyLogin(body) else false to "请求失败(${response.code()})"
    }

    /**
     * The email and email code reuse the phone and smsCode fields of AuthLoginRequest; only
     * loginType EMAIL_CODE distinguishes this from loginSms.
     */
    suspend fun loginEmailCode(email: String, emailCode: String): Pair<Boolean, String?> {
        val response = runCatching {
            apiClient.accountApi.login(
                AuthLoginRequest(
                    phone = email.trim(),
                    loginType = "EMAIL_CODE",
                    smsCode = emailCode.trim(),
                    deviceId = session.deviceId,
                    appCode = ServerConfig.APP_CODE
                )
            )
        }.getOrElse { return false to it.message }
        val body = response.body()?.string()
        return if (response.isSuccessful && !body.isNullOrBlank()) applyLogin(body) else false to "请求失败(${response.code()})"
    }

    /**
     * The WeChat code is trimmed and sent with the same deviceId and APP_CODE as the other login
     * requests.
     */
    suspend fun loginWechat(code: String): Pair<Boolean, String?> {
        val response = runCatching {
            apiClient.accountApi.loginByWechat(
                AuthWechatLoginRequest(
                    code = code.trim(),
                    deviceId = session.deviceId,
                    appCode = ServerConfig.APP_CODE
                )
            )
        }.getOrElse { return false to it.message }
        val body = response.body()?.string()
        return if (response.isSuccessful && !body.isNullOrBlank()) applyLogin(body) else false to "请求失败(${response.code()})"
    }

    suspend fun logout() {
        // The server response and any exception are discarded, so clearLogin on the next line runs
        // whether or not the server call succeeded.
        runCatching { apiClient.accountApi.logout() }
        session.clearLogin()
    }

    /** 注销账号，成功后清除本地登录态。 */
    suspend fun deleteAccount(): Pair<Boolean, String?> {
        // Unlike the other methods, a null exception message is replaced with "网络异常".
        val response = runCatching { apiClient.accountApi.deleteAccount() }.getOrElse { return false to (it.message ?: "网络异常") }
        val body = response.body()?.string()
        // A 401 is checked before isSuccessful because it would otherwise fail that check. It is
        // treated as success: the local login is cleared and (true, null) returned.
        if (response.code() == 401) {
            session.clearLogin()
            return true to null
        }
        if (!response.isSuccessful || body.isNullOrBlank()) {
            return false to "注销失败(${response.code()})"
        }
        val parsed = ApiJsonParser.parseCommon(body)
        // A blank or missing server message falls back to "注销失败". The local session is kept in
        // this case.
        if (!parsed.first) return false to (parsed.second?.takeIf { it.isNotBlank() } ?: "注销失败")
        session.clearLogin()
        return true to null
    }

    fun setBaseUrl(url: String) {
        // Input is trimmed and one trailing slash is dropped, so "host/ " is stored as "host".
        // Blank input stores an empty string.
        session.baseUrlOverride = url.trim().removeSuffix("/")
        // The value is read back from the session: an empty string becomes null, which removes the
        // override from ServerConfig.
        ServerConfig.overrideBaseUrl = session.baseUrlOverride.takeIf { it.isNotBlank() }
        // Called after both writes, so whatever apiClient builds next sees the new override.
        apiClient.invalidate()
    }

    private fun applyLogin(raw: String): Pair<Boolean, String?> {
        // A false success flag or a null or blank token both count as failure. A missing message
        // becomes "登录失败".
        val parsed = ApiJsonParser.parseLogin(raw)
        val token = parsed.token
        if (!parsed.success || token.isNullOrBlank()) return false to (parsed.message ?: "登录失败")
        // The session is written only after both checks pass, so a failed login leaves the
        // previous token, account and nickname untouched.
        session.setAuthToken(token)
        session.setAccount(parsed.account)
        session.setNickname(parsed.nickname)
        return true to null
    }
}
