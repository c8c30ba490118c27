/*
 * Decides between the signed-out forms and the signed-in tab shell, and handles navigation for the
 * signed-in part with a hand-made back stack of AppRoute values. The stack lives in remembered
 * state, and its last entry is the screen shown. With one entry, the bottom bar is visible and
 * system back is left alone; deeper entries get a back handler that pops the stack. Signing in
 * stores the token, resets the stack and sets the local loggedIn flag. Signing out resets the
 * guest form and the update tick. A request id handed in is pushed as a detail screen once and
 * then reported as handled.
 */
package ru.zalvitor.requests

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import ru.zalvitor.requests.data.Api
import ru.zalvitor.requests.ui.AnnouncementsScreen
import ru.zalvitor.requests.ui.AppUpdateHost
import ru.zalvitor.requests.ui.CreateRequestScreen
import ru.zalvitor.requests.ui.LoginScreen
import ru.zalvitor.requests.ui.MoreScreen
import ru.zalvitor.requests.ui.NotificationsScreen
import ru.zalvitor.requests.ui.RequestDetailScreen
import ru.zalvitor.requests.ui.RequestsScreen
import ru.zalvitor.requests.ui.SignupScreen

/** The request id a launch or a notification tap hands in; blank counts as none. */
fun readRequestIdExtra(intent: Intent?): String? =
    intent?.getStringExtra(MainActivity.EXTRA_REQUEST_ID)?.takeIf { it.isNotBlank() }

/**
 * These are the bottom bar items in display order. Tapping one replaces the whole stack with that
 * route, so any pushed screens are dropped.
 */
private val tabs: List<Triple<AppRoute, String, ImageVector>> = listOf(
    Triple(AppRoute.Requests, "Заявки", Icons.AutoMirrored.Filled.List),
    Triple(AppRoute.Notifications, "Уведомления", Icons.Filled.Notifications),
    Triple(AppRoute.Announcements, "Объявления", Icons.Filled.Campaign),
    Triple(AppRoute.More, "Ещё", Icons.Filled.MoreHoriz),
)

/**
 * Signed out: the guest screens, which store the token they get. Signed in: the tabs, with
 * request detail and creation pushed on top of them.
 */
@Composable
fun AppScreen(
    isLoggedIn: Boolean,
    api: Api,
    openRequestId: String?,
    onOpenHandled: () -> Unit,
    onLogout: () -> Unit,
    onSignedIn: () -> Unit,
) {
    // TokenStore is not snapshot state, so the signed-in switch lives here.
    var loggedIn by remember { mutableStateOf(isLoggedIn) }
    // This is reset to Login on sign-out, so every signed-out spell starts at the login form.
    var guest by remember { mutableStateOf(GuestScreen.Login) }
    // This survives sign-out, which is why signing in resets it. It must keep at least one route,
    // because stack.last() below throws on an empty list.
    var stack by remember { mutableStateOf(listOf<AppRoute>(AppRoute.Requests)) }
    // The More screen bumps this to ask AppUpdateHost for a manual check.
    var manualCheckTick by remember { mutableIntStateOf(0) }

    // The signed-out branch returns before the effects, the back handler and the update host are
    // composed, so none of them run without a session.
    if (!loggedIn) {
        // Both guest forms share this callback. The token is written before loggedIn flips, so the
        // signed-in screens composed next can already read it.
        val signedIn: (String) -> Unit = { token ->
            api.tokenStore.accessToken = token
            stack = listOf(AppRoute.Requests)
            loggedIn = true
            onSignedIn()
        }
        when (guest) {
            GuestScreen.Login -> LoginScreen(api, onSignedIn = signedIn, onSignup = { guest = GuestScreen.Signup })
            GuestScreen.Signup -> SignupScreen(api, onSignedIn = signedIn, onLogin = { guest = GuestScreen.Login })
        }
        return
    }

    fun push(route: AppRoute) {
        stack = stack + route
    }
    val back: () -> Unit = { stack = stack.dropLast(1) }

    // This runs on the first signed-in composition and again whenever the id changes, so an id
    // handed in while signed out opens right after sign-in. If the caller drops the id in
    // onOpenHandled, the key goes back to null, and a later tap on the same request changes the
    // key again.
    LaunchedEffect(openRequestId) {
        if (openRequestId != null) {
            push(AppRoute.Detail(openRequestId))
            onOpenHandled()
        }
    }
    // Back is enabled only with something under the top route; at a tab root the default back
    // handling applies.
    BackHandler(enabled = stack.size > 1, onBack = back)
    AppUpdateHost(api, enabled = true, checkOnStart = true, manualCheckTick = manualCheckTick)

    // For example, [Requests, Detail("42")] shows the detail screen with no bottom bar and back
    // enabled.
    val route = stack.last()
    val atRoot = stack.size == 1
    Scaffold(
        bottomBar = {
            if (atRoot) {
                NavigationBar {
                    tabs.forEach { (tab, label, icon) ->
                        NavigationBarItem(
                            selected = route == tab,
                            onClick = { stack = listOf(tab) },
                            icon = { Icon(icon, contentDescription = null) },
                            label = { Text(label) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(bottom = padding.calculateBottomPadding())) {
            when (route) {
                AppRoute.Requests -> RequestsScreen(
                    api,
                    onOpenRequest = { push(AppRoute.Detail(it)) },
                    onCreate = { push(AppRoute.Create) },
                )
                // This swaps the form for the new request's detail, so back skips the form. For
                // example, [Requests, Create] becomes [Requests, Detail(id)].
                AppRoute.Create -> CreateRequestScreen(
                    api,
                    onBack = back,
                    onCreated = { id -> stack = stack.dropLast(1) + AppRoute.Detail(id) },
                )
                is AppRoute.Detail -> RequestDetailScreen(
                    requestId = route.requestId,
                    api = api,
                    onBack = back,
                    // Every screen loads from the server when it shows, so nothing is cached here.
                    onUpdated = {},
                )
                // The caller's onLogout runs first, then the local state is reset, which
                // recomposes into the login form.
                AppRoute.More -> MoreScreen(
                    api,
                    onCheckUpdate = { manualCheckTick++ },
                    onLogout = {
                        onLogout()
                        // A tick above 0 would run a manual check as soon as the next session starts.
                        manualCheckTick = 0
                        guest = GuestScreen.Login
                        loggedIn = false
                    },
                )
                // At a tab root the back arrow is hidden, because an empty stack would break
                // stack.last().
                AppRoute.Notifications -> NotificationsScreen(
                    api,
                    onBack = back,
                    onOpenRequest = { push(AppRoute.Detail(it)) },
                    onOpenAnnouncements = { push(AppRoute.Announcements) },
                    // Screens read the active company when they open, so a switch needs no reload here.
                    onContextRefresh = {},
                    showBack = !atRoot,
                )
                // This is reached either as a tab with no arrow or pushed from Notifications with
                // an arrow.
                AppRoute.Announcements -> AnnouncementsScreen(api, onBack = back, showBack = !atRoot)
            }
        }
    }
}
