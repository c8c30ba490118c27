/*
 * Streams an update file from a URL into a local file and reports fractional progress. Before
 * connecting, the URL is parsed and must be HTTPS with an allowed host. A copy of the shared
 * client with longer timeouts then fetches it. The body is copied in 8 KB chunks, calling
 * onProgress after each chunk when the size is known.
 */
package ru.zalvitor.requests.data

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * Скачивает APK по HTTPS только с доверенного хоста в targetFile, сообщая прогресс.
 */
suspend fun Api.downloadApk(
    url: String,
    targetFile: File,
    onProgress: ((Float) -> Unit)?,
): Unit = withContext(Dispatchers.IO) {
    // A malformed URL from toHttpUrl is rethrown as ApiException, so callers see one exception
    // type.
    val httpUrl = try {
        url.toHttpUrl()
    } catch (e: Exception) {
        throw ApiException("Некорректный URL обновления")
    }
    if (httpUrl.scheme != "https") {
        throw ApiException("Обновление только по HTTPS")
    }
    val host = httpUrl.host.lowercase()
    // The host is lowercased first. It passes if it equals one of the two names or ends with the
    // dot-prefixed domain. Because of the leading dot, a name that only shares the trailing
    // letters without a dot boundary is refused.
    if (host != "api.servicedesk.example" && host != "servicedesk.example" && !host.endsWith(".servicedesk.example")) {
        throw ApiException("Недопустимый источник обновления")
    }

    targetFile.parentFile?.mkdirs()
    // newBuilder keeps the original client's settings. The five-minute read timeout applies to
    // each read, not to the whole download.
    val longTimeoutClient = client.newBuilder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.MINUTES)
        .build()
    val req = Request.Builder().url(httpUrl).get().build()
    val res = longTimeoutClient.newCall(req).execute()
    if (!res.isSuccessful) {
        res.close()
        throw ApiException("Не удалось скачать APK (HTTP ${res.code})")
    }
    val body = res.body ?: run { res.close(); throw ApiException("Пустой ответ при скачивании APK") }
    // contentLength is -1 when the server gives no length, and that turns off per-chunk progress
    // below.
    val total = body.contentLength()
    body.byteStream().use { input ->
        targetFile.outputStream().use { output ->
            val buf = ByteArray(8 * 1024)
            var readTotal = 0L
            while (true) {
                val read = input.read(buf)
                if (read < 0) break
                output.write(buf, 0, read)
                readTotal += read
                if (total > 0 && onProgress != null) {
                    // Example: with total 1,000,000 and 8,192 bytes read, the value is about
                    // 0.0082. coerceIn caps it at 1 if more bytes arrive than were announced.
                    onProgress((readTotal.toFloat() / total.toFloat()).coerceIn(0f, 1f))
                }
            }
            output.flush()
        }
    }
    // This is sent even when the size was unknown, so the caller always sees completion after a
    // successful copy.
    onProgress?.invoke(1f)
}
