/*
 * Runs a VIP membership purchase: it checks login, asks the server to create a WeChat payment
 * order, and then either confirms the order through the mock endpoint or hands a PayReq to the
 * WeChat app. After that it polls the payment status until it succeeds or the attempts run out.
 * Progress and failures reach the caller as short message codes through onMessage, and the Boolean
 * result says whether the purchase counts as paid. Each server call catches its own exceptions and
 * turns them into a failed result or null instead of throwing.
 */
package com.brivario.zidongdianji.pay

import android.content.Context
import android.widget.Toast
import com.brivario.zidongdianji.config.ServerConfig
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.brivario.zidongdianji.auth.SecureSessionStore
import com.brivario.zidongdianji.data.remote.ApiClient
import com.brivario.zidongdianji.data.remote.ApiJsonParser
import com.brivario.zidongdianji.domain.usecase.membership.EntitlementRepository
import kotlinx.coroutines.delay

class VipPayFlow(
    private val context: Context,
    private val session: SecureSessionStore,
    private val apiClient: ApiClient,
    private val entitlement: EntitlementRepository,
) {
    /**
     * Returns true only on a confirmed SUCCESS status, or when a refresh after the timeout shows
     * VIP. Every early return first sends a message code.
     */
    suspend fun purchase(planCode: String, onMessage: (String) -> Unit): Boolean {
        if (!session.isLoggedIn()) {
            onMessage("login_required")
            return false
        }
        val order = createOrder(planCode)
        // Polling and mock confirmation both use the payment number, so a blank one is treated
        // like a failed order.
        if (!order.success || order.paymentNo.isBlank()) {
            onMessage(order.message ?: "create_failed")
            return false
        }
        // The return inside run leaves purchase itself, not only the block.
        val wx = order.wxPayParams ?: run {
            onMessage("missing_wx_params")
            return false
        }
        // Mock orders are confirmed through the mock endpoint instead of WeChat.
        if (wx.prepayId.startsWith("wx_mock_prepay_")) {
            onMessage("mock_paying")
            val paid = mockSuccess(order.paymentNo)
            entitlement.refresh()
            if (paid) {
                onMessage("paid")
                return true
            }
            // A failed mock confirmation still falls back to normal polling rather than failing at
            // once.
            return pollUntilPaid(order.paymentNo, onMessage)
        }
        if (!launchWechat(wx, onMessage)) return false
        return pollUntilPaid(order.paymentNo, onMessage)
    }

    /**
     * Exceptions become a failed result that carries the exception message. A non-2xx response
     * becomes a message such as "http_500" for status 500.
     */
    private suspend fun createOrder(planCode: String): CreateVipPaymentResult {
        val response = runCatching {
            apiClient.accountApi.createVipPayment(
                CreateVipPaymentRequest(
                    planCode = planCode,
                    channel = "WECHAT",
                    deviceId = session.deviceId,
                    appCode = ServerConfig.APP_CODE,
                ),
            )
        }.getOrElse {
            return CreateVipPaymentResult(false, "", "", null, it.message)
        }
        val body = response.body()?.string().orEmpty()
        if (!response.isSuccessful) return CreateVipPaymentResult(false, "", "", null, "http_${response.code()}")
        return ApiJsonParser.parseCreateVipPayment(body)
    }

    /**
     * Any exception, non-2xx status or blank body gives false. Otherwise the status must equal
     * SUCCESS, ignoring case.
     */
    private suspend fun mockSuccess(paymentNo: String): Boolean {
        val response = runCatching {
            apiClient.accountApi.mockPaymentSuccess(
                MockPaymentSuccessRequest(paymentNo, session.deviceId),
            )
        }.getOrNull() ?: return false
        val body = response.body()?.string().orEmpty()
        if (!response.isSuccessful || body.isBlank()) return false
        val result = ApiJsonParser.parsePaymentStatus(body)
        return result.success && result.status.equals("SUCCESS", ignoreCase = true)
    }

    /**
     * True means only that WeChat accepted the request, not that payment finished, so the caller
     * still polls afterwards.
     */
    private fun launchWechat(wx: WxPayParams, onMessage: (String) -> Unit): Boolean {
        val appId = wx.appId.ifBlank { "YOUR_WECHAT_APP_ID" }
        if (appId.isBlank()) {
            onMessage("wechat_app_id_missing")
            return false
        }
        val api = WXAPIFactory.createWXAPI(context, appId, true)
        if (!api.isWXAppInstalled) {
            onMessage("wechat_not_installed")
            Toast.makeText(context, "未安装微信", Toast.LENGTH_SHORT).show()
            return false
        }
        api.registerApp(appId)
        val req = PayReq().apply {
            this.appId = appId
            partnerId = wx.partnerId
            prepayId = wx.prepayId
            // Defaults to "Sign=WXPay" when the server leaves packageValue blank.
            packageValue = wx.packageValue.ifBlank { "Sign=WXPay" }
            nonceStr = wx.nonceStr
            timeStamp = wx.timeStamp
            sign = wx.sign
        }
        val ok = api.sendReq(req)
        if (!ok) onMessage("wechat_launch_failed")
        return ok
    }

    private suspend fun pollUntilPaid(paymentNo: String, onMessage: (String) -> Unit): Boolean {
        // 45 attempts, each waiting 2000 ms first, give about 90 seconds plus request time. A null
        // query skips to the next attempt.
        repeat(45) {
            delay(2000)
            val status = queryStatus(paymentNo) ?: return@repeat
            if (status.success && status.status.equals("SUCCESS", ignoreCase = true)) {
                entitlement.refresh()
                onMessage("paid")
                return true
            }
        }
        onMessage("pay_timeout")
        entitlement.refresh()
        // After the timeout, a VIP flag in the refreshed entitlement still counts as paid.
        return entitlement.cached?.vip == true
    }

    /**
     * Null means no usable response (an exception, a non-2xx status or an empty body), which is
     * kept apart from a parsed status that is not a success.
     */
    private suspend fun queryStatus(paymentNo: String): PaymentStatusResult? {
        val response = runCatching {
            apiClient.accountApi.paymentStatus(paymentNo, session.deviceId)
        }.getOrNull() ?: return null
        val body = response.body()?.string().orEmpty()
        if (!response.isSuccessful || body.isBlank()) return null
        return ApiJsonParser.parsePaymentStatus(body)
    }
}
