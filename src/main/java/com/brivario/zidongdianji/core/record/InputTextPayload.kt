/*
 * Wraps recorded input text in a one-field JSON object and reads it back, cutting the text to
 * MAX_LEN characters in both directions.
 */
package com.brivario.zidongdianji.core.record

import org.json.JSONObject

/**
 * 录制时输入框文本：存于 payloadJson。
 */
object InputTextPayload {
    private const val KEY_TEXT = "text"
    const val MAX_LEN = 2000

    fun encode(text: String): String =
        JSONObject().put(KEY_TEXT, text.take(MAX_LEN)).toString()

    fun decode(payload: String?): String {
        if (payload.isNullOrBlank()) return ""
        return try {
            JSONObject(payload).optString(KEY_TEXT, "").take(MAX_LEN)
        } catch (e: Exception) {
            // A payload that is not valid JSON is treated as the raw text itself.
            payload.take(MAX_LEN)
        }
    }
}
