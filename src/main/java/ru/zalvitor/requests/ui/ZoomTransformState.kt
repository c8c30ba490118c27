/*
 * Keeps scale and pan offsets as Compose float state, so composables reading them recompose
 * whenever apply or reset changes them.
 */
package ru.zalvitor.requests.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

class ZoomTransformState {
    var scale by mutableFloatStateOf(1f)
    var offsetX by mutableFloatStateOf(0f)
    var offsetY by mutableFloatStateOf(0f)

    // Returns true while zoomed in; panning is only applied then, otherwise the offset is cleared.
    fun apply(newScale: Float, pan: Offset = Offset.Zero): Boolean {
        scale = newScale.coerceIn(MIN_SCALE, MAX_SCALE)
        // The 1.01 threshold treats near-1 scales as unzoomed, so apply(1.005f, pan) keeps scale
        // 1.005 but zeroes both offsets and returns false.
        if (scale > 1.01f) {
            offsetX += pan.x
            offsetY += pan.y
        } else {
            offsetX = 0f
            offsetY = 0f
        }
        return scale > 1.01f
    }

    /**
     * Restores the identity transform: scale 1 with no offset.
     */
    fun reset() {
        scale = 1f
        offsetX = 0f
        offsetY = 0f
    }
}
