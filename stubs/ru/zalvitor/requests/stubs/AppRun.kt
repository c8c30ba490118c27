// A run of the app on its stand-in host: Robolectric launches MainActivity against the portal
// stand-in on 127.0.0.1 and prints what the screen shows. Started by the README's command; not a test.
package ru.zalvitor.requests.stubs

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zalvitor.requests.MainActivity
import ru.zalvitor.requests.data.Api
import ru.zalvitor.requests.data.Portal
import ru.zalvitor.requests.data.TokenStore

@RunWith(RobolectricTestRunner::class)
class AppRun {
    private val portal = object : ExternalResource() {
        lateinit var stub: PortalStub
        override fun before() {
            // On a device Firebase's own init provider does this; under Robolectric it has not run.
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context)
            stub = PortalStub().start()
            Portal.baseUrl = stub.baseUrl
            val store = TokenStore(ApplicationProvider.getApplicationContext())
            store.clear()
            System.getProperty("app.account")?.let { store.accessToken = runBlocking { Api(store).login(it, "secret1") } }
        }
        override fun after() = stub.stop()
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(portal).around(compose)

    @Test
    fun run() {
        val settled = if (System.getProperty("app.account") == null) "Войти" else "Заявки"
        compose.waitUntil(20_000) { compose.onAllNodesWithText(settled).fetchSemanticsNodes().isNotEmpty() }
        Thread.sleep(2_000)
        compose.waitForIdle()
        println(compose.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
    }
}
