/*
 * Covers the photo features of a request. PhotosTest works as an admin on r-2, on a tall screen.
 * It seeds photos through the API, fills MediaStore with gallery images whose bytes come from
 * registered streams, and answers runtime permission prompts by hand. It then attaches from the
 * sheet up to the free slots, browses and zooms in the lightbox, deletes a photo, and meets a
 * server refusal when the plan loses photos. PhotosOffPlanTest shows the section for a company
 * without photos. PhotoEditorTest runs the edit dialog alone to check the size of the JPEG it
 * produces.
 */
package ru.zalvitor.requests

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeLeft
import coil.imageLoader
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast
import ru.zalvitor.requests.ui.camera.PhotoEditDialog

/**
 * Encodes a blank w×h bitmap as JPEG at quality 90; 40×30 by default.
 */
private fun jpeg(w: Int = 40, h: Int = 30): ByteArray =
    ByteArrayOutputStream().also { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        .toByteArray()

@Config(qualifiers = "w411dp-h1600dp")
class PhotosTest : AppTest("admin@example.com", openRequestId = "r-2") {
    private val thumbs get() = compose.onAllNodesWithContentDescription("Фото заявки — нажмите для увеличения")

    /** Thumbnails take their width from the loaded image (fetched with the token). */
    private fun waitThumbs(n: Int) = compose.waitUntil(15_000) { thumbs.fetchSemanticsNodes().count { it.size.width > 0 } == n }

    // Uploads n photos straight to r-2 through the API, each as a multipart part named "files".
    private fun seed(n: Int) = runBlocking {
        portal.api.uploadAttachments("r-2", List(n) { "files" to jpeg().toRequestBody("image/jpeg".toMediaType()) })
    }

    // Inserts one image row into MediaStore and registers its content, so the sheet can both list
    // and read it.
    private fun galleryPhoto() {
        val resolver = portal.context.contentResolver
        val values = ContentValues().apply { put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg") }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        // The stream is served by the shadow: the fake provider's file descriptors need JDK module opens.
        val bytes = jpeg()
        shadowOf(resolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
    }

    /** Answers the activity's next permission request as a user who allows it. */
    private fun allow(permission: String) {
        val activity = compose.activity
        var request: ShadowActivity.IntentForResult? = null
        // Robolectric records a permission request as an activity started for result, whose intent
        // carries the requested names.
        compose.waitUntil(15_000) { request = shadowOf(activity).nextStartedActivityForResult; request != null }
        val names = request!!.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        assertEquals(listOf(permission), names.toList())
        // Granted on the application before the result is delivered, so later permission checks
        // agree with the answer.
        shadowOf(activity.application).grantPermissions(permission)
        shadowOf(activity).receiveResult(
            request!!.intent,
            Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(1)),
        )
    }

    private fun icon(description: String) =
        compose.onAllNodesWithContentDescription(description).onFirst().performClick()

    private fun openSheet() {
        dismissUpdate()
        tap("Добавить фото")
    }

    @Test
    fun sheetAsksForGalleryAndCameraThenAttachesUpToTheFreeSlots() {
        // Three seeded photos leave two free slots; the full count after attaching is 5.
        seed(3)
        repeat(3) { galleryPhoto() }
        // The notification request made at launch comes first and must be answered before the
        // gallery one is seen.
        allow(Manifest.permission.POST_NOTIFICATIONS)
        openSheet()
        allow(Manifest.permission.READ_MEDIA_IMAGES)
        // The three inserted images appear as gallery cells once reading is allowed.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Фото из галереи").fetchSemanticsNodes().size == 3 }
        // The camera cell asks first; once allowed, a capture without a camera ends in a message.
        icon("Камера")
        allow(Manifest.permission.CAMERA)
        icon("Камера")
        tap("Снять")
        compose.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "Не удалось сделать фото" }
        // Two free slots: the third photo cannot be picked.
        for (i in 0..2) compose.onAllNodesWithContentDescription("Фото из галереи")[i].performClick()
        tap("Прикрепить (2)")
        // The request reloads with all 5 photos, so no slot is left to add more.
        waitGone("Добавить фото")
        // 3 seeded + 2 attached = 5 on the server.
        assertEquals(5, runBlocking { portal.api.getRequest("r-2") }.attachments.size)
    }

    @Test
    fun thumbnailOpensLightboxWithTokenSwipesAndZooms() {
        seed(2)
        dismissUpdate()
        waitThumbs(2)
        thumbs.onFirst().performClick()
        waitForText("1 / 2")
        // The full image is fetched with the bearer token (the stand-in refuses it without one).
        compose.waitUntil(15_000) {
            // Coil's memory cache keys are the request URLs; one from the stub's base URL ending
            // in /file marks the full image as loaded.
            compose.activity.imageLoader.memoryCache!!.keys.any { it.key.startsWith(portal.stub.baseUrl) && it.key.endsWith("/file") }
        }
        val page = compose.onAllNodesWithContentDescription("Фото заявки").onFirst()
        // Swiping left moves to the second photo.
        page.performTouchInput { swipeLeft() }
        waitForText("2 / 2")
        icon("Увеличить")
        waitForText("Сведите пальцы", substring = true)
        icon("Уменьшить")
        waitForText("свайп — следующее фото", substring = true)
        // Double tap zooms in and a second one zooms back out, as the hints show.
        page.performTouchInput { doubleClick() }
        waitForText("Сведите пальцы", substring = true)
        page.performTouchInput { doubleClick() }
        waitForText("свайп — следующее фото", substring = true)
    }

    @Test
    fun adminDeletesPhotoFromLightbox() {
        seed(2)
        dismissUpdate()
        waitThumbs(2)
        thumbs.onFirst().performClick()
        icon("Удалить фото")
        waitForText("Удалить фото?")
        // Several nodes read «Удалить»; the last one is clicked to confirm.
        compose.onAllNodesWithText("Удалить").onLast().performClick()
        waitThumbs(1)
        // With one photo left, no «1 / 2» counter remains.
        waitGone("1 / 2")
        assertEquals(1, runBlocking { portal.api.getRequest("r-2") }.attachments.size)
    }

    @Test
    fun planLimitRefusalShowsItsMessage() {
        galleryPhoto()
        // Permission is granted up front, so opening the sheet raises no prompt to answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        openSheet()
        // The plan loses photos while the screen is open, so only the server refuses.
        fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!
        ((portal.stub.field("companies") as Map<*, *>)["comp-a"]!!.field("plan") as JSONObject).put("allowRequestPhotos", false)
        compose.onNodeWithContentDescription("Фото из галереи").performClick()
        tap("Прикрепить (1)")
        waitForText("Фото в заявках доступны на платном тарифе")
    }
}

class PhotosOffPlanTest : AppTest("b-owner@example.com", openRequestId = "r-b1") {
    @Test
    fun sectionSaysPhotosNeedPaidPlanAndOffersNoUpload() {
        dismissUpdate()
        waitForText("Фото доступны на платном тарифе (Настройки → Тариф).")
        // No «Добавить фото» control at all for this plan.
        assertEquals(0, compose.onAllNodesWithText("Добавить фото").fetchSemanticsNodes().size)
    }
}

@RunWith(RobolectricTestRunner::class)
class PhotoEditorTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun rotateCropAndMarkerGiveJpegOfAtMost2048() {
        val context = RuntimeEnvironment.getApplication()
        // A wide 3000×1000 source, so both the rotation and the 2048 cap show in the output size.
        val src = File(context.cacheDir, "src.jpg").apply { writeBytes(jpeg(3000, 1000)) }
        var result: Uri? = null
        // onDone receives the URI of the edited JPEG; the test waits for it below.
        compose.setContent { PhotoEditDialog(Uri.fromFile(src), onDone = { result = it }, onDismiss = {}) }
        // "Отправить" is enabled once the photo has loaded.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Отправить") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Поворот").performClick()
        compose.onNodeWithContentDescription("Обрезка").performClick()
        compose.onNodeWithText("Применить").performClick()
        compose.onNodeWithContentDescription("Маркер").performClick()
        // Draws a 160-pixel horizontal marker stroke through the centre of the last root node.
        compose.onAllNodes(isRoot()).onLast().performTouchInput { swipe(center - Offset(80f, 0f), center + Offset(80f, 0f)) }
        compose.onNodeWithText("Отправить").performClick()
        compose.waitUntil(15_000) { result != null }
        // inJustDecodeBounds reads only the size of the output, without decoding pixels.
        val out = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(result!!.path, out)
        // 3000×1000 turned to 1000×3000, cropped to 84% (840×2520), scaled to a long side of 2048.
        assertEquals(listOf(683, 2048), listOf(out.outWidth, out.outHeight))
    }
}
