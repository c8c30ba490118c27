/*
 * The signed-out forms for login and sign-up, sharing the scrolling GuestForm layout and
 * single-line GuestField inputs. Each form keeps its own field, acting and error state. While
 * acting, inputs and buttons are disabled, so a second request cannot start. A thrown exception's
 * message becomes the error shown under the form. Sign-up runs in two steps inside one composable:
 * register and request a code, then confirm the code. The token from login or from confirm goes to
 * onSignedIn, which stores it.
 */
package ru.zalvitor.requests.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.zalvitor.requests.data.Api
import ru.zalvitor.requests.util.normalizeRuPhone
import ru.zalvitor.requests.util.ruPhoneValidationMessage

/** A guest form: title bar, fields, the error and the actions, scrolling as one column. */
@Composable
private fun GuestForm(title: String, error: String?, content: @Composable () -> Unit) {
    // These forms have no back arrow, so onBack is a no-op.
    ApplyProSubScreen(title = title, onBack = {}, showBack = false) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            content()
            // The error is placed after the content, below the actions. An exception without a
            // message leaves error null, so nothing is shown.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

@Composable
private fun GuestField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // KeyboardType.Password also masks the text; every other type is shown in plain.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        enabled = enabled,
        singleLine = true,
        visualTransformation = if (keyboardType == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Sign-in with e-mail or phone; the caller stores the token it gets. */
@Composable
fun LoginScreen(api: Api, onSignedIn: (String) -> Unit, onSignup: () -> Unit) {
    var loginId by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var acting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    GuestForm("Вход", error) {
        // The Email keyboard is used because the same field takes either an e-mail or a phone.
        GuestField(loginId, { loginId = it }, "E-mail или телефон", !acting, KeyboardType.Email)
        GuestField(password, { password = it }, "Пароль", !acting, KeyboardType.Password)
        ApplyProPrimaryButton(
            text = if (acting) "Вход…" else "Войти",
            onClick = {
                acting = true
                error = null
                scope.launch {
                    try {
                        // The login id is trimmed but the password is sent exactly as typed. A
                        // failure here or inside onSignedIn ends in the catch.
                        onSignedIn(api.login(loginId.trim(), password))
                    } catch (e: Exception) {
                        error = e.message
                    } finally {
                        // acting is cleared even after success, since by then AppScreen has
                        // swapped in the signed-in screens.
                        acting = false
                    }
                }
            },
            enabled = !acting && loginId.isNotBlank() && password.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
        )
        TextButton(onClick = onSignup, enabled = !acting) { Text("Регистрация") }
    }
}

/** Sign-up, then the phone is confirmed with a code; the caller stores the token confirm returns. */
@Composable
fun SignupScreen(api: Api, onSignedIn: (String) -> Unit, onLogin: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // The normalized phone once the account is registered and a code was requested.
    var confirmPhone by remember { mutableStateOf<String?>(null) }
    var acting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // The shared wrapper for the sign-up calls. It marks the form acting, clears the error, turns
    // any exception into error, and clears acting in finally. The scope belongs to this
    // composition, so leaving the screen cancels the call.
    fun run(block: suspend () -> Unit) {
        acting = true
        error = null
        scope.launch {
            try {
                block()
            } catch (e: Exception) {
                error = e.message
            } finally {
                acting = false
            }
        }
    }

    GuestForm("Регистрация", error) {
        // A local copy, so the callbacks below capture a non-null phone.
        val target = confirmPhone
        if (target == null) {
            GuestField(name, { name = it }, "Имя", !acting)
            GuestField(email, { email = it }, "E-mail", !acting, KeyboardType.Email)
            GuestField(phone, { phone = it }, "Телефон", !acting, KeyboardType.Phone)
            GuestField(password, { password = it }, "Пароль", !acting, KeyboardType.Password)
            ApplyProPrimaryButton(
                text = "Зарегистрироваться",
                onClick = {
                    val normalized = normalizeRuPhone(phone)
                    if (normalized == null) {
                        // An invalid phone is reported locally, without any network call.
                        error = ruPhoneValidationMessage()
                    } else {
                        // confirmPhone is set only after both calls return, so a failure in either
                        // keeps the first step shown with the error.
                        run {
                            // The normalized phone is sent, not the raw text typed.
                            api.signupRegister(name, email, normalized, password)
                            api.verifyPhoneRequest(normalized)
                            confirmPhone = normalized
                            info = "Мы позвоним на $normalized: введите код из звонка"
                        }
                    }
                },
                enabled = !acting && name.isNotBlank() && email.isNotBlank() && phone.isNotBlank() && password.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
            )
            TextButton(onClick = onLogin, enabled = !acting) { Text("Уже есть аккаунт? Войти") }
        } else {
            // info tells how the code comes and is rewritten when an SMS is asked for.
            info?.let { ApplyProMutedText(it) }
            GuestField(code, { code = it }, "Код", !acting, KeyboardType.Number)
            // Confirms with the stored phone and the entered code; the returned token goes to
            // onSignedIn.
            ApplyProPrimaryButton(
                text = "Подтвердить",
                onClick = { run { onSignedIn(api.verifyPhoneConfirm(target, code)) } },
                enabled = !acting && code.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            )
            TextButton(
                onClick = {
                    run {
                        // On success the hint is rewritten to say the code went by SMS.
                        api.verifyPhoneRequestSms(target, "sms")
                        info = "Код отправлен в SMS на $target"
                    }
                },
                enabled = !acting,
            ) { Text("Получить код по SMS") }
        }
    }
}
