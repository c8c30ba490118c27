package ru.zalvitor.requests.ui

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Помечает превью как отвязанное и освобождает биндинги [ProcessCameraProvider]
 * при выходе [CameraPreviewOnly] из композиции.
 */
internal class CameraProviderUnbindDisposable(
    private val unbound: AtomicBoolean,
    private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
) : DisposableEffectResult {
    override fun dispose() {
        // Set first, so the flag stays true even when unbinding below fails.
        unbound.set(true)
        // get() blocks until the provider is ready; a failed future is swallowed.
        try {
            cameraProviderFuture.get().unbindAll()
        } catch (_: Exception) {
            // Ошибки при отвязке игнорируются.
        }
    }
}
