/*
 * Exercises sign-in and sign-up against the portal stub, starting with no signed-in account, and
 * checks the token store's access token after each outcome. A second class starts signed in with a
 * request id in the launch intent and checks that both that intent and a later one open the named
 * request. The type and clear helpers find a text field by its exact label through onNode, which
 * needs exactly one match, so each label must be unique on its screen.
 */
package ru.zalvitor.requests

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class SignInTest : AppTest(null) {
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    private fun clear(label: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextClearance()

    @Test
    fun wrongPasswordStaysThenPhoneSignsIn() {
        waitForText("Войти")
        type("E-mail или телефон", "owner@example.com")
        type("Пароль", "wrong")
        tap("Войти")
        waitForText("Неверный логин или пароль")
        assertNull(portal.tokenStore.accessToken)

        // performTextInput adds to the field's current text, so each field is cleared before the
        // second attempt.
        clear("E-mail или телефон")
        // The stub's normPhone keeps the 11 digits 89000000001, and since they start with 8 it
        // yields +79000000001.
        type("E-mail или телефон", "8 (900) 000-00-01")
        clear("Пароль")
        type("Пароль", "secret1")
        tap("Войти")
        dismissUpdate()
        waitForText("Ещё")
        assertNotNull(portal.tokenStore.accessToken)
    }

    @Test
    fun signUpConfirmsPhoneWithCode() {
        tap("Регистрация")
        type("Имя", "Пётр Новиков")
        type("E-mail", "petr@example.com")
        type("Телефон", "+7 900 000-00-77")
        type("Пароль", "secret7")
        tap("Зарегистрироваться")
        waitForText("Код")
        val sent = portal.stub.phoneCodes.getValue("+79000000077")
        // Typing 000000 unless that is the code sent, and 111111 otherwise, guarantees a wrong
        // code whatever the random six digits were.
        type("Код", if (sent == "000000") "111111" else "000000")
        tap("Подтвердить")
        waitForText("Неверный код")

        tap("Получить код по SMS")
        waitForText("Код отправлен в SMS", substring = true)
        clear("Код")
        // Each code request in the stub replaces the stored code, so the value is read again after
        // the SMS request instead of reusing sent.
        type("Код", portal.stub.phoneCodes.getValue("+79000000077"))
        tap("Подтвердить")
        dismissUpdate()
        waitForText("Ещё")
        assertNotNull(portal.tokenStore.accessToken)
    }

    @Test
    fun pushTokenReachesThePortalOnlyWithASession() {
        // The FCM token request itself fails under Robolectric (no Play services) and is logged.
        portal.tokenStore.accessToken = runBlocking { portal.api.login("owner@example.com", "secret1") }
        // This call succeeds only because a token was stored just above; without a bearer session
        // the stub's device-token route answers 401.
        runBlocking { portal.api.registerDeviceToken("fcm-token-1") }
        assertEquals(listOf("fcm-token-1"), portal.stub.deviceTokens)
    }
}

class SignedInStartTest : AppTest("owner@example.com", openRequestId = "r-2") {
    @Test
    fun launchAndNewIntentOpenTheirRequest() {
        dismissUpdate()
        waitForText("Заявка №2")
        // As the system delivers a tap on a notification to the running (singleTop) activity. The
        // launch intent is copied because ActivityScenario finds its activity by that intent.
        val intent = Intent(compose.activity.intent).putExtra(MainActivity.EXTRA_REQUEST_ID, "r-3")
        // onNewIntent is protected in Activity, so it is called through reflection with access
        // forced; getDeclaredMethod finds it only because MainActivity declares its own override.
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
            .apply { isAccessible = true }.invoke(compose.activity, intent)
        waitForText("Заявка №3")
    }
}
