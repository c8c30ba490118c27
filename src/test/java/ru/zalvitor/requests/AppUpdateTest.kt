/*
 * Exercises the update check and download through the UI against portal.stub. The first test
 * answers the update offered at startup with «Позже». It then raises the installed version code to
 * 34, so a manual check from «Ещё» reports the version as current. Finally it stops the stub, so
 * the next check ends in an error. The second test starts from the startup offer. Without install
 * permission, «Скачать» leads to the unknown-sources settings. With permission, the APK is saved
 * and an install intent is started. After one served byte is changed, the checksum mismatch
 * deletes the file and offers a retry.
 */
package ru.zalvitor.requests

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.zalvitor.requests.stubs.PortalStub
import ru.zalvitor.requests.util.AppUpdateInstaller

class AppUpdateTest : AppTest("owner@example.com") {
    /**
     * Robolectric shadow of the application; activities started from the app context queue here
     * and are drained by nextStartedActivity.
     */
    private val app get() = shadowOf(portal.context as Application)

    private fun openMore() {
        tap("Ещё")
        waitForText("Ольга Петрова")
    }

    private fun checkNow() = compose.onNodeWithText("Проверить обновления").performScrollTo().performClick()

    @Test
    fun checksAtStartAndOnDemand() {
        waitForText("Доступно обновление 0.1.33")
        compose.onNodeWithText("Исправления и улучшения").assertExists()
        tap("Позже")
        // The installed build becomes the server's latest, so a check finds nothing newer.
        shadowOf(portal.context.packageManager).getInternalMutablePackageInfo(portal.context.packageName).longVersionCode = 34
        openMore()
        checkNow()
        waitForText("Версия актуальна")
        tap("OK")
        waitGone("Версия актуальна")
        portal.stub.stop()
        checkNow()
        waitForText("Ошибка обновления")
    }

    @Test
    fun downloadsChecksAndInstalls() {
        tap("Скачать")
        tap("Открыть настройки")
        // Also holds the notification permission request from the start.
        val started = generateSequence { app.nextStartedActivity }.toList()
        assertTrue(started.any { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES })

        shadowOf(portal.context.packageManager).setCanRequestPackageInstalls(true)
        openMore()
        checkNow()
        tap("Скачать")
        // The download runs in the background, so the install activity may start only after some
        // seconds.
        compose.waitUntil(15_000) { app.peekNextStartedActivity() != null }
        val install = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        val apk = AppUpdateInstaller.apkFile(portal.context, 34)
        assertTrue(apk.length() > 0)

        // The stand-in now serves other bytes than the SHA-256 it announces.
        val bytes = PortalStub::class.java.getDeclaredField("apk").apply { isAccessible = true }.get(portal.stub) as ByteArray
        // Adding 1 changes the content without changing its length, so only the digest check can
        // catch it.
        bytes[0] = (bytes[0] + 1).toByte()
        checkNow()
        tap("Скачать")
        waitForText("SHA-256 не совпал", substring = true)
        compose.onNodeWithText("Повторить").assertExists()
        assertFalse(apk.exists())
    }
}
