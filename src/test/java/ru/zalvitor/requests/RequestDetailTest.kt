/*
 * Tests the request detail screen against the seeded portal, with one account and request per
 * class through DetailTest. The cases cover what each role sees and may do. These include phone
 * dialling and marking comments seen, executor status steps with undo, simple mode, and the
 * viewer's missing actions. They also cover repeat, moderation and cancellation with required
 * reasons, and comment adding and deletion, including server refusals. Results are checked both on
 * screen and, through serverRow or the API, on the stub portal.
 */
package ru.zalvitor.requests

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.zalvitor.requests.data.CommentsSeenStore

/**
 * Helpers shared by the detail tests. A tall screen shows the whole detail at once; only the height is set,
 * since a wider qualifier keeps a dialog with a text field from ever going idle (robolectric#8460).
 */
@Config(qualifiers = "h1600dp")
abstract class DetailTest(account: String, requestId: String) : AppTest(account, requestId) {
    /**
     * Types into the text field inside the open dialog, not the comment field on the screen behind
     * it.
     */
    fun typeInDialog(text: String) = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(text)
    /**
     * A clickable node with exactly this text inside a dialog, telling the confirm button apart
     * from the screen button of the same name that opened it.
     */
    fun dialogButton(text: String) = compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))
    /**
     * Counts matching nodes; gives 0 instead of failing when none exist.
     */
    fun count(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().size
    /**
     * Fetches the request from the portal and returns the row for [departmentId]; first() throws
     * if the request has no such department.
     */
    fun serverRow(requestId: String, departmentId: String) =
        runBlocking { portal.api.getRequest(requestId) }.departments.first { it.departmentId == departmentId }
}

class DetailViewTest : DetailTest("owner@example.com", "r-3") {
    @Test
    fun showsFieldsBadgesDepartmentsAndRepeatNoteDialsAndMarksSeen() {
        dismissUpdate()
        waitForText("Заявка №3")
        listOf(
            "БЦ «Север» (ул. Ленина, 10)", "кухня, 3 этаж", "Снова засор в раковине", "Галина Иванова",
            "ПОВТОРНО", "Сантехника", "Новая", "Уборка", "Выполнена", "Повторно: засор вернулся",
        ).forEach { waitForText(it) }
        waitForText("Та же заявка №3 снова в работе", substring = true)
        // Tapping the phone starts a dial intent, read back from the application shadow.
        tap("+79000000003")
        val dial = shadowOf(portal.context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+79000000003", dial.dataString)
        // Opening the detail records the newest comment's createdAt as seen for r-3.
        val latest = runBlocking { portal.api.getRequest("r-3") }.comments.last().createdAt
        assertEquals(latest, CommentsSeenStore(portal.context).getSeenAt("r-3"))
    }
}

class DetailExecutorStatusTest : DetailTest("executor@example.com", "r-6") {
    @Test
    fun executorUndoesAcceptWalksToDoneAndUndoesDone() {
        dismissUpdate()
        // The undo button's label continues after «(5», so it is matched as a substring.
        tap("Отменить принятие (5", substring = true)
        tap("→ Принята")
        // Only the executor's own department (Сантехника) offers a step.
        assertEquals(1, count("→", substring = true))
        tap("→ В работе")
        tap("→ Выполнена")
        tap("Отменить выполнение (60 мин)")
        waitForText("→ Выполнена")
        // Undoing «done» returns Сантехника to in_progress on the server.
        assertEquals("in_progress", serverRow("r-6", "d-plumb").status)
    }
}

class DetailSimpleModeTest : DetailTest("executor@example.com", "r-b1") {
    @Test
    fun simpleModeExecutorGoesStraightToDone() {
        dismissUpdate()
        // r-b1 belongs to ИП Бета: the executor accepts its invite, then retries the load there.
        waitForText("Заявка не найдена")
        runBlocking { portal.api.acceptInviteLoggedIn("invite-b-exec") }
        tap("Повторить")
        // In simple mode one «Выполнил» takes the department straight to done.
        tap("Выполнил")
        waitForText("Выполнена")
        assertEquals("done", serverRow("r-b1", "d-repair").status)
    }
}

class DetailViewerTest : DetailTest("viewer@example.com", "r-6") {
    @Test
    fun viewerGetsNoStatusButton() {
        dismissUpdate()
        waitForText("Сантехника")
        // The sum is 0 only if all three kinds of control are absent.
        assertEquals(0, count("→", substring = true) + count("Отменить", substring = true) + count("ПОВТОРНО"))
    }
}

class DetailRepeatTest : DetailTest("admin@example.com", "r-1") {
    @Test
    fun adminRepeatsDoneDepartmentWithComment() {
        dismissUpdate()
        // «ПОВТОРНО» opens a dialog whose comment is stored with the repeat.
        tap("ПОВТОРНО")
        typeInDialog("Снова течёт")
        dialogButton("Повторить").performClick()
        waitForText("снова в работе после ПОВТОРНО", substring = true)
        waitForText("Новая")
        waitForText("Снова течёт")
        // The repeated department is back to new on the server.
        assertEquals("new", serverRow("r-1", "d-plumb").status)
    }
}

class DetailModerationTest : DetailTest("admin@example.com", "r-5") {
    @Test
    fun adminApproves() {
        dismissUpdate()
        tap("Одобрить")
        waitGone("На модерации")
        // After approval the first status step is offered.
        waitForText("→ Принята")
    }

    @Test
    fun adminRejectsOnlyWithReason() {
        dismissUpdate()
        tap("Отклонить")
        // The confirm button stays disabled until a reason is typed.
        dialogButton("Отклонить").assertIsNotEnabled()
        typeInDialog("Не наш объект")
        dialogButton("Отклонить").performClick()
        waitForText("Причина отклонения: Не наш объект")
        waitGone("Одобрить")
    }
}

class DetailCancelTest : DetailTest("admin@example.com", "r-5") {
    @Test
    fun adminCancelsWithReasonAndNoActionsRemain() {
        dismissUpdate()
        tap("Отменить")
        dialogButton("Отменить заявку").assertIsNotEnabled()
        typeInDialog("Дубликат")
        dialogButton("Отменить заявку").performClick()
        waitForText("Причина отмены: Дубликат")
        waitForText("Отменена")
        // None of the cancel, edit, moderation or comment controls remain.
        assertEquals(0, count("Отменить") + count("Изменить") + count("Одобрить") + count("Комментарий"))
    }
}

class DetailHeadCommentTest : DetailTest("head@example.com", "r-2") {
    @Test
    fun headAddsCommentAndDeletesOwnWithinTheHour() {
        dismissUpdate()
        waitForText("Свет мигает с утра")
        // onNode needs a single match: the comment input is the only text field here.
        compose.onNode(hasSetTextAction()).performTextInput("Проверьте щиток")
        compose.onNodeWithContentDescription("Отправить").performClick()
        waitForText("Проверьте щиток")
        // The head's own two-day-old comment is past the hour: only the new one can be deleted.
        assertEquals(1, count("Удалить"))
        tap("Удалить")
        waitGone("Проверьте щиток")
    }
}

class DetailAdminCommentTest : DetailTest("admin@example.com", "r-2") {
    @Test
    fun adminDeletesAnyCommentAndServerErrorsShow() {
        dismissUpdate()
        waitForText("Свет мигает с утра")
        // The first «Удалить» removes «Свет мигает с утра», as the next line checks.
        compose.onAllNodesWithText("Удалить")[0].performClick()
        waitGone("Свет мигает с утра")
        // Someone else removes the other comment first: the server's refusal shows under the content.
        runBlocking { portal.api.deleteComment("r-2", "c-2") }
        tap("Удалить")
        waitForText("Комментарий не найден")
        // Cancelled elsewhere meanwhile: the refused comment stays typed for another try.
        runBlocking { portal.api.cancelRequest("r-2", "Дубль") }
        compose.onNode(hasSetTextAction()).performTextInput("Ещё раз проверьте")
        compose.onNodeWithContentDescription("Отправить").performClick()
        waitForText("Нет прав комментировать эту заявку")
        compose.onNode(hasSetTextAction() and hasText("Ещё раз проверьте")).assertExists()
    }
}
