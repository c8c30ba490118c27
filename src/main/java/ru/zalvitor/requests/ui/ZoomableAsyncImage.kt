/*
 * Shows a Coil-loaded image that the user can zoom and pan, drawing it through a graphics layer
 * whose scale and translation come from one remembered ZoomTransformState. Three sources change
 * that state: a reset key, an external zoom command paired with a tick, and two pointer handlers
 * for double tap and for pinch or one-finger drag. Each change passes the result of apply, or
 * false after a reset, to onZoomedChange.
 */
package ru.zalvitor.requests.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import coil.request.ImageRequest

internal const val MIN_SCALE = 1f
internal const val MAX_SCALE = 5f
private const val DOUBLE_TAP_SCALE = 2.5f

@Composable
fun ZoomableAsyncImage(
    model: ImageRequest,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    resetKey: Any? = null,
    zoomCommandTick: Int = 0,
    zoomCommand: ZoomCommand? = null,
    onZoomedChange: (Boolean) -> Unit = {},
) {
    // Remembered once per composition, so the state survives recomposition, and the pointerInput
    // blocks keyed on it keep running instead of restarting.
    val zoom = remember { ZoomTransformState() }

    // Also runs on first composition, so the caller receives false once at start; each new
    // resetKey clears any zoom and pan.
    LaunchedEffect(resetKey) {
        zoom.reset()
        onZoomedChange(false)
    }

    // The tick is part of the key so that issuing the same command twice, such as In then In,
    // relaunches the effect; keyed on zoomCommand alone, a repeat would do nothing.
    LaunchedEffect(zoomCommandTick, zoomCommand) {
        when (zoomCommand) {
            ZoomCommand.In -> onZoomedChange(zoom.apply(zoom.scale * 1.35f))
            ZoomCommand.Out -> {
                // Example: at scale 1.3, 1.3 / 1.35 is about 0.96, which is below 1.05, so the
                // state resets rather than applying a scale near 1.
                val target = zoom.scale / 1.35f
                if (target <= MIN_SCALE + 0.05f) {
                    zoom.reset()
                    onZoomedChange(false)
                } else {
                    onZoomedChange(zoom.apply(target))
                }
            }
            ZoomCommand.Reset -> {
                zoom.reset()
                onZoomedChange(false)
            }
            null -> Unit
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(zoom) {
                // Double tap toggles: any scale above 1.01 resets, otherwise the scale jumps
                // straight to 2.5.
                detectTapGestures(
                    onDoubleTap = {
                        val current = zoom.scale
                        if (current > MIN_SCALE + 0.01f) {
                            zoom.reset()
                            onZoomedChange(false)
                        } else {
                            onZoomedChange(zoom.apply(DOUBLE_TAP_SCALE))
                        }
                    },
                )
            }
            .pointerInput(zoom) {
                awaitEachGesture {
                    // requireUnconsumed = false lets this handler start even when the tap detector
                    // above has already consumed the down event; the loop below runs until every
                    // pointer is lifted.
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val event = awaitPointerEvent()
                        val pressedChanges = event.changes.filter { it.pressed }
                        when {
                            pressedChanges.size >= 2 -> {
                                // calculateZoom gives the ratio of finger spread between events
                                // and calculatePan gives the centroid movement; consuming the
                                // changes keeps other handlers from acting on them.
                                val zoomChange = event.calculateZoom()
                                val panChange = event.calculatePan()
                                pressedChanges.forEach { it.consume() }
                                onZoomedChange(
                                    zoom.apply(
                                        newScale = zoom.scale * zoomChange,
                                        pan = panChange,
                                    ),
                                )
                            }
                            // A single finger pans only while the image is zoomed in.
                            pressedChanges.size == 1 && zoom.scale > MIN_SCALE + 0.01f -> {
                                val change = pressedChanges[0]
                                if (change.positionChanged()) {
                                    // Example: a finger moving from (100, 50) to (110, 45) gives a
                                    // pan of (10, -5) at unchanged scale.
                                    val delta = change.position - change.previousPosition
                                    change.consume()
                                    onZoomedChange(
                                        zoom.apply(
                                            newScale = zoom.scale,
                                            pan = delta,
                                        ),
                                    )
                                }
                            }
                        }
                    } while (event.changes.any { it.pressed })
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        AsyncImage(
            model = model,
            contentDescription = contentDescription,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // These are draw-time transforms, so layout is unaffected: ContentScale.Fit
                    // sizes the image first, and the scale multiplies that fitted size.
                    scaleX = zoom.scale
                    scaleY = zoom.scale
                    translationX = zoom.offsetX
                    translationY = zoom.offsetY
                },
            contentScale = ContentScale.Fit,
        )
    }
}
