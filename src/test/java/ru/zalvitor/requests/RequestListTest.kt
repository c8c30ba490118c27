/*
 * Drives the request list screen as the owner account and checks the seeded cards and their
 * badges, that chips and dropdowns narrow the list, and that returning from a detail screen
 * reloads it. Each test calls dismissUpdate first, then waits for texts to appear or vanish before
 * the next tap.
 */
package ru.zalvitor.requests

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.annotation.Config

// A tall screen, so the filters and every seeded card are composed at once.
@Config(qualifiers = "w411dp-h1600dp")
class RequestListTest : AppTest("owner@example.com") {
    @Test
    fun listShowsEverySeededRequestWithBadges() {
        dismissUpdate()
        for (n in 1..6) waitForText("№ $n")
        waitForText("Отменена")
        waitForText("ПОВТОРНО")
        waitForText("Электрика: В работе")
    }

    @Test
    fun chipsAndDropdownsNarrowTheListThroughTheServer() {
        dismissUpdate()
        tap("Отменённые")
        // Waiting for № 6 to vanish, and not only for № 4 to show, proves the filtered answer has
        // replaced the full list.
        waitGone("№ 6")
        waitForText("№ 4")
        tap("Сбросить")
        waitForText("№ 6")
        tap("Все отделы")
        tap("Электрика")
        waitGone("№ 1")
        waitForText("№ 2")
        waitGone("№ 3")
    }

    @Test
    fun cardOpensDetailAndListReloadsOnReturnAndCreateStartsHere() {
        dismissUpdate()
        tap("№ 6")
        waitForText("Заявка №6")
        // The request is created straight through the API while the detail screen is open, so only
        // a reload on return can show it; the stub numbers it one above the highest number in its
        // company, hence № 7.
        runBlocking { portal.api.createRequest("холл", "Новая лампа", "standard", listOf("d-elec"), "o-store") }
        compose.onNodeWithContentDescription("Назад").performClick()
        waitForText("№ 7")
        tap("Создать")
        waitForText("Новая заявка")
    }
}
