/*
 * Confirms a phone number with a code by posting JSON to the verify-phone endpoint on the IO
 * dispatcher, then stores the returned access token in tokenStore and returns it. A non-success
 * status becomes an ApiException whose message comes from parseError.
 */
package ru.zalvitor.requests.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun Api.verifyPhoneConfirm(phone: String, code: String): String = withContext(Dispatchers.IO) {
    val payload = JSONObject()
        .put("phone", phone)
        .put("code", code)
        .put("purpose", "verify_phone")
        .toString()
        .toRequestBody(json)
    val request = Request.Builder()
        .url("${Portal.baseUrl}/api/auth/verify-phone/confirm")
        .post(payload)
        .build()
    val response = client.newCall(request).execute()
    // The body is read before the status check so that error text can be parsed; a missing body
    // gives empty text.
    val text = response.body?.string().orEmpty()
    if (!response.isSuccessful) {
        throw ApiException(parseError(text, response.code))
    }
    val accessToken = JSONObject(text).getString("accessToken")
    tokenStore.accessToken = accessToken
    accessToken
}
