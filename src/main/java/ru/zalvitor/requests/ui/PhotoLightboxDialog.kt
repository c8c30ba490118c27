/*
 * Shows a list of photo sources as a full-screen black dialog with a horizontal pager, loading
 * each page's image through Coil and drawing it with ZoomableAsyncImage. PhotoLightboxDialog holds
 * all shared state: the pager position, whether the visible page is zoomed, the last zoom command
 * with a tick counter, and the delete-confirmation flag. Zoom buttons and page changes write a
 * command and bump the tick, and only the current page receives them. That page reports its zoom
 * state back, which locks swiping, hides the arrows and changes the hint. Deletion goes through a
 * confirming AlertDialog that passes the source id to onDelete and uses the caller's deleting flag
 * to lock its buttons.
 */
package ru.zalvitor.requests.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.request.ImageRequest
import kotlinx.coroutines.launch

/**
 * Renders one pager page. The request is remembered per source and context pair, so recompositions
 * caused by zoom ticks do not rebuild it. When no request can be built, the page draws nothing
 * over the black background.
 */
@Composable
private fun PhotoLightboxPage(
    source: PhotoLightboxSource,
    context: Context,
    pageKey: Any,
    zoomCommandTick: Int,
    zoomCommand: ZoomCommand?,
    onZoomedChange: (Boolean) -> Unit,
) {
    val model = remember(source, context) { buildLightboxImageRequest(context, source) }
    if (model != null) {
        ZoomableAsyncImage(
            model = model,
            contentDescription = "Фото заявки",
            resetKey = pageKey,
            zoomCommandTick = zoomCommandTick,
            zoomCommand = zoomCommand,
            onZoomedChange = onZoomedChange,
        )
    }
}

/**
 * A local URI wins over a remote URL. For example, a source with both loads the local file and
 * sends no header. The Authorization header is added only for remote loads that have a non-null
 * bearerToken, and null is returned when neither location is set.
 */
private fun buildLightboxImageRequest(context: Context, source: PhotoLightboxSource): ImageRequest? {
    val builder = ImageRequest.Builder(context).crossfade(true)
    return when {
        source.localUri != null -> builder.data(source.localUri).build()
        source.remoteUrl != null -> {
            builder.data(source.remoteUrl)
            // The results of data and addHeader are not kept, so this relies on Coil's builder
            // changing in place before build is called.
            source.bearerToken?.let { builder.addHeader("Authorization", "Bearer $it") }
            builder.build()
        }
        else -> null
    }
}

/**
 * An empty list returns before any state is created, so nothing is drawn and onDismiss is never
 * called from here.
 */
@Composable
fun PhotoLightboxDialog(
    sources: List<PhotoLightboxSource>,
    initialIndex: Int,
    onDismiss: () -> Unit,
    onDelete: ((String) -> Unit)? = null,
    deleting: Boolean = false,
) {
    if (sources.isEmpty()) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The early return for an empty list is needed, because coerceIn throws when the range is
    // 0..-1. With three sources, an initialIndex of 5 opens page 2 and -1 opens page 0.
    val startIndex = initialIndex.coerceIn(0, sources.lastIndex)
    // initialPage only matters when the state is first created. Later changes to initialIndex do
    // not move the pager.
    val pagerState = rememberPagerState(initialPage = startIndex, pageCount = { sources.size })
    var pageZoomed by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Pressing "+" twice writes the same ZoomCommand.In both times. Bumping this counter is what
    // makes the second press a new value the page can see.
    var zoomCommandTick by remember { mutableIntStateOf(0) }
    var zoomCommand by remember { mutableStateOf<ZoomCommand?>(null) }

    // Switching pages resets the zoom of the newly shown photo.
    LaunchedEffect(pagerState.currentPage) {
        // Clearing the flag here, rather than waiting for the new page to report, re-enables
        // swiping and the arrows right away. The effect also runs on first composition, so the
        // starting page gets a Reset too.
        pageZoomed = false
        zoomCommandTick++
        zoomCommand = ZoomCommand.Reset
    }

    // getOrNull yields null instead of throwing when currentPage is past the end of the list, for
    // example after the list shrinks.
    val currentSource = sources.getOrNull(pagerState.currentPage)
    // The delete button needs all four: a handler, a source, that source's own canDelete flag, and
    // an id to hand to onDelete.
    val canDeleteCurrent = onDelete != null &&
        currentSource != null &&
        currentSource.canDelete &&
        currentSource.id != null

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
        ) {
            // Swiping is off while the page is zoomed, so drag gestures pan the image instead, and
            // off for a single photo. Sources with no id are keyed by their page index.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = !pageZoomed && sources.size > 1,
                key = { page -> sources[page].id ?: page },
            ) { page ->
                // Zoom commands and zoom state only apply to the visible page.
                PhotoLightboxPage(
                    source = sources[page],
                    context = context,
                    pageKey = page,
                    zoomCommandTick = if (page == pagerState.currentPage) zoomCommandTick else 0,
                    zoomCommand = if (page == pagerState.currentPage) zoomCommand else null,
                    onZoomedChange = { zoomed ->
                        if (page == pagerState.currentPage) {
                            // Pages next to the current one are also composed off screen. This
                            // check stops their reports from changing the lock that belongs to the
                            // visible page.
                            pageZoomed = zoomed
                        }
                    },
                )
            }

            // The top bar is laid over the pager and kept below the status bar. The counter takes
            // the leftover width, which pushes the delete button to the right edge.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .align(Alignment.TopCenter)
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = "Закрыть", tint = Color.White)
                }
                // The counter is 1-based, so page index 2 of 5 reads "3 / 5". A single photo shows
                // only a plain label.
                Text(
                    text = if (sources.size > 1) "${pagerState.currentPage + 1} / ${sources.size}" else "Фото",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                )
                // The button follows whichever page is current and is greyed out while a delete is
                // running.
                if (canDeleteCurrent) {
                    IconButton(
                        onClick = { confirmDelete = true },
                        enabled = !deleting,
                    ) {
                        Icon(Icons.Default.Delete, contentDescription = "Удалить фото", tint = Color.White)
                    }
                }
            }

            // The arrows are hidden while zoomed, which matches the swipe lock, and are never
            // shown for one photo.
            if (sources.size > 1 && !pageZoomed) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.Center)
                        .padding(horizontal = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    IconButton(
                        onClick = {
                            scope.launch {
                                // The button is also disabled on page 0, and the clamp keeps the
                                // target in range regardless.
                                pagerState.animateScrollToPage((pagerState.currentPage - 1).coerceAtLeast(0))
                            }
                        },
                        modifier = Modifier
                            .size(44.dp)
                            .background(Color.Black.copy(alpha = 0.35f), CircleShape),
                        enabled = pagerState.currentPage > 0,
                    ) {
                        Icon(Icons.Default.ChevronLeft, contentDescription = "Предыдущее фото", tint = Color.White)
                    }
                    IconButton(
                        onClick = {
                            scope.launch {
                                // Clamped to lastIndex for the same reason: the button is disabled
                                // on the last page.
                                pagerState.animateScrollToPage(
                                    (pagerState.currentPage + 1).coerceAtMost(sources.lastIndex),
                                )
                            }
                        },
                        modifier = Modifier
                            .size(44.dp)
                            .background(Color.Black.copy(alpha = 0.35f), CircleShape),
                        enabled = pagerState.currentPage < sources.lastIndex,
                    ) {
                        Icon(Icons.Default.ChevronRight, contentDescription = "Следующее фото", tint = Color.White)
                    }
                }
            }

            // The zoom controls are shown for every page count and zoom state, unlike the arrows.
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 28.dp),
                shape = RoundedCornerShape(24.dp),
                color = Color.Black.copy(alpha = 0.45f),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The command and the tick are written in the same click handler, so the page
                    // reads both together at the next recomposition.
                    IconButton(
                        onClick = {
                            zoomCommand = ZoomCommand.Out
                            zoomCommandTick++
                        },
                    ) {
                        Icon(Icons.Default.Remove, contentDescription = "Уменьшить", tint = Color.White)
                    }
                    IconButton(
                        onClick = {
                            zoomCommand = ZoomCommand.In
                            zoomCommandTick++
                        },
                    ) {
                        Icon(Icons.Default.Add, contentDescription = "Увеличить", tint = Color.White)
                    }
                }
            }

            Text(
                text = when {
                    // The zoomed check comes first, so a zoomed page shows this hint even when
                    // there are several photos.
                    pageZoomed -> "Сведите пальцы или «−» · свайп между фото при обычном масштабе"
                    sources.size > 1 -> "Щипок / двойной тап — увеличить · свайп — следующее фото"
                    else -> "Щипок или двойной тап — увеличить"
                },
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 16.dp, end = 120.dp, bottom = 28.dp),
                color = Color.White.copy(alpha = 0.65f),
            )
        }
    }

    // The dialog shows only while the current page still has a source with an id. That id is the
    // one passed to onDelete, taken from the page on screen when Delete is pressed.
    if (confirmDelete && currentSource != null && currentSource.id != null) {
        AlertDialog(
            onDismissRequest = { if (!deleting) confirmDelete = false },
            title = { Text("Удалить фото?") },
            text = { Text("Фото будет удалено из заявки.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        // The confirm stays open with its spinner until the caller closes the
                        // lightbox once the delete ends.
                        onDelete?.invoke(currentSource.id)
                    },
                    enabled = !deleting,
                ) {
                    // The spinner replaces the label only while the caller reports deleting as
                    // true.
                    if (deleting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.error,
                        )
                    } else {
                        Text("Удалить", color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmDelete = false },
                    enabled = !deleting,
                ) {
                    // Cancel only clears the flag and leaves the lightbox open on the same page.
                    Text("Отмена")
                }
            },
        )
    }
}
