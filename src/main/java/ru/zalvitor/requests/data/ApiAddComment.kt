/*
 * Posts a new comment on a given request and returns the comment the server stores. The text is
 * trimmed and sent as JSON with the saved bearer token. A failed status becomes an ApiException
 * built from the reply and code.
 */
package ru.zalvitor.requests.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun Api.addComment(body: String, requestId: String): RequestComment = withContext(Dispatchers.IO) {
    val payload = JSONObject().put("body", body.trim()).toString().toRequestBody(json)
    // With no token there is no session, so the call fails here before any network request is
    // made.
    val token = tokenStore.accessToken ?: throw ApiException("Нет сессии")
    val req = Request.Builder()
        .url("${Portal.baseUrl}/api/requests/$requestId/comments")
        .post(payload)
        .addHeader("Authorization", "Bearer $token")
        .addHeader("Content-Type", "application/json")
        .build()
    val res = client.newCall(req).execute()
    val text = res.body?.string().orEmpty()
    // The body is read before the status check so parseError gets the server's error text together
    // with the status code.
    if (!res.isSuccessful) throw ApiException(parseError(text, res.code))
    val comment = JSONObject(text).getJSONObject("comment")
    parseComment(comment)
}
