package ru.zalvitor.requests.ui

import androidx.compose.runtime.Composable
import ru.zalvitor.requests.data.Api

/** The user, the company and its plan, company switch, update check and sign-out. */
@Composable
fun MoreScreen(api: Api, onCheckUpdate: () -> Unit, onLogout: () -> Unit) {
    ApplyProSubScreen(title = "Ещё", onBack = {}, showBack = false) { }
}
