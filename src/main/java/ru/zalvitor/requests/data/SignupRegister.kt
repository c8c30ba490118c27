/*
 * Registers a new account with an unauthenticated POST and returns the phone number the server
 * reports. The phone is trimmed and normalized first, so an invalid number fails before any
 * network call. A non-success status becomes an ApiException carrying the text from parseError.
 */
package ru.zalvitor.requests.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import ru.zalvitor.requests.util.normalizeRuPhone
import ru.zalvitor.requests.util.ruPhoneValidationMessage

/**
 * Регистрация пользователя — `POST /api/auth/signup/register` с именем, email, телефоном и паролем.
 * Возвращает телефон из ответа сервера, а если его нет — нормализованный телефон.
 */
suspend fun Api.signupRegister(
    phone: String,
    name: String,
    email: String,
    password: String,
): String = withContext(Dispatchers.IO) {
    // A null result from normalizeRuPhone rejects the input, with the message taken from
    // ruPhoneValidationMessage.
    val normalized = normalizeRuPhone(phone.trim())
        ?: throw ApiException(ruPhoneValidationMessage())
    // The email is trimmed and lowercased, but the password is sent exactly as typed.
    val body = JSONObject()
        .put("name", name.trim())
        .put("email", email.trim().lowercase())
        .put("phone", normalized)
        .put("password", password)
        .toString()
        .toRequestBody(json)
    // The request has no Authorization header because signup happens before a session exists.
    val req = Request.Builder()
        .url("${Portal.baseUrl}/api/auth/signup/register")
        .post(body)
        .build()
    client.newCall(req).execute().use { res ->
        val text = res.body?.string().orEmpty()
        if (!res.isSuccessful) throw ApiException(parseError(text, res.code))
        val o = JSONObject(text)
        // A missing or blank "phone" falls back to the normalized input, so a response of {}
        // returns the normalized value.
        o.optString("phone").takeIf { it.isNotBlank() } ?: normalized
    }
}
