/*
 * Holds the current entitlement in a cache that refresh and mockActivate write and other code
 * reads. It falls back to a free entitlement with only the two basic features when the user is
 * logged out, the request throws or fails, or parsing yields nothing.
 */
package com.brivario.zidongdianji.domain.usecase.membership

import com.brivario.zidongdianji.auth.SecureSessionStore
import com.brivario.zidongdianji.config.ServerConfig
import com.brivario.zidongdianji.data.remote.ApiClient
import com.brivario.zidongdianji.data.remote.ApiJsonParser
import com.brivario.zidongdianji.data.remote.dto.EntitlementDto
import com.brivario.zidongdianji.data.remote.dto.EntitlementMockActivateRequest
import com.brivario.zidongdianji.data.remote.dto.EntitlementPlanDto
import java.io.IOException

/**
 * 服务端权益：登录后从服务端拉取并缓存，未登录或请求失败时为免费态。
 */
class EntitlementRepository(
    private val session: SecureSessionStore,
    private val apiClient: ApiClient,
) {
    /**
     * Volatile so that a value written after a suspend call is seen by readers on other threads;
     * it stays null until first set.
     */
    @Volatile
    var cached: EntitlementDto? = null
        private set

    fun freeDefault(): EntitlementDto = EntitlementDto(
        appCode = ServerConfig.APP_CODE,
        vip = false,
        plan = "FREE",
        status = "FREE",
        expireAt = null,
        features = listOf(VipFeatures.BASIC_CLICK, VipFeatures.BASIC_RECORD),
    )

    fun clearToFree() {
        cached = freeDefault()
    }

    /** 刷新当前权益（须已登录，否则缓存为免费态） */
    suspend fun refresh(): EntitlementDto {
        if (!session.isLoggedIn()) {
            cached = freeDefault()
            return requireNotNull(cached)
        }
        // Any exception from the request is caught and leaves the cache in the free state.
        val resp = runCatching { apiClient.accountApi.getEntitlement(ServerConfig.APP_CODE) }.getOrElse {
            cached = freeDefault()
            return requireNotNull(cached)
        }
        val raw = resp.body()?.string()
        cached = if (resp.isSuccessful && !raw.isNullOrBlank()) {
            ApiJsonParser.parseEntitlement(raw).first ?: freeDefault()
        } else {
            freeDefault()
        }
        return requireNotNull(cached)
    }

    suspend fun listPlans(): List<EntitlementPlanDto> {
        val resp = runCatching { apiClient.accountApi.listEntitlementPlans(ServerConfig.APP_CODE) }.getOrNull()
            ?: return emptyList()
        // Unlike refresh, the status code is not checked here; any non-null body is parsed.
        val raw = resp.body()?.string() ?: return emptyList()
        return ApiJsonParser.parsePlans(raw).first
    }

    /** 模拟开通指定套餐 */
    @Throws(IOException::class)
    suspend fun mockActivate(planCode: String): Pair<EntitlementDto?, String?> {
        // Errors return a null entitlement with a message: a fixed code when logged out, the
        // exception message when the call throws, and the HTTP code otherwise.
        if (!session.isLoggedIn()) return null to "login_required"
        val resp = runCatching {
            apiClient.accountApi.mockActivate(EntitlementMockActivateRequest(ServerConfig.APP_CODE, planCode))
        }.getOrElse { return null to it.message }
        val raw = resp.body()?.string()
        if (!resp.isSuccessful || raw.isNullOrBlank()) {
            return null to "请求失败(${resp.code()})"
        }
        val (dto, err) = ApiJsonParser.parseEntitlement(raw)
        // Only a parsed entitlement replaces the cache; otherwise the previous value stays.
        if (dto != null) cached = dto
        return dto to err
    }
}
