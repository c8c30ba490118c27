/*
 * Checks the «Ещё» screen for the owner. It lists the account, company, role and plan. Picking «ИП
 * Бета» replaces the stored access token, so the API then reports comp-b and that company's
 * request opens. «Выйти» clears the token and shows the sign-in screen, which stays after the
 * activity is recreated.
 */
package ru.zalvitor.requests

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MoreScreenTest : AppTest("owner@example.com") {
    private fun openMore() {
        dismissUpdate()
        tap("Ещё")
        waitForText("Ольга Петрова")
    }

    /**
     * Scrolls first, since these rows may lie below the visible part of the screen.
     */
    private fun tapScrolled(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun showsUserCompanyRoleAndPlan() {
        openMore()
        listOf("owner@example.com", "ООО «Альфа Сервис»", "Владелец", "Профи").forEach {
            compose.onNodeWithText(it).assertExists()
        }
    }

    @Test
    fun switchingCompanyShowsItsData() {
        openMore()
        // Remembered to show that switching company stores a different token.
        val before = portal.tokenStore.accessToken
        tapScrolled("ИП Бета")
        waitForText("Бесплатный")
        compose.onNodeWithText("Администратор").assertExists()
        assertNotEquals(before, portal.tokenStore.accessToken)
        assertEquals("comp-b", runBlocking { portal.api.getMe().companyId })
        tap("Заявки")
        tap("Не закрывается входная дверь", substring = true)
        waitForText("Кабинет / место")
    }

    @Test
    fun signOutReturnsToSignIn() {
        openMore()
        tapScrolled("Выйти")
        waitForText("Войти")
        assertNull(portal.tokenStore.accessToken)
        // A restart stays signed out.
        compose.activityRule.scenario.recreate()
        waitForText("Войти")
    }
}
