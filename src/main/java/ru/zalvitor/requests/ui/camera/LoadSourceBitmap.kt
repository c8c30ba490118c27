package ru.zalvitor.requests.ui.camera

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import ru.zalvitor.requests.util.loadBitmapFromUri

/**
 * Delegates to loadBitmapFromUri; it suspends, so call it from a coroutine.
 */
private suspend fun loadSourceBitmap(context: Context, sourceUri: Uri): Bitmap =
    loadBitmapFromUri(context, sourceUri)
