/*
 * Builds and caches the Retrofit instance behind the account and script APIs. An OkHttp
 * interceptor adds the session's bearer token when one is set. While logged in, it also passes the
 * start of each response body to AccountSessionKickHandler. The session's base URL override is
 * re-read on every API access. The cached instance is rebuilt whenever the resolved URL changes or
 * invalidate() has run.
 */
package com.brivario.zidongdianji.data.remote

import android.util.Log
import com.brivario.zidongdianji.auth.SecureSessionStore
import com.brivario.zidongdianji.config.ServerConfig
import com.brivario.zidongdianji.data.remote.api.AccountApi
import com.brivario.zidongdianji.data.remote.api.ScriptApi
import java.util.concurrent.TimeUnit
import kotlin.text.Regex
import kotlin.text.RegexOption
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient(private val session: SecureSessionStore) {
    @Volatile
    private var baseKey: String? = null

    @Volatile
    private var retrofit: Retrofit? = null

    private fun okHttp(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val original = chain.request()
                val token = session.authToken
                val request = if (token.isNotBlank()) {
                    original.newBuilder()
                        .header("Authorization", "Bearer $token")
                        .build()
                } else {
                    original
                }
                val response = chain.proceed(request)
                // 登录状态下检查响应是否为 401 + "account_logged_in_elsewhere"，以触发客户端就地登出。
                if (session.isLoggedIn()) {
                    try {
                        // peekBody copies at most 128 KiB without consuming the response, so the
                        // caller still reads the whole body. Only that prefix of a larger body is
                        // inspected, and any failure is swallowed so the request itself still
                        // returns.
                        val peek = response.peekBody((128 * 1024).toLong()).string()
                        AccountSessionKickHandler.inspectResponseBody(peek)
                    } catch (_: Exception) {
                    }
                }
                response
            }
            .build()
    }

    /** 避免日志中出现真实 Token（Bearer 会话令牌）。 */
    private fun logRedacted(msg: String) {
        Log.d("OkHttp", redact(msg))
    }

    private fun redact(message: String): String {
        val bearer = Regex("Authorization:\\s*Bearer\\s+\\S+", RegexOption.IGNORE_CASE)
        return bearer.replace(message, "Authorization: Bearer <redacted>")
    }

    private fun retrofit(): Retrofit {
        val override = session.baseUrlOverride
        // A blank override is written to ServerConfig as null before resolving, so retrofitBaseUrl
        // sees either a real override or none.
        ServerConfig.overrideBaseUrl = override.ifBlank { null }
        val resolved = ServerConfig.retrofitBaseUrl()
        synchronized(this) {
            // Comparing the resolved URL with baseKey means a changed override builds one new
            // client on the next access, and later calls reuse that client.
            if (retrofit == null || baseKey != resolved) {
                baseKey = resolved
                retrofit = Retrofit.Builder()
                    .baseUrl(resolved)
                    .client(okHttp())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
            }
            return retrofit!!
        }
    }

    /** 令 Retrofit 在下次使用时重新读取 [ServerConfig] 并重建。 */
    fun invalidate() {
        synchronized(this) {
            retrofit = null
            baseKey = null
        }
    }

    /**
     * Each read creates a proxy from the current Retrofit, so a reference kept elsewhere stays on
     * the old base URL.
     */
    val accountApi: AccountApi get() = retrofit().create(AccountApi::class.java)

    val scriptApi: ScriptApi get() = retrofit().create(ScriptApi::class.java)
}
