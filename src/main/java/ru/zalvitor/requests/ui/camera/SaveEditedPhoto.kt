package ru.zalvitor.requests.ui.camera

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import ru.zalvitor.requests.util.MarkerStroke
import ru.zalvitor.requests.util.bakeMarkers
import ru.zalvitor.requests.util.saveBitmapToCacheJpeg
import ru.zalvitor.requests.util.scaleBitmapMaxSide

/**
 * Bakes any marker strokes, caps the size, and writes a cached JPEG whose Uri is returned.
 */
internal suspend fun saveEditedPhoto(
    src: Bitmap,
    context: Context,
    strokes: MutableState<List<MarkerStroke>>,
): Uri {
    // Bake on a mutable ARGB copy so the source bitmap is never mutated in place.
    var out = src.takeIf { it.isMutable } ?: src.copy(Bitmap.Config.ARGB_8888, true)
    if (strokes.value.isNotEmpty()) {
        // A mutable source was reused as is, so copy before baking to keep strokes off it.
        if (out === src) out = src.copy(Bitmap.Config.ARGB_8888, true)
        out = bakeMarkers(out, strokes.value)
    }
    // Cap the long side to keep the JPEG small.
    out = scaleBitmapMaxSide(out, 2048)
    return saveBitmapToCacheJpeg(context, out)
}
