/*
 * Runs the data layer's Api against the portal stub as the admin account: it creates a request,
 * reads it back in the list and in detail, adds a comment and tries a wrong password.
 */
package ru.zalvitor.requests.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zalvitor.requests.PortalRule

@RunWith(RobolectricTestRunner::class)
class ApiRoundTripTest {
    @get:Rule
    val portal = PortalRule("admin@example.com")

    @Test
    fun createdRequestAndCommentComeBackFromThePortal() = runBlocking {
        val api = portal.api
        val created = api.createRequest("Кабинет 12", "Течёт кран", "standard", listOf("d-plumb"), objectId = "o-store")
        assertTrue(api.listRequests().any { it.id == created.id && it.message == "Течёт кран" })
        // A new request gets one row per chosen department, and each row starts at status new.
        assertEquals("new", api.getRequest(created.id).departments.single().status)

        api.addComment(created.id, "Мастер будет завтра")
        assertEquals(listOf("Мастер будет завтра"), api.getRequest(created.id).comments.map { it.body })

        val wrong = runCatching { api.login("admin@example.com", "nope") }.exceptionOrNull()
        assertTrue(wrong is ApiException)
        // The assertion requires the exception to carry the stub's 401 message text.
        assertEquals("Неверный логин или пароль", wrong?.message)
    }
}
