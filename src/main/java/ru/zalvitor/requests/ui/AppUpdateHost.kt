/*
 * Runs the app-update flow for the UI: checks the server for a newer build, downloads the APK with
 * progress, verifies its SHA-256 against the manifest and hands the file to the installer. All
 * steps share one remembered UpdateUiState, and the closing when shows exactly one dialog for it,
 * or none for Idle and Checking. Buttons in those dialogs either reset the state to Idle or call
 * startDownload again. Checks are started by two effects: an automatic one at most once, and a
 * manual one each time manualCheckTick changes to a positive value. Automatic checks stay silent
 * on failure or when no update exists, while manual ones report both.
 */
package ru.zalvitor.requests.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.security.MessageDigest
import java.util.Locale
import ru.zalvitor.requests.data.AndroidLatestRelease
import ru.zalvitor.requests.data.Api
import ru.zalvitor.requests.util.AppUpdateInstaller

/** Проверка, скачивание (с проверкой SHA-256) и установка обновлений приложения через [Api]. */
@Composable
fun AppUpdateHost(
    api: Api,
    enabled: Boolean,
    checkOnStart: Boolean = true,
    manualCheckTick: Int = 0,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Single source of truth for the flow: the check and download coroutines and every dialog
    // button write it, and the when below reads it.
    val state = remember { mutableStateOf<UpdateUiState>(UpdateUiState.Idle) }
    val downloadProgress = remember { mutableFloatStateOf(0f) }
    // Remembered, so the automatic check runs at most once while this composable stays composed,
    // even if the keys of its effect change and it relaunches.
    val startChecked = remember { mutableStateOf(false) }

    // Joins the installed versionName with the numeric code, e.g. "1.4.2" and 57 give "1.4.2
    // (57)"; it is rebuilt each time a dialog text recomposes.
    fun installed() = context.packageManager.getPackageInfo(context.packageName, 0).versionName +
        " (${AppUpdateInstaller.currentVersionCode(context)})"

    fun showAvailable(release: AndroidLatestRelease) {
        state.value = UpdateUiState.Available(release)
    }

    // Sets Checking before launching, so no dialog is shown while the request runs;
    // forceNotifyUpToDate decides whether "no update" and failures get a dialog or fall back
    // silently to Idle.
    fun checkForUpdate(forceNotifyUpToDate: Boolean) {
        state.value = UpdateUiState.Checking
        scope.launch {
            try {
                val latest = api.getAndroidLatest()
                val current = AppUpdateInstaller.currentVersionCode(context)
                // Only a strictly larger server code counts: 58 against 57 offers the update,
                // while 57 against 57, or a lower server code, is treated as up to date.
                if (latest.versionCode > current) {
                    showAvailable(latest)
                } else {
                    state.value =
                        if (forceNotifyUpToDate) UpdateUiState.UpToDate else UpdateUiState.Idle
                }
            } catch (e: Exception) {
                state.value =
                    if (forceNotifyUpToDate) {
                        UpdateUiState.Error(
                            e.message ?: "Не удалось проверить обновление",
                        )
                    } else {
                        UpdateUiState.Idle
                    }
            }
        }
    }

    fun startDownload(release: AndroidLatestRelease) {
        // Permission is checked before any network work. The permission dialog drops the release
        // and returns to Idle, so after granting it the user needs a new check to see the offer
        // again.
        if (!AppUpdateInstaller.canInstallPackages(context)) {
            state.value = UpdateUiState.NeedInstallPermission
            return
        }
        // Resets progress so a retry from the Error dialog starts from zero rather than from the
        // previous attempt's value.
        downloadProgress.floatValue = 0f
        state.value = UpdateUiState.Downloading(release, 0f)
        scope.launch {
            try {
                val file =
                    AppUpdateInstaller.apkFile(context, release.versionCode)
                // The download dialog treats p as a fraction: the bar clamps it to 0..1 and the
                // label shows p×100 truncated.
                api.downloadApk(release.apkUrl, file) { p ->
                    downloadProgress.floatValue = p
                    state.value = UpdateUiState.Downloading(release, p)
                }
                // The manifest hash is lowercased and trimmed so that uppercase hex or stray
                // spaces still match the lowercase hex computed below. A missing or blank hash
                // deletes the file and blocks installation.
                val expected = release.apkSha256?.lowercase(Locale.ROOT)?.trim()
                if (expected.isNullOrBlank()) {
                    file.delete()
                    state.value =
                        UpdateUiState.Error(
                            "В манифесте нет SHA-256 — установка отклонена.",
                            release,
                        )
                    return@launch
                }
                // SHA-256 скачанного файла в нижнем регистре (hex)
                val actual = withContext(Dispatchers.IO) {
                    // Hashing runs on the IO dispatcher because it reads the whole file with
                    // blocking I/O; 8192-byte chunks keep memory use fixed whatever the APK size.
                    val digest = MessageDigest.getInstance("SHA-256")
                    file.inputStream().use { input ->
                        val buffer = ByteArray(8192)
                        // read returns -1 at end of stream, which ends the loop; only the bytes
                        // actually read are fed to the digest.
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            digest.update(buffer, 0, read)
                        }
                    }
                    // Each of the 32 digest bytes becomes two hex digits, giving 64 characters; a
                    // negative byte such as -1 formats as "ff".
                    digest.digest().joinToString("") { "%02x".format(it) }
                }
                // On a mismatch the file is deleted so a corrupt APK is never kept. Error keeps
                // the release, so its dialog offers a retry of the download.
                if (actual != expected) {
                    file.delete()
                    state.value =
                        UpdateUiState.Error(
                            "Файл повреждён (SHA-256 не совпал). Попробуйте снова.",
                            release,
                        )
                    return@launch
                }
                // Goes back to Idle once the file is handed to the installer, which closes the
                // download dialog.
                AppUpdateInstaller.installApk(context, file)
                state.value = UpdateUiState.Idle
            } catch (e: Exception) {
                // Any failure in downloading, hashing or installing keeps the release, so this
                // error also offers Повторить.
                state.value =
                    UpdateUiState.Error(e.message ?: "Ошибка скачивания", release)
            }
        }
    }

    // Keyed on both flags, so it relaunches when either one changes; startChecked stops that from
    // causing a second automatic check.
    LaunchedEffect(enabled, checkOnStart) {
        if (!enabled || !checkOnStart || startChecked.value) return@LaunchedEffect
        startChecked.value = true
        checkForUpdate(forceNotifyUpToDate = false)
    }

    LaunchedEffect(manualCheckTick) {
        // The default tick of 0 never triggers a check. Each change to a new positive value starts
        // one that reports its result, but recomposing with the same value does not relaunch.
        if (manualCheckTick > 0 && enabled) {
            checkForUpdate(forceNotifyUpToDate = true)
        }
    }

    when (val s = state.value) {
        UpdateUiState.Idle, UpdateUiState.Checking -> Unit

        UpdateUiState.UpToDate ->
            AlertDialog(
                onDismissRequest = { state.value = UpdateUiState.Idle },
                confirmButton = {
                    TextButton(onClick = { state.value = UpdateUiState.Idle }) {
                        Text("OK")
                    }
                },
                title = { Text("Версия актуальна") },
                text = {
                    Text("У вас установлена ${installed()} — это последняя сборка с сервера.")
                },
            )

        is UpdateUiState.Available -> {
            // For a mandatory release, tapping outside does nothing and Позже is hidden, so
            // Скачать is the only way out of this dialog.
            val release = s.release
            AlertDialog(
                onDismissRequest = {
                    if (!release.mandatory) state.value = UpdateUiState.Idle
                },
                confirmButton = {
                    TextButton(onClick = { startDownload(release) }) {
                        Text("Скачать")
                    }
                },
                dismissButton = {
                    if (!release.mandatory) {
                        TextButton(onClick = { state.value = UpdateUiState.Idle }) {
                            Text("Позже")
                        }
                    }
                },
                title = {
                    Text("Доступно обновление ${release.versionName}")
                },
                text = {
                    Column {
                        Text(
                            "Установлено: ${installed()}\n" +
                                "Новая: ${release.versionName} (${release.versionCode})",
                        )
                        // Release notes appear only when the manifest provides them.
                        release.releaseNotes?.let { notes ->
                            Text(
                                notes,
                                modifier = Modifier.padding(top = 8.dp),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        if (release.mandatory) {
                            Text(
                                "Обновление обязательное.",
                                modifier = Modifier.padding(top = 8.dp),
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                },
            )
        }

        is UpdateUiState.Downloading ->
            AlertDialog(
                onDismissRequest = { },
                confirmButton = { },
                title = { Text("Скачивание ${s.release.versionName}") },
                text = {
                    Column {
                        // No dismiss action and an empty confirm slot keep this dialog open until
                        // the download coroutine changes the state.
                        LinearProgressIndicator(
                            progress = { s.progress.coerceIn(0f, 1f) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 8.dp),
                        )
                        // Uses the unclamped value and truncates it, so 0.999 shows 99 % and the
                        // label reaches 100 % only at exactly 1.0.
                        Text("${(s.progress * 100).toInt()} %")
                    }
                },
            )

        is UpdateUiState.Error ->
            AlertDialog(
                onDismissRequest = { state.value = UpdateUiState.Idle },
                confirmButton = {
                    s.release?.let { release ->
                        TextButton(onClick = { startDownload(release) }) {
                            // Errors that carry a release (download failures) get Повторить, which
                            // restarts startDownload; check failures have no release and get ОК,
                            // which only closes the dialog.
                            Text("Повторить")
                        }
                    } ?: TextButton(onClick = { state.value = UpdateUiState.Idle }) {
                        Text("ОК")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { state.value = UpdateUiState.Idle }) {
                        Text("Закрыть")
                    }
                },
                title = { Text("Ошибка обновления") },
                text = { Text(s.message) },
            )

        // Opening the settings also resets to Idle, so this dialog does not reappear when the user
        // returns.
        UpdateUiState.NeedInstallPermission ->
            AlertDialog(
                onDismissRequest = { state.value = UpdateUiState.Idle },
                confirmButton = {
                    TextButton(
                        onClick = {
                            AppUpdateInstaller.openInstallPermissionSettings(context)
                            state.value = UpdateUiState.Idle
                        },
                    ) {
                        Text("Открыть настройки")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { state.value = UpdateUiState.Idle }) {
                        Text("Отмена")
                    }
                },
                title = { Text("Нужно разрешение") },
                text = {
                    Text(
                        "Разрешите установку APK из этого приложения в настройках системы.",
                    )
                },
            )
    }
}
