/*
 * Lists the states of an app-update flow, from checking through downloading to an error or a
 * missing install permission.
 */
package ru.zalvitor.requests.ui

import ru.zalvitor.requests.data.AndroidLatestRelease

sealed interface UpdateUiState {
    data object Idle : UpdateUiState
    data object Checking : UpdateUiState
    data object UpToDate : UpdateUiState
    data class Available(val release: AndroidLatestRelease) : UpdateUiState
    data class Downloading(val release: AndroidLatestRelease, val progress: Float) : UpdateUiState
    /**
     * The release is optional, so an error may carry the release it concerns or none.
     */
    data class Error(val message: String, val release: AndroidLatestRelease? = null) : UpdateUiState
    data object NeedInstallPermission : UpdateUiState
}
