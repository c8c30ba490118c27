/*
 * Drives the request form through the Compose UI for several seeded accounts on a tall screen.
 * Creation is checked for three accounts: the owner, whose validation messages come one at a time
 * in the order place, message, departments; a one-department company without photos; and a head,
 * whose request goes to moderation. Editing r-5 covers the same validations plus a change of
 * object. The photo test feeds the gallery sheet from OnePhotoGallery and a registered input
 * stream. It shows that a refused upload leaves one created request, whose photo is added on the
 * second press. The top-level helpers find form controls by their visible labels.
 */
package ru.zalvitor.requests

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Targets the one editable node whose text matches [label], which for these form fields is their
 * label, and replaces its whole content; passing "" clears the field, as the edit test does for
 * «Сообщение».
 */
private fun AppTest.type(label: String, text: String) =
    compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

/** The checkbox, radio button or switch in the row labelled [label]. */
private fun AppTest.toggle(label: String) {
    // Takes the vertical centre of the first node showing [label], then clicks the first
    // toggleable or selectable node whose bounds span that height; e.g. a label centred at y = 300
    // matches a checkbox spanning 280..320. Selectable is included so radio buttons match too.
    val y = compose.onAllNodesWithText(label).onFirst().fetchSemanticsNode().boundsInRoot.center.y
    compose.onAllNodes((isToggleable() or isSelectable()) and SemanticsMatcher(label) { y in it.boundsInRoot.top..it.boundsInRoot.bottom })
        .onFirst().performClick()
}

/**
 * A tall window keeps the whole form composed, so fields further down are found without scrolling.
 */
@Config(qualifiers = "w411dp-h1600dp")
class CreateRequestTest : AppTest("owner@example.com") {
    @Test
    fun ownerCreatesUrgentRequestOnChosenObjectAfterFormChecks() {
        dismissUpdate()
        tap("Создать")
        tap("Создать заявку")
        // Each submit reports the next unmet check: place, then message, then departments.
        waitForText("Укажите кабинет / место (минимум 3 символа)")
        type("Кабинет / место", "каб. 14")
        tap("Создать заявку")
        waitForText("Укажите сообщение")
        type("Сообщение", "Не закрывается окно")
        tap("Создать заявку")
        waitForText("Выберите хотя бы одно подразделение")
        tap("Выберите объект")
        tap("Склад №2 (Промышленная ул., 5)")
        toggle("Срочная")
        toggle("Сантехника")
        toggle("Уборка")
        tap("Создать заявку")
        // The created request opens on its detail with the chosen object, message, urgency and
        // departments.
        waitForText("Заявка №7")
        waitForText("Склад №2 (Промышленная ул., 5)")
        waitForText("Не закрывается окно")
        waitForText("Срочная")
        waitForText("Уборка", substring = true)
    }
}

@Config(qualifiers = "w411dp-h1600dp")
class SingleDepartmentCreateRequestTest : AppTest("b-owner@example.com") {
    @Test
    fun oneDepartmentCompanyOffersARadioAndNoPhotos() {
        dismissUpdate()
        tap("Создать")
        waitForText("На вашем тарифе фото в заявках недоступны.")
        type("Кабинет / место", "витрина")
        type("Сообщение", "Разбито стекло")
        // With one department the choice is a radio button, which toggle() matches as selectable.
        toggle("Ремонт")
        tap("Создать заявку")
        waitForText("Заявка №2")
    }
}

@Config(qualifiers = "w411dp-h1600dp")
class HeadCreateRequestTest : AppTest("head@example.com") {
    @Test
    fun headCreatesOnOwnLockedObjectWithoutUrgencyAndWaitsForModeration() {
        dismissUpdate()
        tap("Создать")
        waitForText("После отправки заявка попадёт на проверку", substring = true)
        waitForText("БЦ «Север» (ул. Ленина, 10)")
        // Counting nodes, rather than asserting on one, gives 0 when a head has no urgency option
        // at all.
        assertEquals(0, compose.onAllNodes(hasText("Срочная")).fetchSemanticsNodes().size)
        type("Кабинет / место", "кабинет 3")
        type("Сообщение", "Сломан замок")
        toggle("Электрика")
        tap("Создать заявку")
        waitForText("Заявка №7")
        // A head's request starts in moderation.
        waitForText("На модерации")
    }
}

/** The gallery the photo sheet reads: one image, id 1. */
class OnePhotoGallery : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(MediaStore.Images.Media._ID)).apply { addRow(arrayOf(1L)) }
    override fun getType(uri: Uri) = "image/jpeg"
    /**
     * Writes are refused: insert returns no URI and delete or update report 0 rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@Config(qualifiers = "w411dp-h1600dp")
class CreateRequestWithPhotoTest : AppTest("owner@example.com") {
    @Test
    fun photoPickedInTheSheetIsUploadedToTheNewRequest() {
        Robolectric.setupContentProvider(OnePhotoGallery::class.java, MediaStore.AUTHORITY)
        // Encodes a real 8×8 RGB JPEG so the picked photo decodes as an image.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        // A var read by the supplier below each time the stream opens, so reassigning it changes
        // the bytes of the next upload.
        var photo = jpeg.toByteArray()
        // Serves the content URI of gallery row 1, the id the provider returns.
        shadowOf(portal.context.contentResolver).registerInputStreamSupplier(
            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1),
        ) { ByteArrayInputStream(photo) }
        dismissUpdate()
        tap("Создать")
        tap("Выбрать фото")
        waitForText("Прикрепить (0)")
        compose.onNodeWithContentDescription("Фото из галереи").performClick()
        tap("Прикрепить (1)")
        waitForText("Выбрано: 1", substring = true)
        type("Кабинет / место", "склад")
        type("Сообщение", "Фото протечки")
        toggle("Сантехника")
        // The request is created but its photo is refused; the second press only uploads again.
        photo = ByteArray(6 shl 20)
        tap("Создать заявку")
        waitForText("Фото больше 5 МБ")
        photo = jpeg.toByteArray()
        tap("Создать заявку")
        waitForText("Заявка №7")
        // Exactly one request carries this message, so the retry did not create a second one.
        assertEquals(1, runBlocking { portal.api.listRequests() }.count { it.message == "Фото протечки" })
        val created = runBlocking { portal.api.listRequests() }.first { it.number == "7" }
        assertEquals(1, runBlocking { portal.api.getRequest(created.id) }.attachments.size)
    }
}

@Config(qualifiers = "w411dp-h1600dp")
class EditRequestTest : AppTest("owner@example.com", openRequestId = "r-5") {
    @Test
    fun ownerEditsEveryFieldAndTheDetailShowsTheNewValues() {
        dismissUpdate()
        tap("Изменить")
        waitForText("Редактировать №5")
        // «ab » is three characters yet refused, so the trailing space does not count toward the
        // minimum of 3.
        type("Кабинет / место", "ab ")
        tap("Сохранить")
        waitForText("Укажите кабинет / место (минимум 3 символа)")
        type("Кабинет / место", "кабинет 7")
        type("Сообщение", "")
        tap("Сохранить")
        waitForText("Укажите сообщение")
        type("Сообщение", "Заменить розетку")
        // Unchecking Сантехника leaves no department selected, so the next save fails on
        // departments.
        toggle("Сантехника")
        tap("Сохранить")
        waitForText("Выберите хотя бы одно подразделение")
        toggle("Электрика")
        toggle("Срочная")
        // Tapping the current object opens the picker; the second tap picks the new one.
        tap("БЦ «Север» (ул. Ленина, 10)")
        tap("Склад №2 (Промышленная ул., 5)")
        tap("Сохранить")
        waitForText("Заявка №5")
        waitForText("Склад №2 (Промышленная ул., 5)")
        waitForText("кабинет 7", substring = true)
        waitForText("Заменить розетку")
        waitForText("Срочная")
        waitForText("Электрика", substring = true)
        // Сантехника must also disappear from the detail, not only Электрика appear.
        waitGone("Сантехника", substring = true)
    }
}
