package ru.zalvitor.requests.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

// POST /api/requests/{id}/attachments — загрузка файлов к заявке.
//
// Файлы идут multipart-полем `files` (несколько частей под одним именем). Каждая часть —
// `(displayName, RequestBody)`.
suspend fun Api.uploadAttachments(
    requestId: String,
    parts: List<Pair<String, RequestBody>>,
): Unit = withContext(Dispatchers.IO) {
    // With no parts, no request is sent and the access token is not read.
    if (parts.isEmpty()) return@withContext
    // FORM gives multipart/form-data. Building throws when there are no parts, which the early
    // return prevents.
    val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
    for ((displayName, body) in parts) {
        // Every part shares the name files, and duplicate display names still become separate
        // parts.
        multipart.addFormDataPart("files", displayName, body)
    }
    val req = Request.Builder()
        .url("${Portal.baseUrl}/api/requests/$requestId/attachments")
        .post(multipart.build())
        .addHeader("Authorization", "Bearer ${tokenStore.accessToken ?: throw ApiException("Нет сессии")}")
        .build()
    // Тело успешного ответа не используется.
    client.newCall(req).execute().use { res ->
        val text = res.body?.string().orEmpty()
        if (!res.isSuccessful) throw ApiException(parseError(text, res.code))
    }
}
