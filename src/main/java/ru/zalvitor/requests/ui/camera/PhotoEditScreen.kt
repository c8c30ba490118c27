package ru.zalvitor.requests.ui.camera

import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.hypot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.zalvitor.requests.util.MarkerStroke
import ru.zalvitor.requests.util.clampCrop
import ru.zalvitor.requests.util.cropBitmapNorm
import ru.zalvitor.requests.util.rotateBitmap

/** Редактор фото: превью и панель инструментов (обрезка, поворот, маркер). */
@Composable
fun PhotoEditDialog(
    sourceUri: Uri,
    onDone: (Uri) -> Unit,
    onDismiss: () -> Unit,
) {
    // Shows the editor as a full-screen dialog. usePlatformDefaultWidth = false removes the
    // platform width limit, and decorFitsSystemWindows = false lets the content extend under the
    // system bars. That is why PhotoEditScreen pads its top row with statusBarsPadding and its
    // bottom row with navigationBarsPadding. Taps outside do not dismiss it, so it closes only
    // through back or the editor's own buttons.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        PhotoEditScreen(
            sourceUri = sourceUri,
            onDone = onDone,
            onClose = onDismiss,
        )
    }
}

/**
 * Holds all editor state and passes EditorCanvas plain values plus callbacks. The canvas reports
 * gestures in coordinates normalized to the drawn bitmap (0..1 on each axis). This function stores
 * them, applies crop and rotation to the bitmap itself, and exports the result through
 * saveEditedPhoto.
 */
@Composable
fun PhotoEditScreen(
    sourceUri: Uri,
    onDone: (Uri) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current

    val scope = rememberCoroutineScope()

    // bitmap stays null until the load in LaunchedEffect finishes. Every tool action returns early
    // while it is null, and the send button stays disabled.
    var bitmap by remember { mutableStateOf<Bitmap?>(null) }
    var tool by remember { mutableStateOf(EditTool.None) }
    // Strokes and the stroke in progress are lists of normalized (x, y) points, so they stay in
    // place when the canvas is resized. They depend on the current bitmap's geometry, though, so
    // they are cleared whenever it is cropped or rotated.
    val strokes = remember { mutableStateOf<List<MarkerStroke>>(emptyList()) }
    val currentStroke = remember { mutableStateOf<List<Pair<Float, Float>>>(emptyList()) }
    // The crop frame is kept as fractions of image width and height. The 0.08..0.92 default leaves
    // an 8% margin on each side: on a 1000 px wide image the frame spans x = 80 to x = 920.
    var cropLeft by remember { mutableFloatStateOf(0.08f) }
    var cropTop by remember { mutableFloatStateOf(0.08f) }
    var cropRight by remember { mutableFloatStateOf(0.92f) }
    var cropBottom by remember { mutableFloatStateOf(0.92f) }
    // Set while an export runs so finishEdit cannot launch a second one.
    var saving by remember { mutableStateOf(false) }

    // System back inside the editor goes through onClose, the same path as the close button.
    BackHandler(onBack = onClose)

    // Keyed on sourceUri, so a new URI reloads from scratch. Decoding runs on the IO dispatcher,
    // and a null result shows a toast and closes the editor.
    LaunchedEffect(sourceUri) {
        bitmap = withContext(Dispatchers.IO) { loadPhotoBitmap(context, sourceUri) }
        if (bitmap == null) {
            Toast.makeText(context, "Не удалось открыть фото", Toast.LENGTH_SHORT).show()
            onClose()
        }
    }

    // Exports the current bitmap and passes the strokes state holder itself, not its value. saving
    // is set before launching, so repeated taps are ignored. On success saving is not reset, and
    // the send button stays disabled while onDone takes over. On any exception the message is
    // shown and the button is enabled again.
    fun finishEdit() {
        val exportSrc = bitmap ?: return
        if (saving) return
        saving = true
        scope.launch {
            try {
                val uri = withContext(Dispatchers.IO) {
                    saveEditedPhoto(exportSrc, context, strokes)
                }
                onDone(uri)
            } catch (e: Exception) {
                Toast.makeText(context, e.message ?: "Ошибка сохранения", Toast.LENGTH_SHORT).show()
                saving = false
            }
        }
    }

    // clampCrop adjusts the frame first, then cropBitmapNorm produces the new bitmap. If that
    // throws, return leaves bitmap, strokes and frame untouched. Only after success are strokes
    // cleared, since their normalized points referred to the uncropped image. The frame is then
    // reset and the tool goes back to None.
    fun applyCrop() {
        val src = bitmap ?: return
        val (l, t, r, b) = clampCrop(cropLeft, cropTop, cropRight, cropBottom)
        bitmap = try {
            cropBitmapNorm(src, l, t, r, b)
        } catch (e: Exception) {
            Toast.makeText(context, "Не удалось обрезать: ${e.message}", Toast.LENGTH_SHORT).show()
            return
        }
        strokes.value = emptyList()
        currentStroke.value = emptyList()
        cropLeft = 0.08f
        cropTop = 0.08f
        cropRight = 0.92f
        cropBottom = 0.92f
        tool = EditTool.None
        Toast.makeText(context, "Обрезано", Toast.LENGTH_SHORT).show()
    }

    // Unlike applyCrop this keeps the current tool, so in crop mode the frame reappears at the
    // default margins on the rotated image. Strokes are dropped because their normalized points
    // would land in the wrong place once the image axes turn.
    fun applyRotate() {
        val src = bitmap ?: return
        bitmap = rotateBitmap(src, 90f)
        strokes.value = emptyList()
        currentStroke.value = emptyList()
        cropLeft = 0.08f
        cropTop = 0.08f
        cropRight = 0.92f
        cropBottom = 0.92f
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose) {
                Text("✕", color = Color.White)
            }
            Spacer(Modifier.weight(1f))
            // Enabled only when a bitmap is loaded and no export is running; the label changes
            // while saving.
            TextButton(
                onClick = { finishEdit() },
                enabled = bitmap != null && !saving,
            ) {
                Text(
                    if (saving) "Сохранение…" else "Отправить",
                    color = Color.White,
                )
            }
        }

        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Copied into a local val so the null check smart-casts; a delegated state property
            // cannot be smart-cast.
            val bmp = bitmap
            if (bmp != null) {
                // Every frame change from the canvas goes through clampCrop before it is stored,
                // so the raw drag values never reach state. onStrokeEnd commits a stroke only if
                // it has at least two points; a plain tap yields one point and is discarded.
                EditorCanvas(
                    bitmap = bmp,
                    tool = tool,
                    strokes = strokes.value,
                    currentStroke = currentStroke.value,
                    cropLeft = cropLeft,
                    cropTop = cropTop,
                    cropRight = cropRight,
                    cropBottom = cropBottom,
                    onCropChange = { l, t, r, b ->
                        val clamped = clampCrop(l, t, r, b)
                        cropLeft = clamped[0]
                        cropTop = clamped[1]
                        cropRight = clamped[2]
                        cropBottom = clamped[3]
                    },
                    onStrokeStart = { x, y -> currentStroke.value = listOf(x to y) },
                    onStrokeMove = { x, y ->
                        currentStroke.value = currentStroke.value + (x to y)
                    },
                    onStrokeEnd = {
                        if (currentStroke.value.size >= 2) {
                            // Committed strokes are always red with width 14. On screen that width
                            // is scaled by drawW / 1000 inside EditorCanvas.
                            strokes.value = strokes.value + MarkerStroke(
                                color = android.graphics.Color.RED,
                                widthPx = 14f,
                                points = currentStroke.value,
                            )
                        }
                        currentStroke.value = emptyList()
                    },
                )
            }
        }

        // Crop controls appear only in crop mode. Cancel restores the default frame and leaves
        // crop mode without touching the bitmap.
        if (tool == EditTool.Crop) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                Text(
                    "Тяните углы или рамку",
                    color = Color.White.copy(alpha = 0.75f),
                    modifier = Modifier.padding(bottom = 4.dp),
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(
                        onClick = {
                            cropLeft = 0.08f
                            cropTop = 0.08f
                            cropRight = 0.92f
                            cropBottom = 0.92f
                            tool = EditTool.None
                        },
                    ) { Text("Отмена") }
                    // Leaves crop mode only if applyCrop succeeds; on failure the frame and mode
                    // stay as they were.
                    TextButton(
                        onClick = { applyCrop() },
                    ) { Text("Применить") }
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(vertical = 16.dp, horizontal = 12.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tapping Crop again leaves crop mode and keeps the frame values. Entering crop mode
            // always resets the frame to the default margins first.
            ToolButton(
                selected = tool == EditTool.Crop,
                icon = Icons.Filled.Crop,
                label = "Обрезка",
                onClick = {
                    if (tool == EditTool.Crop) {
                        tool = EditTool.None
                    } else {
                        cropLeft = 0.08f
                        cropTop = 0.08f
                        cropRight = 0.92f
                        cropBottom = 0.92f
                        tool = EditTool.Crop
                    }
                },
            )
            // Rotate is an immediate action rather than a mode, so it is never shown as selected.
            ToolButton(
                selected = false,
                icon = Icons.AutoMirrored.Filled.RotateRight,
                label = "Поворот",
                onClick = { applyRotate() },
            )
            // tool holds a single value, so choosing Marker also ends crop mode and hides its
            // overlay.
            ToolButton(
                selected = tool == EditTool.Marker,
                icon = Icons.Filled.Brush,
                label = "Маркер",
                onClick = {
                    tool = if (tool == EditTool.Marker) EditTool.None else EditTool.Marker
                },
            )
        }
    }
}

/**
 * An icon button with a caption underneath. selected only changes the circular background tint.
 */
@Composable
private fun ToolButton(
    selected: Boolean,
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        IconButton(
            onClick = onClick,
            modifier = Modifier
                .size(48.dp)
                .background(
                    color = if (selected) Color.White.copy(alpha = 0.25f) else Color.Transparent,
                    shape = CircleShape,
                ),
        ) {
            Icon(icon, contentDescription = label, tint = Color.White)
        }
        Text(label, color = Color.White.copy(alpha = 0.8f))
    }
}

/**
 * Fits the bitmap into the available box while keeping its aspect ratio. Draws committed strokes,
 * the stroke in progress and, in crop mode, the dimmed frame overlay. It converts drags into
 * normalized coordinates for the callbacks and keeps no editing state of its own.
 */
@Composable
private fun EditorCanvas(
    bitmap: Bitmap,
    tool: EditTool,
    strokes: List<MarkerStroke>,
    currentStroke: List<Pair<Float, Float>>,
    cropLeft: Float,
    cropTop: Float,
    cropRight: Float,
    cropBottom: Float,
    onCropChange: (Float, Float, Float, Float) -> Unit,
    onStrokeStart: (Float, Float) -> Unit,
    onStrokeMove: (Float, Float) -> Unit,
    onStrokeEnd: () -> Unit,
) {
    val density = LocalDensity.current
    // Corner handles respond within 28 dp of their centre, converted to pixels for the current
    // density: 77 px at density 2.75.
    val handleHitPx = with(density) { 28.dp.toPx() }
    // The pointerInput blocks below restart only when their geometry keys change. Without these
    // holders their lambdas would keep the crop values and callback from the moment they started;
    // the holders always return the latest values passed in.
    val cropLeftState = rememberUpdatedState(cropLeft)
    val cropTopState = rememberUpdatedState(cropTop)
    val cropRightState = rememberUpdatedState(cropRight)
    val cropBottomState = rememberUpdatedState(cropBottom)
    val onCropChangeState = rememberUpdatedState(onCropChange)

    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // coerceAtLeast(1f) keeps boxAspect and the later divisions finite if the box is measured
        // at zero size.
        val maxW = constraints.maxWidth.toFloat().coerceAtLeast(1f)
        val maxH = constraints.maxHeight.toFloat().coerceAtLeast(1f)
        val imgAspect = bitmap.width.toFloat() / bitmap.height
        val boxAspect = maxW / maxH
        // Вписываем изображение в область с сохранением пропорций
        val drawW: Float
        val drawH: Float
        // Fit by the wider ratio. A 4000×3000 bitmap (aspect 1.333) in a 1080×1600 box (aspect
        // 0.675) takes the first branch: drawW = 1080 and drawH = 810.
        if (imgAspect > boxAspect) {
            drawW = maxW
            drawH = maxW / imgAspect
        } else {
            drawH = maxH
            drawW = maxH * imgAspect
        }
        // Centres the image; one offset is always zero. In the example above offsetX = 0 and
        // offsetY = (1600 − 810) / 2 = 395.
        val offsetX = (maxW - drawW) / 2f
        val offsetY = (maxH - drawH) / 2f

        // Remembered per bitmap, so the wrapper is rebuilt only after a load, crop or rotate.
        val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }

        // Maps a canvas point to image fractions, or null outside the image. With the example
        // geometry, a touch at (540, 800) gives (0.5, 0.5).
        fun toNorm(x: Float, y: Float): Pair<Float, Float>? {
            val nx = (x - offsetX) / drawW
            val ny = (y - offsetY) / drawH
            if (nx !in 0f..1f || ny !in 0f..1f) return null
            return nx to ny
        }

        // Угол рамки под точкой касания; иначе перемещение всей рамки
        fun hitHandle(x: Float, y: Float): CropHandle {
            // Corners are checked in list order, so when a small frame puts two handles within
            // reach, the earlier one wins. A touch anywhere else, even outside the frame, selects
            // Move.
            val l = offsetX + cropLeftState.value * drawW
            val t = offsetY + cropTopState.value * drawH
            val r = offsetX + cropRightState.value * drawW
            val b = offsetY + cropBottomState.value * drawH
            val corners = listOf(
                CropHandle.TL to Offset(l, t),
                CropHandle.TR to Offset(r, t),
                CropHandle.BL to Offset(l, b),
                CropHandle.BR to Offset(r, b),
            )
            for ((handle, pt) in corners) {
                if (hypot(x - pt.x, y - pt.y) <= handleHitPx) {
                    return handle
                }
            }
            return CropHandle.Move
        }

        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    when (tool) {
                        // Touches outside the image are dropped. A drag that starts outside adds
                        // points only after it enters, appending to the empty list left by the
                        // previous end. consume keeps the drag from reaching other handlers.
                        EditTool.Marker -> Modifier.pointerInput(drawW, drawH, offsetX, offsetY) {
                            detectDragGestures(
                                onDragStart = { pos ->
                                    toNorm(pos.x, pos.y)?.let { (nx, ny) -> onStrokeStart(nx, ny) }
                                },
                                onDragEnd = { onStrokeEnd() },
                                onDrag = { change, _ ->
                                    change.consume()
                                    toNorm(change.position.x, change.position.y)?.let { (nx, ny) ->
                                        onStrokeMove(nx, ny)
                                    }
                                },
                            )
                        }
                        // active is chosen once in onDragStart and stays fixed for that drag.
                        EditTool.Crop -> Modifier.pointerInput(drawW, drawH, offsetX, offsetY, handleHitPx) {
                            var active = CropHandle.Move
                            detectDragGestures(
                                onDragStart = { pos -> active = hitHandle(pos.x, pos.y) },
                                onDrag = { change, drag ->
                                    change.consume()
                                    val dx = drag.x / drawW
                                    val dy = drag.y / drawH
                                    var l = cropLeftState.value
                                    var t = cropTopState.value
                                    var r = cropRightState.value
                                    var b = cropBottomState.value
                                    when (active) {
                                        // Drag deltas become fractions of the drawn image: 54 px
                                        // across a 1080 px wide image is 0.05. Each corner handle
                                        // moves only the two edges that met at its point in
                                        // hitHandle. The raw result may be inverted or off-image;
                                        // clampCrop in onCropChange deals with it.
                                        CropHandle.TL -> {
                                            l += dx
                                            t += dy
                                        }
                                        CropHandle.TR -> {
                                            r += dx
                                            t += dy
                                        }
                                        CropHandle.BL -> {
                                            l += dx
                                            b += dy
                                        }
                                        CropHandle.BR -> {
                                            r += dx
                                            b += dy
                                        }
                                        else -> {
                                            // Move keeps the frame's width and height and limits
                                            // the left and top edges so the frame stays within
                                            // 0..1. With l = 0.08, r = 0.92 (w = 0.84) and dx =
                                            // 0.2, l becomes min(0.28, 0.16) = 0.16 and r = 1.0.
                                            val w = r - l
                                            val h = b - t
                                            l = (l + dx).coerceAtMost(1f - w).coerceAtLeast(0f)
                                            t = (t + dy).coerceAtMost(1f - h).coerceAtLeast(0f)
                                            r = l + w
                                            b = t + h
                                        }
                                    }
                                    onCropChangeState.value(l, t, r, b)
                                },
                            )
                        }
                        else -> Modifier
                    }
                ),
        ) {
            // The image is drawn with integer offset and size, truncated from the float geometry
            // that the overlays use.
            drawImage(
                image = imageBitmap,
                dstOffset = IntOffset(offsetX.toInt(), offsetY.toInt()),
                dstSize = IntSize(drawW.toInt(), drawH.toInt()),
            )

            // Stroke width follows the displayed width as widthPx * drawW / 1000, with a floor of
            // 3 px. Width 14 at drawW 1080 gives about 15.1 px; at drawW 200 it gives 2.8 and is
            // raised to 3. The stroke in progress uses the same 14, so it looks the same once
            // committed.
            strokes.forEach { stroke ->
                strokePath(offsetX, drawW, offsetY, drawH, stroke.points, Color.Red, (stroke.widthPx * drawW / 1000f).coerceAtLeast(3f))
            }
            strokePath(offsetX, drawW, offsetY, drawH, currentStroke, Color.Red, (14f * drawW / 1000f).coerceAtLeast(3f))

            // Four bands above, below, left and right of the frame dim the image outside the crop
            // without overlapping each other. Each size is clamped at zero, so a frame touching an
            // image edge gives an empty band instead of a negative size.
            if (tool == EditTool.Crop) {
                val l = offsetX + cropLeft * drawW
                val t = offsetY + cropTop * drawH
                val r = offsetX + cropRight * drawW
                val b = offsetY + cropBottom * drawH
                val dim = Color.Black.copy(alpha = 0.55f)
                drawRect(dim, topLeft = Offset(offsetX, offsetY), size = Size(drawW, (t - offsetY).coerceAtLeast(0f)))
                drawRect(dim, topLeft = Offset(offsetX, b), size = Size(drawW, (offsetY + drawH - b).coerceAtLeast(0f)))
                drawRect(dim, topLeft = Offset(offsetX, t), size = Size((l - offsetX).coerceAtLeast(0f), (b - t).coerceAtLeast(0f)))
                drawRect(dim, topLeft = Offset(r, t), size = Size((offsetX + drawW - r).coerceAtLeast(0f), (b - t).coerceAtLeast(0f)))
                drawRect(
                    color = Color.White,
                    topLeft = Offset(l, t),
                    size = Size(r - l, b - t),
                    style = Stroke(width = 2.dp.toPx()),
                )
                // The 8 dp dots only mark the corners; the grab area is the larger 28 dp radius
                // checked in hitHandle.
                val hr = 8.dp.toPx()
                listOf(
                    Offset(l, t), Offset(r, t), Offset(l, b), Offset(r, b),
                ).forEach { c -> drawCircle(Color.White, hr, c) }
            }
        }
    }
}

/**
 * Maps normalized points back to canvas pixels and draws them as one round-capped polyline. Fewer
 * than two points draws nothing, so a stroke in progress appears only from its second point.
 */
private fun DrawScope.strokePath(
    offsetX: Float,
    drawW: Float,
    offsetY: Float,
    drawH: Float,
    points: List<Pair<Float, Float>>,
    color: Color,
    width: Float,
) {
    if (points.size < 2) return
    val path = Path()
    val first = points[0]
    path.moveTo(offsetX + first.first * drawW, offsetY + first.second * drawH)
    for (i in 1 until points.size) {
        val p = points[i]
        path.lineTo(offsetX + p.first * drawW, offsetY + p.second * drawH)
    }
    drawPath(path, color, style = Stroke(width = width, cap = StrokeCap.Round))
}
