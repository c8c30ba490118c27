package ru.zalvitor.requests.ui.camera

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import ru.zalvitor.requests.util.loadBitmapFromUri

/**
 * Delegates to loadBitmapFromUri; it suspends, so call it from a coroutine. Null when the photo
 * cannot be read or decoded.
 */
internal suspend fun loadPhotoBitmap(context: Context, sourceUri: Uri): Bitmap? =
    runCatching { loadBitmapFromUri(context, sourceUri) }.getOrNull()
