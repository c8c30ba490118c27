/*
 * Unit-checks three rules behind photo handling: who may delete an attachment, the zoom and pan
 * bounds of ZoomTransformState, and the normalized crop frame from clampCrop. Each rule is called
 * directly, without any screen.
 */
package ru.zalvitor.requests

import androidx.compose.ui.geometry.Offset
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zalvitor.requests.data.AttachmentRules
import ru.zalvitor.requests.data.MeContext
import ru.zalvitor.requests.data.RequestAttachment
import ru.zalvitor.requests.ui.ZoomTransformState
import ru.zalvitor.requests.util.clampCrop

// Compose snapshot state (ZoomTransformState) reads android.os.Build, so this runs on Robolectric.
@RunWith(RobolectricTestRunner::class)
class PhotoRulesTest {
    @Test
    fun onlyAdminsOrTheUploaderDeletePhotos() {
        // The second argument, "m-1", is the member matched against the uploader given as the last
        // argument of photo().
        fun me(role: String) = MeContext(role, "m-1", null, "c", emptyList(), "open", "any", "any", 3, "any")
        fun photo(by: String?) = RequestAttachment("f", "image/jpeg", 1, "/f", "/t", by)
        assertTrue(AttachmentRules.canDelete(photo("m-9"), me("owner")))
        assertTrue(AttachmentRules.canDelete(photo(null), me("company_admin")))
        assertTrue(AttachmentRules.canDelete(photo("m-1"), me("executor")))
        assertFalse(AttachmentRules.canDelete(photo("m-9"), me("head")))
        assertFalse(AttachmentRules.canDelete(photo(null), me("executor")))
    }

    @Test
    fun zoomStaysWithin1To5AndPansOnlyWhileZoomedIn() {
        val zoom = ZoomTransformState()
        // Below base the scale clamps to 1, the pan is dropped, and apply returns false.
        assertFalse(zoom.apply(0.5f, Offset(10f, 10f)))
        assertEquals(listOf(1f, 0f, 0f), listOf(zoom.scale, zoom.offsetX, zoom.offsetY))
        // The given scale replaces the current one within 1..5 (7 becomes 5, then 2) while pans
        // add up: 10 + 5 = 15, −4 + 0 = −4.
        assertTrue(zoom.apply(7f, Offset(10f, -4f)))
        assertTrue(zoom.apply(2f, Offset(5f, 0f)))
        assertEquals(listOf(2f, 15f, -4f), listOf(zoom.scale, zoom.offsetX, zoom.offsetY))
        // Back at the base scale the image recentres.
        assertFalse(zoom.apply(1.005f))
        assertEquals(listOf(0f, 0f), listOf(zoom.offsetX, zoom.offsetY))
        zoom.apply(3f, Offset(1f, 1f))
        zoom.reset()
        assertEquals(listOf(1f, 0f, 0f), listOf(zoom.scale, zoom.offsetX, zoom.offsetY))
    }

    @Test
    fun cropFrameStaysOnTheImageAndAtLeastATenthWide() {
        // Arguments are left, top, right, bottom as fractions of the image; values outside 0..1
        // clamp to its edges.
        assertArrayEquals(floatArrayOf(0f, 0f, 1f, 1f), clampCrop(-0.3f, -1f, 1.4f, 2f), 1e-6f)
        // A corner dragged past the opposite edge stops a tenth short of it.
        assertArrayEquals(floatArrayOf(0.5f, 0.2f, 0.6f, 0.3f), clampCrop(0.9f, 0.5f, 0.6f, 0.3f), 1e-6f)
        assertArrayEquals(floatArrayOf(0f, 0f, 0.1f, 0.1f), clampCrop(0f, 0f, -1f, 0f), 1e-6f)
    }
}
