/*
 * Renders the photo section of a request in two variants: one for a stored request's uploaded
 * attachments, and one for photos chosen before a request is created. Both cap a request at five
 * photos. Both open PhotoAttachSheet when a button sets showPicker, and trim picked URIs to the
 * remaining slots before passing them up. Tapping a thumbnail stores its index in lightboxIndex,
 * which shows PhotoLightboxDialog at that photo until it is dismissed. Neither composable changes
 * a list itself; adds, clears and deletes go out through callbacks, and the caller passes the new
 * list back in.
 */
package ru.zalvitor.requests.ui

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import ru.zalvitor.requests.data.Api
import ru.zalvitor.requests.data.AttachmentRules
import ru.zalvitor.requests.data.AttachmentUrls
import ru.zalvitor.requests.data.MeContext
import ru.zalvitor.requests.data.RequestAttachment

/**
 * Shows a stored request's attachments, loading remote images with the bearer token, and lets
 * eligible users add or delete photos. Upload and delete outcomes come back only as new
 * attachments and deletingAttachment values from the caller.
 */
@Composable
fun RequestAttachmentsSection(
    api: Api,
    attachments: List<RequestAttachment>,
    allowPhotos: Boolean,
    canUpload: Boolean,
    uploading: Boolean,
    me: MeContext?,
    deletingAttachment: Boolean = false,
    onUploadUris: (List<Uri>) -> Unit,
    onDeleteAttachment: (String) -> Unit = {},
) {
    val context = LocalContext.current
    // The token may be null, and it is shared by the thumbnail requests and the lightbox sources.
    // When it is null, no Authorization header is added to the thumbnail requests.
    val token = api.bearerToken()
    var lightboxIndex by remember { mutableStateOf<Int?>(null) }
    var showPicker by remember { mutableStateOf(false) }
    // At most 5 photos per request
    val maxPhotos = 5
    // Example: with 3 attachments, slotsLeft is 2. With 7 attachments, it is clamped to 0, which
    // hides both the add button and the picker.
    val slotsLeft = (maxPhotos - attachments.size).coerceAtLeast(0)
    // The lightbox stays open, with the confirm spinner, until a delete ends; then it closes.
    LaunchedEffect(deletingAttachment) { if (!deletingAttachment) lightboxIndex = null }

    // The sheet is also withheld while uploading, so a pick cannot start a second upload over a
    // running one.
    if (showPicker && slotsLeft > 0 && !uploading) {
        PhotoAttachSheet(
            slotsLeft = slotsLeft,
            onDismiss = { showPicker = false },
            onPick = { uris ->
                val allowed = (maxPhotos - attachments.size).coerceAtLeast(0)
                if (allowed > 0) {
                    // allowed is recomputed from the current attachments at pick time rather than
                    // taken from the slotsLeft given to the sheet. Example: with 2 slots and 4
                    // picked URIs, only the first 2 are sent.
                    val picked = uris.take(allowed)
                    if (picked.isNotEmpty()) onUploadUris(picked)
                }
            },
        )
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ApplyProSectionTitle("Фото")
        if (!allowPhotos) {
            ApplyProMutedText("Фото доступны на платном тарифе (Настройки → Тариф).")
            // return@Column ends only the Column's lambda. Without photo access, no thumbnails,
            // progress text or add button are shown.
            return@Column
        }
        if (attachments.isNotEmpty()) {
            // canDelete is false for every photo when me is null, because
            // AttachmentRules.canDelete is only called with a user.
            val lightboxSources = attachments.map { a ->
                PhotoLightboxSource(
                    remoteUrl = AttachmentUrls.fileUrl(a.url),
                    bearerToken = token,
                    id = a.id,
                    canDelete = me != null && AttachmentRules.canDelete(a, me),
                )
            }
            // idx is clamped because the list can shrink after a delete while an index is still
            // held. Example: index 4 with 3 photos left opens at index 2. lastIndex is at least 0
            // here because the list is non-empty.
            lightboxIndex?.let { idx ->
                PhotoLightboxDialog(
                    sources = lightboxSources,
                    initialIndex = idx.coerceIn(0, lightboxSources.lastIndex),
                    onDismiss = { lightboxIndex = null },
                    onDelete = onDeleteAttachment,
                    deleting = deletingAttachment,
                )
            }
            LazyRow(
                modifier = Modifier.padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Items are keyed by attachment id, so thumbnails keep their identity when photos
                // are added or removed.
                items(attachments.size, key = { attachments[it].id }) { i ->
                    val a = attachments[i]
                    // Loads the thumbnail when thumbUrl is set and falls back to the full file URL
                    // when it is blank.
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(AttachmentUrls.fileUrl(a.thumbUrl.ifBlank { a.url }))
                            .apply {
                                if (token != null) addHeader("Authorization", "Bearer $token")
                            }
                            .crossfade(true)
                            .build(),
                        contentDescription = "Фото заявки — нажмите для увеличения",
                        modifier = Modifier
                            .height(96.dp)
                            .clickable { lightboxIndex = i },
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        } else if (!uploading) {
            Text(
                "Нет фото",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (uploading) {
            ApplyProMutedText("Загрузка фото…", Modifier.padding(top = 4.dp))
        }
        // The add button appears only for users who can upload and have free slots. During an
        // upload it is disabled rather than hidden.
        if (canUpload && slotsLeft > 0) {
            OutlinedButton(
                onClick = { showPicker = true },
                modifier = Modifier.padding(top = 4.dp),
                enabled = !uploading,
            ) {
                Text("Добавить фото")
            }
        }
    }
}

/**
 * Holds photos chosen for a request that does not exist yet. The list lives in the caller as
 * pendingUris and is replaced as a whole through onPendingChange. No token is used, since the
 * images are local URIs.
 */
@Composable
fun CreateRequestPhotosPicker(
    allowPhotos: Boolean,
    pendingUris: List<Uri>,
    onPendingChange: (List<Uri>) -> Unit,
    enabled: Boolean,
) {
    val context = LocalContext.current
    var lightboxIndex by remember { mutableStateOf<Int?>(null) }
    var showPicker by remember { mutableStateOf(false) }
    // At most 5 photos per request
    val maxPhotos = 5
    val slotsLeft = (maxPhotos - pendingUris.size).coerceAtLeast(0)

    // Unlike the section above, no upload flag is checked here. The button's enabled state is the
    // only guard.
    if (showPicker && slotsLeft > 0) {
        // New URIs are appended after the existing ones, up to the slots left. Example: 4 pending
        // plus 3 picked gives 5.
        PhotoAttachSheet(
            slotsLeft = slotsLeft,
            onDismiss = { showPicker = false },
            onPick = { uris ->
                val allowed = (maxPhotos - pendingUris.size).coerceAtLeast(0)
                if (allowed > 0) onPendingChange(pendingUris + uris.take(allowed))
            },
        )
    }

    // The dialog is shown only while pendingUris is non-empty. After a clear, lightboxIndex may
    // keep its value, but nothing is displayed.
    lightboxIndex?.let { idx ->
        if (pendingUris.isNotEmpty()) {
            PhotoLightboxDialog(
                sources = pendingUris.map { PhotoLightboxSource(localUri = it) },
                initialIndex = idx,
                onDismiss = { lightboxIndex = null },
            )
        }
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Фото", style = MaterialTheme.typography.titleSmall)
        if (!allowPhotos) {
            Text(
                "На вашем тарифе фото в заявках недоступны.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            return@Column
        }
        Text(
            "До 5 фото, макс. 5 МБ каждое",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // The button is disabled once five URIs are pending, so the sheet cannot be opened with no
        // free slots.
        OutlinedButton(
            onClick = { showPicker = true },
            enabled = enabled && slotsLeft > 0,
            modifier = Modifier.padding(top = 4.dp),
        ) {
            Text("Выбрать фото")
        }
        if (pendingUris.isNotEmpty()) {
            Text(
                "Выбрано: ${pendingUris.size} (нажмите на превью, чтобы увеличить и листать)",
                modifier = Modifier.padding(top = 4.dp),
            )
            LazyRow(
                modifier = Modifier.padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // No key is given, so previews are identified by their position in the list.
                items(pendingUris.size) { i ->
                    AsyncImage(
                        model = ImageRequest.Builder(context).data(pendingUris[i]).build(),
                        contentDescription = "Превью",
                        modifier = Modifier
                            .height(72.dp)
                            .clickable { lightboxIndex = i },
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            // Clearing passes an empty list up. The row disappears only once the caller feeds that
            // list back as pendingUris.
            OutlinedButton(onClick = { onPendingChange(emptyList()) }, enabled = enabled) {
                Text("Очистить")
            }
        }
    }
}
