/*
 * Builds a new request from form fields, posts it to the requests endpoint and returns the created
 * request parsed from the reply. Optional fields are added only when present, so the JSON carries
 * just what the caller filled in. The token, status and parsing steps match the other request
 * calls.
 */
package ru.zalvitor.requests.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

suspend fun Api.createRequest(
    placeText: String,
    message: String,
    urgency: String,
    departmentIds: List<String>,
    objectId: String?,
    customerMemberId: String?,
    contactPhone: String?,
): RequestDetail = withContext(Dispatchers.IO) {
    // placeText and message are trimmed, but urgency is sent as given. departmentIds becomes a
    // JSON array, so an empty list is sent as [] rather than left out.
    val body = JSONObject()
        .put("placeText", placeText.trim())
        .put("message", message.trim())
        .put("urgency", urgency)
        .put("departmentIds", JSONArray(departmentIds))
    // A null ID leaves its key out entirely instead of writing JSON null.
    if (objectId != null) body.put("objectId", objectId)
    if (customerMemberId != null) body.put("customerMemberId", customerMemberId)
    // A phone that is null, empty or only spaces is dropped. Any other value is sent untrimmed, so
    // " 8900 " goes out with its spaces.
    contactPhone?.takeIf { it.isNotBlank() }?.let { body.put("contactPhone", it) }

    val reqBody = body.toString().toRequestBody(json)
    // The token is checked after the body is built, but still before any request is sent.
    val token = tokenStore.accessToken ?: throw ApiException("Нет сессии")
    val req = Request.Builder()
        .url("${Portal.baseUrl}/api/requests")
        .post(reqBody)
        .addHeader("Authorization", "Bearer $token")
        .addHeader("Content-Type", "application/json")
        .build()
    val res = client.newCall(req).execute()
    val resultText = res.body?.string().orEmpty()
    if (!res.isSuccessful) throw ApiException(parseError(resultText, res.code))
    val requestJson = JSONObject(resultText).getJSONObject("request")
    parseRequestDetail(requestJson)
}
