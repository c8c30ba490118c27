package ru.zalvitor.requests

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.google.firebase.FirebaseApp
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zalvitor.requests.data.Api
import ru.zalvitor.requests.data.Portal
import ru.zalvitor.requests.data.TokenStore
import ru.zalvitor.requests.stubs.PortalStub

/**
 * Starts the portal stand-in on 127.0.0.1, points the app at it and, for a seed account, stores
 * its token (as a sign-in would) before MainActivity starts.
 */
class PortalRule(private val account: String?) : ExternalResource() {
    lateinit var stub: PortalStub
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val tokenStore: TokenStore get() = TokenStore(context)
    val api: Api get() = Api(tokenStore)

    override fun before() {
        // On a device Firebase's own init provider does this; under Robolectric it has not run.
        if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context)
        stub = PortalStub().start()
        Portal.baseUrl = stub.baseUrl
        tokenStore.clear()
        if (account != null) tokenStore.accessToken = runBlocking { api.login(account, "secret1") }
    }

    override fun after() = stub.stop()
}

/**
 * MainActivity against a fresh stand-in, signed in as [account] (or signed out when null), launched
 * with the request id extra when [openRequestId] is given.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest(account: String?, openRequestId: String? = null) {
    val portal = PortalRule(account)
    val compose = AndroidComposeTestRule(
        ActivityScenarioRule<MainActivity>(
            Intent(Intent.ACTION_MAIN).setClassName("ru.zalvitor.requests", MainActivity::class.java.name)
                .apply { openRequestId?.let { putExtra(MainActivity.EXTRA_REQUEST_ID, it) } },
        ),
    ) { rule ->
        var activity: MainActivity? = null
        rule.scenario.onActivity { activity = it }
        activity!!
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(portal).around(compose)

    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun waitGone(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }

    fun tap(text: String, substring: Boolean = false) {
        waitForText(text, substring)
        compose.onAllNodesWithText(text, substring).onFirst().performClick()
    }

    /** The stand-in offers a newer release, so a signed-in start shows the update dialog first. */
    fun dismissUpdate() = tap("Позже")
}
