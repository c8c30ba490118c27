/*
 * Signs in with an email or a Russian phone number plus a password, stores the returned access
 * token in tokenStore and returns it. The other calls in this package read that stored token for
 * their Authorization header and fail without it. The login request itself carries no bearer
 * header.
 */
package ru.zalvitor.requests.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import ru.zalvitor.requests.util.normalizeRuPhone
import ru.zalvitor.requests.util.ruPhoneValidationMessage

suspend fun Api.login(loginId: String, password: String): String = withContext(Dispatchers.IO) {
    // The login ID is trimmed, but the password is sent exactly as typed.
    val normalized = loginId.trim()
    val body = JSONObject().put("password", password)
    if (normalized.contains("@")) {
        body.put("email", normalized.lowercase())
    } else {
        val phoneE164 = normalizeRuPhone(normalized) ?: throw ApiException(ruPhoneValidationMessage())
        body.put("phone", phoneE164)
    }
    val reqBody = body.toString().toRequestBody(json)

    val req = Request.Builder()
        .url("${Portal.baseUrl}/api/auth/login")
        .post(reqBody)
        .build()
    val res = client.newCall(req).execute()
    val text = res.body?.string().orEmpty()
    if (!res.isSuccessful) throw ApiException(parseError(text, res.code))
    val token = JSONObject(text).getString("accessToken")
    // The token is saved only after a successful response, so a failed login leaves any earlier
    // token in place.
    tokenStore.accessToken = token
    token
}
