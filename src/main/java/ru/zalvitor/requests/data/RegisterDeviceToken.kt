package ru.zalvitor.requests.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Регистрация FCM‑токена устройства на бэкенде — `POST /api/me/device-tokens`.
 *
 * Платформу указываем жёстко как `android`.
 */
suspend fun Api.registerDeviceToken(fcmToken: String): Unit = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("token", fcmToken)
        .put("platform", "android")
        .toString()
        .toRequestBody(json)
    // The server response is ignored. The platform is always sent as android, whatever device
    // registers the token.
    authorizedPost("${Portal.baseUrl}/api/me/device-tokens", body)
}
