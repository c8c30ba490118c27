/*
 * Starts the app behind a system splash, builds the Compose UI and keeps this device's push token
 * registered with the backend while a user is signed in. onCreate creates TokenStore and an Api
 * built on it, asks for the notification permission on Android 13 and later, then gives AppScreen
 * the login state, the Api and any request id taken from the launching intent. That id lives in
 * pendingOpenRequestId, which onNewIntent overwrites and AppScreen clears through onOpenHandled.
 * registerFcm fetches the Firebase token and posts it through the Api on an IO coroutine.
 */
package ru.zalvitor.requests

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.zalvitor.requests.data.Api
import ru.zalvitor.requests.data.TokenStore
import ru.zalvitor.requests.ui.SplashOverlay
import ru.zalvitor.requests.ui.theme.ApplyProColors
import ru.zalvitor.requests.ui.theme.ApplyProTheme

class MainActivity : ComponentActivity() {

    companion object {
        private const val TAG = "MainActivity"
        const val EXTRA_REQUEST_ID = "request_id"
    }

    private lateinit var tokenStore: TokenStore
    private lateinit var api: Api
    /**
     * Compose state, so setting it from onCreate or onNewIntent recomposes AppScreen with the new
     * id; null means there is nothing to open.
     */
    private val pendingOpenRequestId = mutableStateOf<String?>(null)

    /**
     * Пока true — системный splash остаётся на экране.
     */
    private var keepSystemSplash = true

    private val requestNotifPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted && tokenStore.accessToken != null) registerFcm() }

    override fun onCreate(savedInstanceState: Bundle?) {
        val splash = installSplashScreen()
        // The condition is re-checked while the splash shows, so the splash stays until the
        // LaunchedEffect below sets keepSystemSplash to false.
        splash.setKeepOnScreenCondition { keepSystemSplash }
        super.onCreate(savedInstanceState)
        tokenStore = TokenStore(this)
        api = Api(tokenStore)

        pendingOpenRequestId.value = readRequestIdExtra(intent)

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); on older
        // versions no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestNotifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // Registers without waiting for the permission result; on later launches, with the
        // permission already granted, this is the call that registers.
        if (tokenStore.accessToken != null) registerFcm()

        setContent {
            ApplyProTheme {
                // Показываем Compose-сплэш ещё 400 мс, затем убираем оба сплэша.
                var showComposeSplash by remember { mutableStateOf(true) }
                LaunchedEffect(Unit) {
                    delay(400)
                    showComposeSplash = false
                    // Both flags drop together after 400 ms, so the system splash and the overlay
                    // go away at the same time.
                    keepSystemSplash = false
                }

                Box(modifier = Modifier.fillMaxSize()) {
                    Surface(modifier = Modifier.fillMaxSize(), color = ApplyProColors.background) {
                        AppScreen(
                            isLoggedIn = tokenStore.accessToken != null,
                            api = api,
                            openRequestId = pendingOpenRequestId.value,
                            onOpenHandled = { pendingOpenRequestId.value = null },
                            onLogout = {
                                tokenStore.clear()
                            },
                            onSignedIn = { registerFcm() },
                        )
                    }
                    // Накладываем Compose-сплэш поверх интерфейса — через короткое окно исчезает.
                    if (showComposeSplash) {
                        SplashOverlay()
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this one rather than the launch intent.
        setIntent(intent)
        pendingOpenRequestId.value = readRequestIdExtra(intent)
    }

    private fun registerFcm() {
        // This guard lets callers invoke registerFcm without checking login first.
        if (tokenStore.accessToken == null) return
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "FCM token failed", task.exception)
                return@addOnCompleteListener
            }
            // A successful task with a null result is dropped without logging.
            val fcm = task.result ?: return@addOnCompleteListener
            lifecycleScope.launch(Dispatchers.IO) {
                // runCatching keeps a network failure from crashing the coroutine; the failure is
                // only logged and never retried.
                runCatching { api.registerDeviceToken(fcm) }
                    .onFailure { Log.w(TAG, "registerDeviceToken failed", it) }
            }
        }
    }
}
