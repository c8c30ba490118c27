/*
 * Switches the active company in two steps: an authorized POST carrying companyId, then an
 * authorized GET of /api/me that is parsed into MeSession. The first request uses the stored
 * token. Any token it returns replaces the stored one before the second request, so /api/me is
 * read with the new session.
 */
package ru.zalvitor.requests.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Переключает активную компанию пользователя. Зовёт `POST /api/me/switch-company` (тело:
 * `{ "companyId": "…" }`), затем сохраняет новый accessToken, если он пришёл, и заново загружает `/api/me`.
 * Возвращаемое значение — новый [MeSession].
 */
suspend fun Api.switchCompany(companyId: String): MeSession = withContext(Dispatchers.IO) {
    val body = JSONObject().put("companyId", companyId).toString().toRequestBody(json)
    // A missing token aborts the call before anything is sent.
    val token = tokenStore.accessToken ?: throw ApiException("Нет сессии")
    val req = Request.Builder()
        .url("${Portal.baseUrl}/api/me/switch-company")
        .post(body)
        .addHeader("Authorization", "Bearer $token")
        .addHeader("Content-Type", "application/json")
        .build()
    client.newCall(req).execute().use { res ->
        val text = res.body?.string().orEmpty()
        if (!res.isSuccessful) throw ApiException(parseError(text, res.code))
        val o = JSONObject(text)
        // Only a non-blank token overwrites the store; otherwise the old token stays in place for
        // the next GET.
        o.optString("accessToken").takeIf { it.isNotBlank() }?.let { tokenStore.accessToken = it }
    }
    // This runs after the use block closes, so any token update above has already been stored.
    val o = authorizedGet("${Portal.baseUrl}/api/me") as JSONObject
    parseMeSession(o)
}
