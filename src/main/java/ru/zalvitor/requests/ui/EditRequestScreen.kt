/*
 * Shows a form for editing an existing request and saves it through the API. Each field's local
 * state is seeded once from the loaded detail, and all inputs are disabled while a save runs.
 * submit validates the fields in order, then calls api.updateRequest in a coroutine and calls
 * onSaved only if that call returns without throwing. Once EditRequestRules reports that work has
 * started, the department list cannot be edited and the request's original department IDs are sent
 * back unchanged.
 */
package ru.zalvitor.requests.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.zalvitor.requests.data.Api
import ru.zalvitor.requests.data.CompanyObjectRef
import ru.zalvitor.requests.data.DepartmentRef
import ru.zalvitor.requests.data.EditRequestRules
import ru.zalvitor.requests.data.MeContext
import ru.zalvitor.requests.data.RequestDetail
import ru.zalvitor.requests.ui.theme.ApplyProColors

@Composable
fun EditRequestScreen(
    detail: RequestDetail,
    me: MeContext,
    objects: List<CompanyObjectRef>,
    departments: List<DepartmentRef>,
    api: Api,
    onBack: () -> Unit,
    onSaved: () -> Unit,
) {
    // This is recomputed from detail on every recomposition. It decides whether department rows
    // are editable and where submit takes the department IDs from.
    val workStarted = EditRequestRules.requestWorkStarted(detail)
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // These fields are remembered without keys, so a different detail passed to the same
    // composition does not reset the user's edits.
    var selectedObjectId by remember { mutableStateOf(detail.objectId) }
    var placeText by remember { mutableStateOf(detail.addressText) }
    var message by remember { mutableStateOf(detail.message) }
    // Only the exact value "urgent" starts the switch on. Any other value starts it off, and an
    // untouched switch is then saved as "standard".
    var urgent by remember { mutableStateOf(detail.urgency == "urgent") }
    // The map is keyed by department ID. The request's current departments start as true, and when
    // work has not started every other listed department is added as false. For example, a request
    // with A and a list of A, B and C gives {A: true, B: false, C: false}. The containsKey check
    // keeps existing selections from being overwritten with false.
    val selectedDepts = remember {
        mutableStateMapOf<String, Boolean>().apply {
            detail.departments.forEach { put(it.departmentId, true) }
            if (!workStarted) {
                departments.forEach { d ->
                    if (!containsKey(d.id)) put(d.id, false)
                }
            }
        }
    }
    val scope = rememberCoroutineScope()

    // This effect re-runs when the restriction flag or the objects list changes. It picks the
    // first object only while nothing is selected, so an existing choice is never replaced.
    LaunchedEffect(me.headOnlyOwnObject, objects) {
        if (me.headOnlyOwnObject && objects.isNotEmpty() && selectedObjectId == null) {
            selectedObjectId = objects.first().id
        }
    }

    // The checks run in a fixed order, and the first one that fails sets error and returns before
    // any network call is made.
    fun submit() {
        val place = placeText.trim()
        val msg = message.trim()
        // The length is measured after trimming, so "ab " becomes "ab" with length 2 and is
        // rejected.
        if (place.length < 3) {
            error = "Укажите кабинет / место (минимум 3 символа)"
            return
        }
        if (msg.isEmpty()) {
            error = "Укажите сообщение"
            return
        }
        // After work has started, the selection map is ignored and the IDs stored on the request
        // are resent as they are.
        val deptIds = if (workStarted) {
            detail.departments.map { it.departmentId }
        } else {
            selectedDepts.filterValues { it }.keys.toList()
        }
        if (!workStarted) {
            if (deptIds.isEmpty()) {
                error = "Выберите хотя бы одно подразделение"
                return
            }
            // The limit applies only in multi-select mode. For example, with a maximum of 2 and
            // three boxes checked, the error reads "Не более 2 подразделений".
            if (!me.singleDepartmentInRequest && deptIds.size > me.maxDepartmentsPerRequest) {
                error = "Не более ${me.maxDepartmentsPerRequest} подразделений"
                return
            }
        }
        // Setting submitting before launching disables the inputs and the button straight away,
        // and clearing error hides any message left from an earlier attempt.
        submitting = true
        error = null
        // The finally block re-enables the form after both success and failure. onSaved runs
        // before that reset.
        scope.launch {
            try {
                api.updateRequest(detail.id, place, msg, if (urgent) "urgent" else "standard", deptIds, selectedObjectId)
                onSaved()
            } catch (e: Exception) {
                // A failure without a message still shows an error.
                error = e.message ?: "Не удалось сохранить"
            } finally {
                submitting = false
            }
        }
    }

    ApplyProSubScreen(
        title = "Редактировать №" + detail.number,
        onBack = onBack,
        enabled = !submitting,
        scrollContent = { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                detail.customerName?.let {
                    ApplyProMutedText("Заказчик: $it")
                }

                ApplyProCard {
                    if (me.headOnlyOwnObject && objects.isEmpty()) {
                        Text(
                            "Нет объекта, где вы указаны заведующим.",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else if (me.headOnlyOwnObject && selectedObjectId != null) {
                        // If the selected ID is not found in objects, the locked field shows an
                        // empty label.
                        val label =
                            objects.firstOrNull { it.id == selectedObjectId }?.let { objectDisplayLabel(it) } ?: ""
                        LockedObjectField(label)
                    } else {
                        ObjectDropdownField(
                            objects = objects,
                            selectedId = selectedObjectId,
                            enabled = !submitting,
                            onSelect = { selectedObjectId = it },
                        )
                    }
                    OutlinedTextField(
                        value = placeText,
                        onValueChange = { placeText = it },
                        enabled = !submitting,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Кабинет / место") },
                    )
                    OutlinedTextField(
                        value = message,
                        onValueChange = { message = it },
                        enabled = !submitting,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Сообщение") },
                        minLines = 3,
                    )
                    // When the switch is hidden, urgent keeps its initial value and is still sent
                    // on save.
                    if (me.canSetUrgent()) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("Срочная", modifier = Modifier.weight(1f), color = ApplyProColors.textPrimary)
                            Switch(checked = urgent, onCheckedChange = { urgent = it }, enabled = !submitting)
                        }
                    }
                }

                ApplyProCard {
                    ApplyProSectionTitle("Подразделения", Modifier.padding(top = 0.dp))
                    if (!workStarted) {
                        departments.forEach { d ->
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // In single mode, a click sets every key in the map to whether it
                                // equals this row's ID. This leaves exactly one true entry, and
                                // that includes clearing departments from detail that have no row
                                // in the list.
                                if (me.singleDepartmentInRequest) {
                                    RadioButton(
                                        selected = selectedDepts[d.id] == true,
                                        onClick = {
                                            selectedDepts.keys.forEach { key -> selectedDepts[key] = key == d.id }
                                        },
                                        enabled = !submitting,
                                    )
                                } else {
                                    // A checkbox changes only its own entry, so several
                                    // departments can stay selected at once.
                                    Checkbox(
                                        checked = selectedDepts[d.id] == true,
                                        onCheckedChange = { selectedDepts[d.id] = it },
                                        enabled = !submitting,
                                    )
                                }
                                Text(d.name, color = ApplyProColors.textPrimary)
                            }
                        }
                    } else {
                        // In this case submit sends detail.departments, so nothing the user does
                        // here can change the departments.
                        ApplyProMutedText("Подразделения нельзя менять после начала работы")
                    }
                }

                // The message from the latest failed check or failed save shows above the button
                // until the next submit clears or replaces it.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // The button is also disabled for a user limited to their own object who has no
                // objects, which matches the error text shown in the first card.
                ApplyProPrimaryButton(
                    text = if (submitting) "Сохранение…" else "Сохранить",
                    onClick = { submit() },
                    enabled = !submitting && !(me.headOnlyOwnObject && objects.isEmpty()),
                )
            }
        },
    )
}
