/*
 * Turns raw gateway response strings into typed results for app-release checks, generic calls,
 * script upserts, login, entitlements, plans, VIP payment creation, cloud scripts and payment
 * status. Each public parser reads the envelope's `code` and `msg` first, treats only code 200 as
 * success, then maps the `data` section field by field with defaults. Every public parser catches
 * any `Exception`, such as malformed JSON or a wrong JSON type, and returns a failure value
 * instead of throwing. The object keeps no state, so calls are independent and can come in any
 * order. The two private string helpers at the end supply the shared missing-or-null handling.
 */
package com.brivario.zidongdianji.data.remote

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.brivario.zidongdianji.data.remote.dto.CloudScriptActionDto
import com.brivario.zidongdianji.data.remote.dto.CloudScriptDto
import com.brivario.zidongdianji.data.remote.dto.CloudScriptPointDto
import com.brivario.zidongdianji.data.remote.dto.EntitlementDto
import com.brivario.zidongdianji.data.remote.dto.EntitlementPlanDto
import com.brivario.zidongdianji.data.remote.dto.ParsedAuthLogin
import com.brivario.zidongdianji.pay.CreateVipPaymentResult
import com.brivario.zidongdianji.pay.PaymentStatusResult
import com.brivario.zidongdianji.pay.WxPayParams

/**
 * 解析网关 JSON。
 */
object ApiJsonParser {

    /**
     * 版本检查响应的 `data` 段。
     * `code != 200` 时 [parseAppRelease] 返回 null，由调用方忽略本次检查。
     */
    data class AppReleaseCheck(
        val needUpdate: Boolean,
        val latestVersionName: String,
        val title: String,
        val message: String,
        val downloadUrl: String,
    )

    fun parseAppRelease(json: String): AppReleaseCheck? {
        return try {
            val root = JsonParser.parseString(json).asJsonObject
            // A missing or JSON-null `code` becomes 0, so a response without a code counts as a
            // failure rather than a success; a non-numeric code throws and ends in the catch
            // below.
            val code = if (root.has("code") && !root.get("code").isJsonNull) root.get("code").asInt else 0
            if (code != 200) return null
            val data = root.getAsJsonObject("data") ?: return null
            // `needUpdate` is true only when the field reads as true; when the field is absent,
            // the safe call yields null and `== true` gives false.
            AppReleaseCheck(
                needUpdate = data.get("needUpdate")?.asBoolean == true,
                latestVersionName = data.stringOrEmpty("latestVersionName"),
                title = data.stringOrEmpty("title"),
                message = data.stringOrEmpty("message"),
                downloadUrl = data.stringOrEmpty("downloadUrl"),
            )
        } catch (_: Exception) {
            // A parse failure returns null, the same as a non-200 code, so the caller cannot tell
            // the two apart and just skips this check.
            null
        }
    }

    /**
     * Returns (success, message), where success is exactly `code == 200` and the server's `msg` is
     * passed through either way, e.g. {"code":500,"msg":"busy"} gives (false, "busy"). On an
     * exception, the message is the exception's own message, which may be null.
     */
    fun parseCommon(json: String): Pair<Boolean, String?> {
        return try {
            val root = JsonParser.parseString(json).asJsonObject
            val code = if (root.has("code") && !root.get("code").isJsonNull) root.get("code").asInt else 0
            val msg = if (root.has("msg") && !root.get("msg").isJsonNull) root.get("msg").asString else null
            (code == 200) to msg
        } catch (e: Exception) {
            false to e.message
        }
    }

    /**
     * `stale` marks a server-side rejection flagged through `data.stale`; whenever it is true,
     * `ok` is false.
     */
    data class ScriptUpsertParse(
        val ok: Boolean,
        val stale: Boolean = false,
        val message: String? = null,
    )

    fun parseScriptUpsert(json: String): ScriptUpsertParse {
        return try {
            val root = JsonParser.parseString(json).asJsonObject
            val code = if (root.has("code") && !root.get("code").isJsonNull) root.get("code").asInt else 0
            val msg = if (root.has("msg") && !root.get("msg").isJsonNull) root.get("msg").asString else null
            if (code != 200) {
                // Falls back to "code=N" so the caller always has some text when the server omits
                // `msg`.
                return ScriptUpsertParse(ok = false, message = msg ?: "code=$code")
            }
            val data = root.getAsJsonObject("data")
            // Stale only when `data.stale` is present, non-null and true; a missing `data` object
            // leaves it false.
            val stale = data?.get("stale")?.let { !it.isJsonNull && it.asBoolean } == true
            val saved = data?.get("saved")
            // Only an explicit `saved: false` counts as not saved, e.g. data {} or no data at all
            // gives ok=true, while {"saved":false} gives ok=false.
            val savedFalse = saved != null && !saved.isJsonNull && !saved.asBoolean
            // Stale is checked before `saved`, so {"stale":true,"saved":true} still reports
            // ok=false with stale=true.
            if (stale) {
                ScriptUpsertParse(ok = false, stale = true, message = msg)
            } else {
                ScriptUpsertParse(ok = !savedFalse, message = msg)
            }
        } catch (e: Exception) {
            ScriptUpsertParse(ok = false, message = e.message)
        }
    }

    /**
     * Every failure path returns empty token, account and nickname. The failure `message` tells
     * the cause: the server msg or "code=N", "data为空" for a missing data object, or the exception
     * message.
     */
    fun parseLogin(json: String): ParsedAuthLogin {
        return try {
            val root = JsonParser.parseString(json).asJsonObject
            val code = if (root.has("code") && !root.get("code").isJsonNull) root.get("code").asInt else 0
            val msg = if (root.has("msg") && !root.get("msg").isJsonNull) root.get("msg").asString else null
            if (code != 200) {
                return ParsedAuthLogin(
                    success = false,
                    token = "",
                    account = "",
                    nickname = "",
                    message = msg ?: "code=$code",
                )
            }
            val data = root.getAsJsonObject("data")
                ?: return ParsedAuthLogin(
                    success = false,
                    token = "",
                    account = "",
                    nickname = "",
                    message = "data为空",
                )
            // Each field that is absent or JSON null becomes "", so a 200 response can report
            // success with an empty token.
            ParsedAuthLogin(
                success = true,
                token = data.get("token")?.let { if (it.isJsonNull) "" else it.asString } ?: "",
                account = data.get("account")?.let { if (it.isJsonNull) "" else it.asString } ?: "",
                nickname = data.get("nickname")?.let { if (it.isJsonNull) "" else it.asString } ?: "",
                message = null,
            )
        } catch (e: Exception) {
            ParsedAuthLogin(
                success = false,
                token = "",
                account = "",
                nickname = "",
                message = e.message,
            )
        }
    }

    /**
     * Returns either (entitlement, null) or (null, error text), never both non-null: non-200
     * codes, a missing `data` object and exceptions all take the error side.
     */
    fun parseEntitlement(json: String): Pair<EntitlementDto?, String?> {
        return try {
            val root = JsonParser.parseString(json).asJsonObject
            val code = if (root.has("code") && !root.get("code").isJsonNull) root.get("code").asInt else 0
            val msg = if (root.has("msg") && !root.get("msg").isJsonNull) root.get("msg").asString else null
            if (code != 200) return null to (msg ?: "code=$code")
            val data = root.getAsJsonObject("data") ?: return null to "data为空"
            val features = ArrayList<String>()
            // A missing `features` array leaves the list empty, and JSON-null entries inside it
            // are skipped.
            data.getAsJsonArray("features")?.forEach { el ->
                if (!el.isJsonNull) features.add(el.asString)
            }
            // `vip` is true only for an explicit true; `plan`, `status` and `expireAt` turn JSON
            // null into Kotlin null.
            EntitlementDto(
                appCode = data.get("appCode")?.asString ?: "",
                vip = data.get("vip")?.asBoolean == true,
                plan = data.get("plan")?.let { if (it.isJsonNull) null else it.asString },
                status = data.get("status")?.let { if (it.isJsonNull) null else it.asString },
                expireAt = data.get("expireAt")?.let { if (it.isJsonNull) null else it.asString },
                features = features,
            ) to null
        } catch (e: Exception) {
            null to e.message
        }
    }

    fun parsePlans(json: String): Pair<List<EntitlementPlanDto>, String?> {
        return try {
            val root = JsonParser.parseString(json).asJsonObject
            val code = if (root.has("code") && !root.get("code").isJsonNull) root.get("code").asInt else 0
            val msg = if (root.has("msg") && !root.get("msg").isJsonNull) root.get("msg").asString else null
            if (code != 200) return emptyList<EntitlementPlanDto>() to (msg ?: "code=$code")
            // Unlike entitlements, a missing `data` array is not an error here: it yields an empty
            // list with a null message.
            val arr = root.getAsJsonArray("data") ?: return emptyList<EntitlementPlanDto>() to null
            val list = ArrayList<EntitlementPlanDto>()
            arr.forEach { el ->
                if (!el.isJsonObject) return@forEach
                val o = el.asJsonObject
                // Absent plan fields default to "" for text and 0 for `amountCent` and `vipDays`.
                list.add(
                    EntitlementPlanDto(
                        planCode = o.get("planCode")?.asString ?: "",
                        planName = o.get("planName")?.asString ?: "",
                        amountCent = o.get("amountCent")?.asInt ?: 0,
                        priceLabel = o.get("priceLabel")?.asString ?: "",
                        vipDays = o.get("vipDays")?.asInt ?: 0,
                    ),
                )
            }
            list to null
        } catch (e: Exception) {
            emptyList<EntitlementPlanDto>() to e.message
        }
    }

    /**
     * Success is decided by a non-blank `paymentNo`, not by the code alone, so a 200 response
     * without a payment number still fails.
     */
    fun parseCreateVipPayment(json: String): CreateVipPaymentResult {
        return try {
            val root = JsonParser.parseString(json).asJsonObject
            val code = if (root.has("code") && !root.get("code").isJsonNull) root.get("code").asInt else 0
            val msg = if (root.has("msg") && !root.get("msg").isJsonNull) root.get("msg").asString else null
            if (code != 200) {
                return CreateVipPaymentResult(
                    success = false,
                    paymentNo = "",
                    channel = "",
                    wxPayParams = null,
                    message = msg ?: "code=$code",
                )
            }
            val data = root.getAsJsonObject("data")
                ?: return CreateVipPaymentResult(
                    success = false,
                    paymentNo = "",
                    channel = "",
                    wxPayParams = null,
                    message = "data为空",
                )
            // `wxPayParams` stays null when the object is absent; when it is present, each missing
            // key becomes "".
            val wxParams = data.getAsJsonObject("wxPayParams")?.let {
                WxPayParams(
                    appId = it.stringOrEmpty("appId"),
                    partnerId = it.stringOrEmpty("partnerId"),
                    prepayId = it.stringOrEmpty("prepayId"),
                    packageValue = it.stringOrEmpty("packageValue"),
                    nonceStr = it.stringOrEmpty("nonceStr"),
                    timeStamp = it.stringOrEmpty("timeStamp"),
                    sign = it.stringOrEmpty("sign"),
                )
            }
            // Example: data {"paymentNo":"","channel":"c"} gives success=false with message
            // "paymentNo为空", yet `channel` and `wxPayParams` are still filled in.
            CreateVipPaymentResult(
                success = data.stringOrEmpty("paymentNo").isNotBlank(),
                paymentNo = data.stringOrEmpty("paymentNo"),
                channel = data.stringOrEmpty("channel"),
                wxPayParams = wxParams,
                message = if (data.stringOrEmpty("paymentNo").isNotBlank()) null else "paymentNo为空",
            )
        } catch (e: Exception) {
            CreateVipPaymentResult(
                success = false,
                paymentNo = "",
                channel = "",
                wxPayParams = null,
                message = e.message,
            )
        }
    }

    /** 解析云端脚本列表响应的 data.list */
    fun parseCloudScripts(json: String): Pair<List<CloudScriptDto>, String?> {
        return try {
            val root = JsonParser.parseString(json).asJsonObject
            val code = if (root.has("code") && !root.get("code").isJsonNull) root.get("code").asInt else 0
            val msg = if (root.has("msg") && !root.get("msg").isJsonNull) root.get("msg").asString else null
            // A non-200 code or a missing `data` object is an error, while a missing `list` below
            // is treated as an empty, successful result.
            if (code != 200) return emptyList<CloudScriptDto>() to (msg ?: "code=$code")
            val data = root.getAsJsonObject("data") ?: return emptyList<CloudScriptDto>() to "data为空"
            val arr = data.getAsJsonArray("list") ?: JsonArray()
            val list = ArrayList<CloudScriptDto>()
            arr.forEach { el ->
                if (el.isJsonObject) {
                    // Non-object items are skipped, and `parseCloudScript` returns null for items
                    // without a client UUID, so those are dropped too.
                    parseCloudScript(el.asJsonObject)?.let { list.add(it) }
                }
            }
            list to null
        } catch (e: Exception) {
            emptyList<CloudScriptDto>() to e.message
        }
    }

    /**
     * Not wrapped in try: a wrong-typed field in one script throws into the catch of
     * `parseCloudScripts`, which then returns an empty list for the whole response.
     */
    private fun parseCloudScript(o: JsonObject): CloudScriptDto? {
        val clientUuid = o.stringOrEmpty("clientUuid")
        // `clientUuid` is required; a blank or missing value rejects the whole script.
        if (clientUuid.isBlank()) return null
        // Points keep the server's array order, and `ord` is only copied, not used for sorting.
        // `x` and `y` default to 0f, `x2`/`y2` stay null when absent or JSON null, and a blank
        // gesture type becomes "CLICK".
        val points = o.getAsJsonArray("points")?.mapNotNull { pel ->
            if (!pel.isJsonObject) return@mapNotNull null
            val p = pel.asJsonObject
            CloudScriptPointDto(
                ord = p.get("ord")?.asInt ?: 0,
                x = p.get("x")?.asFloat ?: 0f,
                y = p.get("y")?.asFloat ?: 0f,
                delayMs = p.get("delayMs")?.asLong ?: 0L,
                holdMs = p.get("holdMs")?.asLong ?: 0L,
                gestureType = p.stringOrEmpty("gestureType").ifBlank { "CLICK" },
                x2 = p.get("x2")?.takeUnless { it.isJsonNull }?.asFloat,
                y2 = p.get("y2")?.takeUnless { it.isJsonNull }?.asFloat,
                note = p.stringOrNull("note"),
            )
        } ?: emptyList()
        // Actions follow the same skipping rules as points, but here `x` and `y` are nullable too,
        // and a blank action type also defaults to "CLICK".
        val actions = o.getAsJsonArray("actions")?.mapNotNull { ael ->
            if (!ael.isJsonObject) return@mapNotNull null
            val a = ael.asJsonObject
            CloudScriptActionDto(
                ord = a.get("ord")?.asInt ?: 0,
                actionType = a.stringOrEmpty("actionType").ifBlank { "CLICK" },
                tMs = a.get("tMs")?.asLong ?: 0L,
                x = a.get("x")?.takeUnless { it.isJsonNull }?.asFloat,
                y = a.get("y")?.takeUnless { it.isJsonNull }?.asFloat,
                x2 = a.get("x2")?.takeUnless { it.isJsonNull }?.asFloat,
                y2 = a.get("y2")?.takeUnless { it.isJsonNull }?.asFloat,
                durationMs = a.get("durationMs")?.asLong ?: 0L,
                payloadJson = a.stringOrNull("payloadJson"),
            )
        } ?: emptyList()
        // An absent `mode` becomes "MULTI" and an absent `repeatCount` becomes 1 rather than 0.
        // Only `sortOrder` accepts JSON null, falling back to 0.
        return CloudScriptDto(
            clientUuid = clientUuid,
            name = o.stringOrEmpty("name"),
            type = o.stringOrEmpty("type"),
            mode = o.stringOrEmpty("mode").ifBlank { "MULTI" },
            intervalMs = o.get("intervalMs")?.asLong ?: 0L,
            repeatCount = o.get("repeatCount")?.asInt ?: 1,
            repeatUntilStop = o.get("repeatUntilStop")?.asBoolean == true,
            jitterMs = o.get("jitterMs")?.asLong ?: 0L,
            favorite = o.get("favorite")?.asBoolean == true,
            sortOrder = o.get("sortOrder")?.takeUnless { it.isJsonNull }?.asInt ?: 0,
            createdAt = o.get("createdAt")?.asLong ?: 0L,
            updatedAt = o.get("updatedAt")?.asLong ?: 0L,
            points = points,
            actions = actions,
        )
    }

    /**
     * `success` means the envelope had code 200 and a data object, not that the payment was
     * completed; the payment state itself is the `status` text as sent by the server.
     */
    fun parsePaymentStatus(json: String): PaymentStatusResult {
        return try {
            val root = JsonParser.parseString(json).asJsonObject
            val code = if (root.has("code") && !root.get("code").isJsonNull) root.get("code").asInt else 0
            val msg = if (root.has("msg") && !root.get("msg").isJsonNull) root.get("msg").asString else null
            if (code != 200) {
                return PaymentStatusResult(
                    success = false,
                    status = "",
                    planCode = "",
                    paidAt = null,
                    subscriptionEndTime = null,
                    message = msg ?: "code=$code",
                )
            }
            val data = root.getAsJsonObject("data")
                ?: return PaymentStatusResult(
                    success = false,
                    status = "",
                    planCode = "",
                    paidAt = null,
                    subscriptionEndTime = null,
                    message = "data为空",
                )
            // `paidAt` and `subscriptionEndTime` are null when absent or JSON null, while `status`
            // and `planCode` fall back to "".
            PaymentStatusResult(
                success = true,
                status = data.stringOrEmpty("status"),
                planCode = data.stringOrEmpty("planCode"),
                paidAt = data.stringOrNull("paidAt"),
                subscriptionEndTime = data.stringOrNull("subscriptionEndTime"),
                message = null,
            )
        } catch (e: Exception) {
            PaymentStatusResult(
                success = false,
                status = "",
                planCode = "",
                paidAt = null,
                subscriptionEndTime = null,
                message = e.message,
            )
        }
    }

    /**
     * Returns "" for a missing key, JSON null, or an object or array value; numbers and booleans
     * come back as their text, e.g. {"timeStamp":123} gives "123".
     */
    private fun JsonObject.stringOrEmpty(key: String): String =
        if (!has(key) || get(key).isJsonNull || !get(key).isJsonPrimitive) "" else get(key).asString

    /**
     * Like `stringOrEmpty`, but a missing, JSON-null or non-primitive value gives null, so callers
     * can tell "absent" from an empty string.
     */
    private fun JsonObject.stringOrNull(key: String): String? =
        if (!has(key) || get(key).isJsonNull) null else get(key).takeIf { it.isJsonPrimitive }?.asString
}
