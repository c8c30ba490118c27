package ru.zalvitor.requests.ui

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import ru.zalvitor.requests.ui.camera.PhotoEditDialog
import ru.zalvitor.requests.ui.theme.ApplyProColors

/** Camera step of the attach sheet: Camera shows the full-screen shutter, Edit the captured photo. */
internal sealed interface CaptureFlow {
    object Idle : CaptureFlow
    object Camera : CaptureFlow
    data class Edit(val uri: Uri) : CaptureFlow
}

/**
 * Bottom sheet with the camera cell and the newest gallery photos. A pick (the selection, or a
 * captured and edited photo with the selection) goes to onPick, and then the sheet closes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoAttachSheet(
    slotsLeft: Int,
    onDismiss: () -> Unit,
    onPick: (List<Uri>) -> Unit,
) {
    val context = LocalContext.current
    val hasCameraPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED,
        )
    }
    val requestCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        hasCameraPermission.value = it
    }
    val selected = remember { mutableStateOf<Set<Uri>>(emptySet()) }
    val captureFlow = remember { mutableStateOf<CaptureFlow>(CaptureFlow.Idle) }
    val sidePhotos = remember { mutableStateOf(recentGalleryPhotos(context, 4)) }
    // The gallery needs the media permission: asked when the sheet opens, the grid fills on grant.
    val mediaPermission =
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
    val requestMedia = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) sidePhotos.value = recentGalleryPhotos(context, 4)
    }
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(context, mediaPermission) != PackageManager.PERMISSION_GRANTED) {
            requestMedia.launch(mediaPermission)
        }
    }

    fun pick(uris: List<Uri>) {
        onPick(uris)
        onDismiss()
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(horizontal = 16.dp).navigationBarsPadding()) {
            BoxWithConstraints {
                PhotoAttachSheetBoxContent(4.dp, slotsLeft, requestCamera, hasCameraPermission, selected, captureFlow, sidePhotos.value)
            }
            ApplyProPrimaryButton(
                text = "Прикрепить (${selected.value.size})",
                onClick = { pick(selected.value.toList()) },
                enabled = selected.value.isNotEmpty(),
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            )
        }
    }

    when (val flow = captureFlow.value) {
        CaptureFlow.Idle -> Unit
        CaptureFlow.Camera -> {
            val imageCapture = remember { ImageCapture.Builder().build() }
            Dialog(
                onDismissRequest = { captureFlow.value = CaptureFlow.Idle },
                properties = DialogProperties(usePlatformDefaultWidth = false),
            ) {
                Box(Modifier.fillMaxSize().background(Color.Black)) {
                    CameraPreviewOnly(Modifier.fillMaxSize(), imageCapture)
                    ApplyProPrimaryButton(
                        text = "Снять",
                        onClick = {
                            val file = File(context.cacheDir, "capture_${System.currentTimeMillis()}.jpg")
                            imageCapture.takePicture(
                                ImageCapture.OutputFileOptions.Builder(file).build(),
                                ContextCompat.getMainExecutor(context),
                                object : ImageCapture.OnImageSavedCallback {
                                    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                                        captureFlow.value = CaptureFlow.Edit(Uri.fromFile(file))
                                    }

                                    override fun onError(exception: ImageCaptureException) {
                                        Toast.makeText(context, "Не удалось сделать фото", Toast.LENGTH_SHORT).show()
                                        captureFlow.value = CaptureFlow.Idle
                                    }
                                },
                            )
                        },
                        modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(24.dp),
                    )
                }
            }
        }
        is CaptureFlow.Edit -> PhotoEditDialog(
            sourceUri = flow.uri,
            onDone = { pick(selected.value.toList() + it) },
            onDismiss = { captureFlow.value = CaptureFlow.Idle },
        )
    }
}

/** Newest gallery images first; empty when the media permission is missing or the query fails. */
private fun recentGalleryPhotos(context: Context, limit: Int): List<Uri> = runCatching {
    val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    context.contentResolver.query(
        images,
        arrayOf(MediaStore.Images.Media._ID),
        null,
        null,
        "${MediaStore.Images.Media.DATE_ADDED} DESC",
    )?.use { c ->
        generateSequence { if (c.moveToNext()) ContentUris.withAppendedId(images, c.getLong(0)) else null }
            .take(limit)
            .toList()
    }
}.getOrNull().orEmpty()

/**
 * The tall camera tile: a live preview while idle with the permission granted, otherwise a
 * placeholder that asks for the permission.
 */
@Composable
internal fun CameraGridCell(
    hasCameraPermission: Boolean,
    canTakePhoto: Boolean,
    isIdle: Boolean,
    onRequestCameraPermission: () -> Unit,
    onCaptureClick: () -> Unit,
    modifier: Modifier,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color.Black)
            .clickable(enabled = !hasCameraPermission || canTakePhoto) {
                if (hasCameraPermission) onCaptureClick() else onRequestCameraPermission()
            },
        contentAlignment = Alignment.Center,
    ) {
        if (hasCameraPermission && isIdle) CameraPreviewOnly(Modifier.fillMaxSize())
        Icon(Icons.Default.PhotoCamera, contentDescription = "Камера", tint = Color.White)
    }
}

@Composable
internal fun GalleryGridCell(
    uri: Uri,
    isSelected: Boolean,
    canInteract: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier,
    isLarge: Boolean,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .selectable(selected = isSelected, enabled = canInteract, onClick = onToggle),
    ) {
        AsyncImage(
            model = uri,
            contentDescription = "Фото из галереи",
            modifier = Modifier.fillMaxSize().alpha(if (canInteract) 1f else 0.4f),
            contentScale = ContentScale.Crop,
        )
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(6.dp)
                .size(if (isLarge) 28.dp else 22.dp)
                .background(if (isSelected) ApplyProColors.primary else Color.Black.copy(alpha = 0.3f), CircleShape)
                .border(2.dp, Color.White, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (isSelected) Text("✓", color = ApplyProColors.onPrimary)
        }
    }
}

/**
 * CameraX back-camera preview in a PreviewView, with imageCapture bound too when given. Without a
 * camera (or CameraX) binding throws; that is swallowed and the view stays black.
 */
@Composable
internal fun CameraPreviewOnly(modifier: Modifier = Modifier, imageCapture: ImageCapture? = null) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val previewView = remember { PreviewView(context) }
    DisposableEffect(lifecycleOwner) {
        val future = runCatching { ProcessCameraProvider.getInstance(context) }.getOrNull()
            ?: return@DisposableEffect CameraPreviewNoOpDisposable()
        val unbound = AtomicBoolean()
        future.addListener({
            runCatching {
                if (!unbound.get()) {
                    val provider = future.get()
                    provider.unbindAll()
                    val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                    provider.bindToLifecycle(
                        lifecycleOwner,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        *listOfNotNull(preview, imageCapture).toTypedArray(),
                    )
                }
            }
        }, ContextCompat.getMainExecutor(context))
        CameraProviderUnbindDisposable(unbound, future)
    }
    AndroidView(factory = { previewView }, modifier = modifier)
}
