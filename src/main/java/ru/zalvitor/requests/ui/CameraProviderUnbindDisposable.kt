package ru.zalvitor.requests.ui

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import com.google.common.util.concurrent.ListenableFuture
import kotlin.jvm.internal.Ref

/**
 * Помечает превью как отвязанное и освобождает биндинги [ProcessCameraProvider]
 * при выходе [CameraPreviewOnly] из композиции.
 */
internal class CameraProviderUnbindDisposable(
    private val unbound: Ref.BooleanRef,
    private val cameraProviderFuture: ListenableFuture<out Any?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Set first, so the flag stays true even when unbinding below fails.
        unbound.element = true
        // get() blocks until the provider is ready; a failed future or wrong result type is
        // swallowed.
        try {
            (cameraProviderFuture.get() as ProcessCameraProvider).unbindAll()
        } catch (_: Exception) {
            // Ошибки при отвязке игнорируются.
        }
    }
}
