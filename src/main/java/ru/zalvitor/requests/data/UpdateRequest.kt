/*
 * Replaces the editable fields of a request with an authorized PATCH and parses the updated detail
 * from the "request" object in the response. The place text and message are trimmed, while urgency
 * and department ids are sent as given. A missing token or a non-success status each end in an
 * ApiException.
 */
package ru.zalvitor.requests.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * `PATCH /api/requests/{id}` — обновление заявки.
 *
 * В теле передаём место, описание, срочность, список отделов-исполнителей и `objectId`.
 *
 * Ответ — `{ request: ... }`, из него разбирается [RequestDetail].
 */
suspend fun Api.updateRequest(
    requestId: String,
    placeText: String,
    message: String,
    urgency: String,
    departmentIds: List<String>,
    objectId: String?,
): RequestDetail = withContext(Dispatchers.IO) {
    // departmentIds becomes a JSON array in list order, and an empty list is sent as [].
    val body = JSONObject()
        .put("placeText", placeText.trim())
        .put("message", message.trim())
        .put("urgency", urgency)
        .put("departmentIds", JSONArray(departmentIds))
    // Без объекта поле `objectId` передаётся явно как JSON null.
    if (objectId != null) body.put("objectId", objectId) else body.put("objectId", JSONObject.NULL)

    // The token is read while the request is built, and a null token throws "Нет сессии" before
    // the call.
    val req = Request.Builder()
        .url("${Portal.baseUrl}/api/requests/$requestId")
        .patch(body.toString().toRequestBody(json))
        .addHeader("Authorization", "Bearer ${tokenStore.accessToken ?: throw ApiException("Нет сессии")}")
        .addHeader("Content-Type", "application/json")
        .build()
    client.newCall(req).execute().use { res ->
        val text = res.body?.string().orEmpty()
        // The response text and status code go to parseError to build the exception message.
        if (!res.isSuccessful) throw ApiException(parseError(text, res.code))
        val obj = JSONObject(text)
        // getJSONObject throws if "request" is missing or is not an object; unlike
        // updateDepartmentStatus, there is no fallback to the whole response.
        val reqObj = obj.getJSONObject("request")
        parseRequestDetail(reqObj)
    }
}
