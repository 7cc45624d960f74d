/*
 * Declares the Retrofit endpoints for the account side of the backend: release checks, SMS and
 * email codes, phone, email and WeChat registration and login, entitlements, VIP payment and its
 * status, logout and account deletion. Each call is a suspend function that hands back the raw
 * Response, so callers must check the status and parse the body themselves.
 */
package com.brivario.zidongdianji.data.remote.api

import com.brivario.zidongdianji.data.remote.dto.AuthEmailRegisterRequest
import com.brivario.zidongdianji.data.remote.dto.AuthEmailSendRequest
import com.brivario.zidongdianji.data.remote.dto.AuthLoginRequest
import com.brivario.zidongdianji.data.remote.dto.AuthRegisterRequest
import com.brivario.zidongdianji.data.remote.dto.AuthSmsSendRequest
import com.brivario.zidongdianji.data.remote.dto.AuthWechatLoginRequest
import com.brivario.zidongdianji.data.remote.dto.EntitlementMockActivateRequest
import com.brivario.zidongdianji.pay.CreateVipPaymentRequest
import com.brivario.zidongdianji.pay.MockPaymentSuccessRequest
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Retrofit builds the implementation. Because every method returns Response<ResponseBody>, a
 * non-2xx status arrives as a Response rather than an exception, while I/O failures still throw.
 */
interface AccountApi {
    /**
     * Paths have no leading slash, so they resolve under the base URL's path. A null appCode drops
     * that query parameter, while versionCode is always sent.
     */
    @GET("api/app/release")
    suspend fun checkAppRelease(
        @Query("appCode") appCode: String?,
        @Query("versionCode") versionCode: Int
    ): Response<ResponseBody>

    @POST("api/auth/sms/send")
    suspend fun sendSmsCode(
        @Body body: AuthSmsSendRequest
    ): Response<ResponseBody>

    @POST("api/auth/email/send")
    suspend fun sendEmailCode(
        @Body body: AuthEmailSendRequest
    ): Response<ResponseBody>

    @POST("api/auth/register")
    suspend fun registerByPhone(
        @Body body: AuthRegisterRequest
    ): Response<ResponseBody>

    @POST("api/auth/register/email")
    suspend fun registerByEmail(
        @Body body: AuthEmailRegisterRequest
    ): Response<ResponseBody>

    @POST("api/auth/login")
    suspend fun login(
        @Body body: AuthLoginRequest
    ): Response<ResponseBody>

    @POST("api/auth/wechat/login")
    suspend fun loginByWechat(
        @Body body: AuthWechatLoginRequest
    ): Response<ResponseBody>

    @GET("api/entitlement")
    suspend fun getEntitlement(
        @Query("appCode") appCode: String?
    ): Response<ResponseBody>

    @GET("api/entitlement/plans")
    suspend fun listEntitlementPlans(
        @Query("appCode") appCode: String?
    ): Response<ResponseBody>

    @POST("api/entitlement/mock/activate")
    suspend fun mockActivate(
        @Body body: EntitlementMockActivateRequest
    ): Response<ResponseBody>

    @GET("api/payment/vip/plans")
    suspend fun listVipPlans(
        @Query("appCode") appCode: String?
    ): Response<ResponseBody>

    @POST("api/payment/vip/create")
    suspend fun createVipPayment(
        @Body body: CreateVipPaymentRequest
    ): Response<ResponseBody>

    @POST("api/payment/mock/success")
    suspend fun mockPaymentSuccess(
        @Body body: MockPaymentSuccessRequest
    ): Response<ResponseBody>

    /**
     * paymentNo is required, but deviceId may be null, in which case Retrofit leaves it out of the
     * query string.
     */
    @GET("api/payment/status")
    suspend fun paymentStatus(
        @Query("paymentNo") paymentNo: String,
        @Query("deviceId") deviceId: String?
    ): Response<ResponseBody>

    /**
     * Neither logout nor deleteAccount sends a body or a parameter, so nothing in these requests
     * names the account; that has to come from how the HTTP client is set up.
     */
    @POST("api/auth/logout")
    suspend fun logout(): Response<ResponseBody>

    @POST("api/auth/account/delete")
    suspend fun deleteAccount(): Response<ResponseBody>
}
