/*
 * Lays out the top block of a photo-attach sheet. On the left is a camera cell, and on the right
 * is a 2×2 grid of up to four side photos, all sized from the available width. Selection and
 * capture state live in caller-owned MutableState values. Gallery taps add or remove URIs within
 * the remainingSlots limit. A camera tap switches captureFlow to Camera only while free slots
 * remain.
 */
package ru.zalvitor.requests.ui

import android.Manifest
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

@Composable
internal fun BoxWithConstraintsScope.PhotoAttachSheetBoxContent(
    gap: Dp,
    remainingSlots: Int,
    requestCamera: ManagedActivityResultLauncher<String, Boolean>,
    hasCameraPermission: MutableState<Boolean>,
    selected: MutableState<Set<Uri>>,
    captureFlow: MutableState<CaptureFlow>,
    sidePhotos: List<Uri>,
) {
    // The width is split into three equal columns with two gaps between them. For example,
    // maxWidth 336dp and gap 6dp give (336 − 12) / 3 = 108dp per cell.
    val cell = (maxWidth - gap * 2) / 3
    // The camera cell is as tall as the two gallery rows beside it.
    val camHeight = cell * 2 + gap
    // With the numbers above, the camera column takes 108dp and the right column takes 2·108 + 6 =
    // 222dp. That makes each side cell 108×108dp square.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(camHeight),
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.Top,
    ) {
        // Capture is allowed only if slots remain after the current selection and no capture is in
        // progress. With 2 slots and 2 selected, canTakePhoto is false.
        CameraGridCell(
            hasCameraPermission = hasCameraPermission.value,
            canTakePhoto = remainingSlots > 0 &&
                (remainingSlots - selected.value.size) > 0 &&
                captureFlow.value is CaptureFlow.Idle,
            isIdle = captureFlow.value is CaptureFlow.Idle,
            onRequestCameraPermission = remember(requestCamera) {
                {
                    // The lambda is remembered per launcher, so recompositions reuse the same
                    // callback instance.
                    requestCamera.launch(Manifest.permission.CAMERA)
                }
            },
            onCaptureClick = remember(remainingSlots) {
                {
                    // The slot count is rechecked at click time, because selected may have changed
                    // since this lambda was remembered.
                    if (remainingSlots - selected.value.size > 0) {
                        captureFlow.value = CaptureFlow.Camera
                    }
                }
            },
            modifier = Modifier
                .width(cell)
                .fillMaxHeight(),
        )
        // weight(1f) gives this column exactly the leftover width of two cells plus one gap.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(gap),
            horizontalAlignment = Alignment.Start,
        ) {
            repeat(2) { row ->
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    repeat(2) { col ->
                        val idx = row * 2 + col
                        val uri = sidePhotos.getOrNull(idx)
                        if (uri != null) {
                            val isOn = selected.value.contains(uri)
                            GalleryGridCell(
                                uri = uri,
                                isSelected = isOn,
                                canInteract = remainingSlots > 0 && (isOn || selected.value.size < remainingSlots),
                                onToggle = remember(isOn, uri, remainingSlots) {
                                    {
                                        selected.value =
                                            if (isOn) {
                                                selected.value - uri
                                            } else if (selected.value.size < remainingSlots) {
                                                selected.value + uri
                                            } else {
                                                // At the limit, for example 3 slots and 3 selected,
                                                // tapping an unselected photo leaves the set
                                                // unchanged.
                                                selected.value
                                            }
                                    }
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight(),
                                isLarge = false,
                            )
                        } else {
                            // An empty box fills the slot when there are fewer than four photos,
                            // so the grid keeps its size and spacing.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight(),
                            )
                        }
                    }
                }
            }
        }
    }
}
