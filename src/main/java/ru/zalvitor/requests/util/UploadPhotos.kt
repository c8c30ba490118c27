package ru.zalvitor.requests.util

import android.content.Context
import android.net.Uri
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import ru.zalvitor.requests.data.Api
import ru.zalvitor.requests.data.ApiException

/**
 * Reads every photo, then sends them all in one request, each as a "files" form field. A photo over
 * 5 MB stops the upload before anything is sent, as the picker promises "макс. 5 МБ каждое".
 */
suspend fun uploadPhotosForRequest(api: Api, context: Context, requestId: String, uris: List<Uri>) {
    val parts = withContext(Dispatchers.IO) {
        uris.map { uri ->
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IOException("Не удалось прочитать фото")
            if (bytes.size > 5 * 1024 * 1024) throw ApiException("Фото больше 5 МБ")
            val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
            "files" to bytes.toRequestBody(mime.toMediaTypeOrNull())
        }
    }
    api.uploadAttachments(requestId, parts)
}
