/*
 * Tests the notification and announcement inboxes and invitations. Events are produced by
 * asMember, which calls the stub portal over plain HTTP with its own login, so the app only sees
 * them as new inbox items. The owner tests follow the unread count as items are opened or read
 * together. This includes an item of another company, which switches company before opening. The
 * invite tests accept or decline the executor's pending invite and check the company and token
 * afterwards.
 */
package ru.zalvitor.requests

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.annotation.Config
import ru.zalvitor.requests.data.ApiException
import ru.zalvitor.requests.data.Portal

/** One call to the stand-in as another seed member, signed in on its own (not the app's token). */
private fun asMember(email: String, method: String, path: String, body: JSONObject) {
    // Sends [body] as JSON and adds a bearer header only when [token] is given. On any non-2xx
    // status it fails through check() with the response text; otherwise it returns the response
    // parsed as JSON.
    fun send(method: String, path: String, body: JSONObject, token: String?) = OkHttpClient().newCall(
        Request.Builder().url(Portal.baseUrl + path).method(method, body.toString().toRequestBody("application/json".toMediaType()))
            .apply { token?.let { header("Authorization", "Bearer $it") } }.build(),
    ).execute().use { check(it.isSuccessful) { it.body!!.string() }; JSONObject(it.body!!.string()) }
    // Logs in as [email] first; the returned accessToken signs the actual call.
    val token = send("POST", "/api/auth/mobile/login", JSONObject().put("loginId", email).put("password", "secret1"), null)
    send(method, path, body, token.getString("accessToken"))
}

// A tall screen, so every inbox item is composed at once.
@Config(qualifiers = "w411dp-h1600dp")
class NotificationsTest : AppTest("owner@example.com") {
    @Test
    fun othersEventsListAndOpeningMarksReadAndOpensRequestOrAnnouncements() {
        dismissUpdate()
        // A comment and a status change by the admin on r-6 add two owner notifications.
        asMember("admin@example.com", "POST", "/api/requests/r-6/comments", JSONObject().put("body", "Лампы куплены"))
        asMember("admin@example.com", "PATCH", "/api/requests/r-6/departments/d-elec/status", JSONObject().put("status", "accepted"))
        tap("Уведомления")
        waitForText("Заявка №6: статус изменён")
        // 3 unread at start (see the read-all test) plus those 2 make 5.
        waitForText("Непрочитанных: 5")
        tap("Новый комментарий к заявке №6")
        waitForText("Заявка №6")
        compose.onNodeWithContentDescription("Назад").performClick()
        // Opening the comment item marked it read: 5 − 1 = 4.
        waitForText("Непрочитанных: 4")
        tap("Плановое отключение воды")
        waitForText("СРОЧНО")
        compose.onNodeWithContentDescription("Назад").assertExists()
        // Opening the announcement item also marked it read: 4 − 1 = 3 on the server.
        assertEquals(3, runBlocking { portal.api.getNotificationsInbox().unreadCount })
    }

    @Test
    fun itemOfAnotherCompanySwitchesCompanyFirst() {
        dismissUpdate()
        tap("Уведомления")
        // The owner starts on comp-a, yet opening item №1 ends with comp-b active.
        tap("Новая заявка №1")
        waitForText("Заявка №1")
        waitForText("Не закрывается входная дверь")
        assertEquals("comp-b", runBlocking { portal.api.getMe().companyId })
    }

    @Test
    fun readAllMarksCompanyItemsAndCountsDrop() {
        dismissUpdate()
        tap("Уведомления")
        waitForText("Непрочитанных: 3")
        tap("Прочитать все")
        waitGone("Прочитать все")
        waitForText("Непрочитанных: 1") // n-3 belongs to comp-b
    }

    @Test
    fun announcementsListMarksUnreadAndTapMarksRead() {
        dismissUpdate()
        tap("Объявления")
        waitForText("График уборки")
        waitForText("СРОЧНО")
        waitForText("Непрочитанных: 1")
        tap("Плановое отключение воды")
        waitGone("Непрочитанных: 1")
        assertEquals(0, runBlocking { portal.api.listAnnouncementsInbox().unreadCount })
    }
}

class InviteTest : AppTest("executor@example.com") {
    @Test
    fun acceptJoinsStoresNewTokenAndSwitches() {
        dismissUpdate()
        val before = portal.tokenStore.accessToken
        tap("Уведомления")
        tap("Вступить")
        waitGone("Приглашение в «ИП Бета»")
        // Accepting stores a new access token, with comp-b as the active company.
        assertNotEquals(before, portal.tokenStore.accessToken)
        assertEquals("comp-b", runBlocking { portal.api.getMe().companyId })
    }

    @Test
    fun declineMarksItRead() {
        dismissUpdate()
        tap("Уведомления")
        tap("Отклонить")
        waitGone("Приглашение в «ИП Бета»")
        // The invite is gone on the portal: its token no longer joins comp-b.
        assertThrows(ApiException::class.java) { runBlocking { portal.api.acceptInviteLoggedIn("invite-b-exec") } }
        assertEquals("comp-a", runBlocking { portal.api.getMe().companyId })
    }
}
