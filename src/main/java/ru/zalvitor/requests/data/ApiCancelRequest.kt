/*
 * Asks the portal to cancel a request with a reason and returns the updated request from the
 * reply's "request" object. The flow matches posting a comment: a trimmed JSON body, a required
 * bearer token, the blocking call moved to the IO dispatcher, and any non-success status turned
 * into ApiException.
 */
package ru.zalvitor.requests.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun Api.cancelRequest(reason: String, requestId: String): RequestDetail = withContext(Dispatchers.IO) {
    // Only surrounding whitespace is removed, so an empty or blank reason is still sent, as an
    // empty string.
    val payload = JSONObject().put("reason", reason.trim()).toString().toRequestBody(json)
    val token = tokenStore.accessToken ?: throw ApiException("Нет сессии")
    val req = Request.Builder()
        .url("${Portal.baseUrl}/api/requests/$requestId/cancel")
        .post(payload)
        .addHeader("Authorization", "Bearer $token")
        .addHeader("Content-Type", "application/json")
        .build()
    val res = client.newCall(req).execute()
    val text = res.body?.string().orEmpty()
    if (!res.isSuccessful) throw ApiException(parseError(text, res.code))
    // If a successful reply lacks "request", getJSONObject throws a JSONException rather than an
    // ApiException.
    val requestJson = JSONObject(text).getJSONObject("request")
    parseRequestDetail(requestJson)
}
