/*
 * Renders the create-request form body inside a column: an object selector, place and message text
 * fields, a photo picker and an optional urgency switch. The caller owns all form state and gets
 * edits back through callbacks, except the pending photo list, which is written straight into the
 * passed MutableState. The `submitting` flag disables each input while a request is being sent.
 */
package ru.zalvitor.requests.ui

import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ru.zalvitor.requests.data.CompanyObjectRef
import ru.zalvitor.requests.data.MeContext
import ru.zalvitor.requests.ui.theme.ApplyProColors

/**
 * Meant to be called from a Column, since it extends ColumnScope to reach `Modifier.weight` in the
 * urgency row.
 */
@Composable
internal fun ColumnScope.CreateRequestColumnContent(
    meCtx: MeContext,
    objects: List<CompanyObjectRef>,
    selectedObjectId: String?,
    onSelectedObjectIdChange: (String?) -> Unit,
    submitting: Boolean,
    placeText: String,
    onPlaceTextChange: (String) -> Unit,
    message: String,
    onMessageChange: (String) -> Unit,
    allowPhotos: Boolean,
    pendingPhotoUris: MutableState<List<Uri>>,
    urgent: Boolean,
    onUrgentChange: (Boolean) -> Unit,
) {
                // A user limited to their own object with no object available gets an error text
                // instead of any selector, so no object can be chosen.
                if (meCtx.headOnlyOwnObject && objects.isEmpty()) {
                    Text(
                        "Нет объекта, где вы указаны заведующим. Обратитесь к администратору.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                } else if (meCtx.headOnlyOwnObject && selectedObjectId != null) {
                    // If the selected id is not in `objects`, the locked field shows an empty
                    // label.
                    val obj = objects.find { it.id == selectedObjectId }
                    LockedObjectField(obj?.let { objectDisplayLabel(it) } ?: "")
                } else {
                    // Also reached by a restricted user whose selection is still null, so they
                    // pick from the dropdown.
                    ObjectDropdownField(
                        objects = objects,
                        selectedId = selectedObjectId,
                        enabled = !submitting,
                        onSelect = { onSelectedObjectIdChange(it) }
                    )
                }
                OutlinedTextField(
                    value = placeText,
                    onValueChange = onPlaceTextChange,
                    label = { Text("Кабинет / место") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !submitting
                )
                OutlinedTextField(
                    value = message,
                    onValueChange = onMessageChange,
                    label = { Text("Сообщение") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3,
                    enabled = !submitting
                )
                // The picker's changes replace the whole list in `pendingPhotoUris`, which also
                // triggers recomposition.
                CreateRequestPhotosPicker(
                    allowPhotos = allowPhotos,
                    pendingUris = pendingPhotoUris.value,
                    onPendingChange = { pendingPhotoUris.value = it },
                    enabled = !submitting
                )
                // When `canSetUrgent()` is false, no switch is shown and `urgent` stays whatever
                // the caller holds.
                if (meCtx.canSetUrgent()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Срочная", modifier = Modifier.weight(1f), color = ApplyProColors.textPrimary)
                        Switch(checked = urgent, onCheckedChange = onUrgentChange, enabled = !submitting)
                    }
                }
}
