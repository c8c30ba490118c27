package ru.zalvitor.requests.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.IOException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A marker line; points are fractions (0..1) of the bitmap's width and height. */
data class MarkerStroke(
    val color: Int,
    val widthPx: Float,
    val points: List<Pair<Float, Float>>,
)

/**
 * Draws the strokes onto the given mutable bitmap. The width is per 1000 px of bitmap width, at
 * least 3 px, as in the editor preview.
 */
fun bakeMarkers(bitmap: Bitmap, strokes: List<MarkerStroke>): Bitmap {
    val canvas = Canvas(bitmap)
    strokes.forEach { stroke ->
        val path = Path()
        stroke.points.forEachIndexed { i, (x, y) ->
            if (i == 0) path.moveTo(x * bitmap.width, y * bitmap.height) else path.lineTo(x * bitmap.width, y * bitmap.height)
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = stroke.color
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            strokeWidth = (stroke.widthPx * bitmap.width / 1000f).coerceAtLeast(3f)
        }
        canvas.drawPath(path, paint)
    }
    return bitmap
}

/** Scales down proportionally only when the longest side exceeds maxSide. */
fun scaleBitmapMaxSide(bitmap: Bitmap, maxSide: Int): Bitmap {
    val longest = maxOf(bitmap.width, bitmap.height)
    if (longest <= maxSide) return bitmap
    val k = maxSide.toFloat() / longest
    return Bitmap.createScaledBitmap(
        bitmap,
        (bitmap.width * k).roundToInt().coerceAtLeast(1),
        (bitmap.height * k).roundToInt().coerceAtLeast(1),
        true,
    )
}

/** Writes a JPEG under a unique name in cacheDir and returns its file Uri. */
fun saveBitmapToCacheJpeg(context: Context, bitmap: Bitmap): Uri {
    val file = File(context.cacheDir, "photo_${System.currentTimeMillis()}.jpg")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return Uri.fromFile(file)
}

/**
 * Keeps the crop frame inside 0..1 with left < right and top < bottom, at least 10% wide and
 * tall. The right and bottom edges are bounded first, so a left or top edge dragged past them
 * stops there.
 */
fun clampCrop(l: Float, t: Float, r: Float, b: Float): FloatArray {
    val min = 0.1f
    val right = r.coerceIn(min, 1f)
    val bottom = b.coerceIn(min, 1f)
    return floatArrayOf(l.coerceIn(0f, right - min), t.coerceIn(0f, bottom - min), right, bottom)
}

/** Crops by fractions of the width and height; throws when the frame is empty or out of range. */
fun cropBitmapNorm(src: Bitmap, l: Float, t: Float, r: Float, b: Float): Bitmap {
    val x = (l * src.width).toInt()
    val y = (t * src.height).toInt()
    return Bitmap.createBitmap(src, x, y, (r * src.width).toInt() - x, (b * src.height).toInt() - y)
}

fun rotateBitmap(src: Bitmap, degrees: Float): Bitmap =
    Bitmap.createBitmap(src, 0, 0, src.width, src.height, Matrix().apply { postRotate(degrees) }, true)

/**
 * Decodes the photo upright (EXIF orientation applied). Large photos are halved while the long
 * side stays at least 2048 px, the size the editor saves at.
 */
suspend fun loadBitmapFromUri(context: Context, uri: Uri): Bitmap = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 2048) sample *= 2
    val bitmap = resolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: throw IOException("Не удалось открыть фото")
    val degrees = resolver.openInputStream(uri)?.use { ExifInterface(it).rotationDegrees } ?: 0
    if (degrees == 0) bitmap else rotateBitmap(bitmap, degrees.toFloat())
}
