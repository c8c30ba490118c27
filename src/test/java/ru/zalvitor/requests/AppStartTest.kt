package ru.zalvitor.requests

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class AppStartTest : AppTest(null) {
    @Test
    fun splashGivesWayToSignIn() {
        waitForText("Войти")
        compose.onNodeWithText("E-mail или телефон").assertIsDisplayed()
    }
}
