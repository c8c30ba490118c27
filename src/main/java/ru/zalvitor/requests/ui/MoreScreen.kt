/*
 * Loads the current session on first composition and shows the user, the active company with its
 * role and plan, the other companies to switch to, and the update and sign-out buttons. show() is
 * the only writer of session and planName. The initial load and a company switch both call it,
 * with the session each call returns. load drives the loading flag, switchTo drives acting, and
 * both write error.
 */
package ru.zalvitor.requests.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.zalvitor.requests.data.Api
import ru.zalvitor.requests.data.MeSession
import ru.zalvitor.requests.data.RoleLabels

/** The user, the company and its plan, company switch, update check and sign-out. */
@Composable
fun MoreScreen(api: Api, onCheckUpdate: () -> Unit, onLogout: () -> Unit) {
    var session by remember { mutableStateOf<MeSession?>(null) }
    var planName by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    var acting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Shows a session with its active company's plan; a switch hands in the session it got back.
    suspend fun show(s: MeSession) {
        session = s
        // The plan is fetched after session is set. If that fetch fails, the session stays shown
        // with the error below it. Without a context, planName becomes null and no fetch runs.
        planName = s.context?.let { api.getSubscription(it.companyId).planName }
    }

    fun load() {
        loading = true
        error = null
        scope.launch {
            try {
                show(api.getMeSession())
            } catch (e: Exception) {
                error = e.message
            } finally {
                loading = false
            }
        }
    }

    fun switchTo(companyId: String) {
        acting = true
        error = null
        scope.launch {
            try {
                show(api.switchCompany(companyId))
            } catch (e: Exception) {
                error = e.message
            } finally {
                acting = false
            }
        }
    }

    // The Unit key loads once each time this screen enters composition.
    LaunchedEffect(Unit) { load() }

    ApplyProSubScreen(title = "Ещё", onBack = {}, showBack = false) { innerPadding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val s = session
            when {
                // loading is checked first, so the spinner hides any earlier session during a
                // load.
                loading -> ApplyProScreenLoading()
                // This branch is reached only when no session was ever loaded. A null error shows
                // an empty message with a retry.
                s == null -> ApplyProScreenError(error ?: "", onRetry = { load() })
                else -> {
                    ApplyProCard {
                        ApplyProField("Имя", s.globalName)
                        ApplyProField("E-mail", s.globalEmail)
                    }
                    ApplyProCard {
                        val ctx = s.context
                        if (ctx == null) {
                            ApplyProMutedText("Нет активной компании")
                        } else {
                            ApplyProField("Компания", s.companyName ?: "—")
                            ApplyProField("Роль", RoleLabels.label(ctx.role))
                            ApplyProField("Тариф", planName ?: "—")
                        }
                    }
                    // For example, with companies A, B and C and B active, the cards show A and C.
                    // Without a context, every company is listed.
                    val others = s.companies.filter { it.id != s.context?.companyId }
                    if (others.isNotEmpty()) {
                        ApplyProSectionTitle("Сменить компанию")
                        others.forEach { c ->
                            ApplyProCard(Modifier.clickable(enabled = !acting) { switchTo(c.id) }) {
                                Text(c.name)
                                ApplyProMutedText(RoleLabels.label(c.role))
                            }
                        }
                    }
                    // A failed switch or plan fetch shows here, while the last good session stays
                    // on screen.
                    error?.let { ApplyProScreenError(it) }
                }
            }
            // Both buttons sit outside the when, so they show while loading and on error too. Only
            // sign-out is disabled during a switch.
            ApplyProPrimaryButton("Проверить обновления", onCheckUpdate, modifier = Modifier.fillMaxWidth())
            ApplyProPrimaryButton("Выйти", onLogout, enabled = !acting, modifier = Modifier.fillMaxWidth())
        }
    }
}
