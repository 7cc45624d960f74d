/*
 * Resolves the backend base address. A non-blank runtime override takes priority over the fixed
 * remote address, and both are returned without a trailing slash. A second getter adds one slash
 * back for Retrofit.
 */
package com.brivario.zidongdianji.config

/** 脚本库后端地址配置。 */
object ServerConfig {
    const val APP_CODE = "auto_clicker"

    /**
     * Only isForceLocal reads this flag; address resolution never consults it or the local
     * address.
     */
    const val FORCE_LOCAL_SERVER: Boolean = false

    const val LOCAL_HOST: String = "127.0.0.1"
    const val LOCAL_PORT: Int = 8000

    const val LOCAL_REST_BASE_URL: String = "http://$LOCAL_HOST:$LOCAL_PORT"

    const val REST_BASE_URL: String = "https://www.appmaker.example/shoujiyc-api"

    /** 非空时替代 [REST_BASE_URL]。 */
    @Volatile
    var overrideBaseUrl: String? = null

    @Suppress("MemberVisibilityCanBePrivate")
    val REST_BASE_URL_NORMALIZED: String
        get() = activeRestBaseUrl()
            .trim()
            .removeSuffix("/")

    private fun activeRestBaseUrl(): String {
        // A blank override is ignored, and " x/ " yields "x".
        overrideBaseUrl?.trim()?.takeIf { it.isNotEmpty() }?.let { return it.removeSuffix("/") }
        return REST_BASE_URL
    }

    fun restBaseUrl(): String = REST_BASE_URL_NORMALIZED

    fun retrofitBaseUrl(): String {
        val base = restBaseUrl()
        // Normalization strips trailing slashes, so this usually appends one.
        return if (base.endsWith("/")) base else "$base/"
    }

    fun environmentLabel(): String = "阿里云"

    fun isForceLocal(): Boolean = FORCE_LOCAL_SERVER
}
