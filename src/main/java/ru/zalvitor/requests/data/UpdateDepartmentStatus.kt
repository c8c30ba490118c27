package ru.zalvitor.requests.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Меняет статус отдела в рамках заявки —
 * `PATCH /api/requests/{requestId}/departments/{departmentId}/status`.
 *
 * @param undoDone если `true`, в теле передаётся `undo_done = true`.
 * @param comment добавляется в тело, только если после обрезки пробелов не пустой.
 * @return обновлённая [RequestDetail].
 */
suspend fun Api.updateDepartmentStatus(
    requestId: String,
    departmentId: String,
    status: String,
    undoDone: Boolean = false,
    comment: String? = null,
): RequestDetail = withContext(Dispatchers.IO) {
    val body = JSONObject().put("status", status)
    // When undoDone is false, undo_done is left out rather than sent as false.
    if (undoDone) body.put("undo_done", true)
    // A null, empty or whitespace-only comment omits the field. Otherwise the trimmed text is
    // sent.
    comment?.trim()?.takeIf { it.isNotEmpty() }?.let { body.put("comment", it) }
    val req = Request.Builder()
        .url("${Portal.baseUrl}/api/requests/$requestId/departments/$departmentId/status")
        .patch(body.toString().toRequestBody(json))
        .addHeader("Authorization", "Bearer ${tokenStore.accessToken ?: throw ApiException("Нет сессии")}")
        .addHeader("Content-Type", "application/json")
        .build()
    client.newCall(req).execute().use { res ->
        val text = res.body?.string().orEmpty()
        // A non-success status throws with the message from parseError before the body is read as
        // JSON.
        if (!res.isSuccessful) throw ApiException(parseError(text, res.code))
        // JSONObject throws if a successful body is empty or is not a JSON object.
        val obj = JSONObject(text)
        // Если в ответе есть объект `request`, разбираем его, иначе — весь ответ.
        val requestJson = obj.optJSONObject("request")
        parseRequestDetail(requestJson ?: obj)
    }
}
