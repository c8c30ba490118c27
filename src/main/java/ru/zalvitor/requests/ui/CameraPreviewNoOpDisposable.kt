package ru.zalvitor.requests.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * DisposableEffectResult без действий для [CameraPreviewOnly].
 */
internal class CameraPreviewNoOpDisposable : DisposableEffectResult {
    /**
     * Nothing to release, so disposal does nothing and is harmless to call repeatedly.
     */
    override fun dispose() = Unit
}
