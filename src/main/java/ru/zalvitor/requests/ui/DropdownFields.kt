/*
 * Selectors built on one generic OptionsDropdown. It is an outlined button showing the current
 * label, which opens a menu of value and label pairs. The period, status and object pickers each
 * work out the label for the current value and pass their option list in. Picking an item closes
 * the menu first, then reports the value through onChange.
 */
package ru.zalvitor.requests.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import ru.zalvitor.requests.data.CompanyObjectRef
import ru.zalvitor.requests.data.RequestFilterPeriod
import ru.zalvitor.requests.data.StatusLabels

/** A button showing the current choice; tapping it opens the options (value to label). */
@Composable
internal fun <T> OptionsDropdown(
    label: String,
    options: List<Pair<T, String>>,
    onChange: (T) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Local to each dropdown; it closes on dismiss or on a pick.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        OutlinedButton(onClick = { expanded = true }, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
            Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { (value, text) ->
                DropdownMenuItem(text = { Text(text) }, onClick = { expanded = false; onChange(value) })
            }
        }
    }
}

@Composable
fun QuickFilterChip(selected: Boolean, label: String, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}

@Composable
fun PeriodFilterDropdown(value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    OptionsDropdown(RequestFilterPeriod.label(value), RequestFilterPeriod.options, onChange, modifier)
}

@Composable
fun StatusFilterDropdown(value: String?, onChange: (String?) -> Unit, modifier: Modifier = Modifier) {
    // The label is taken from the first option whose value matches. A value with no option shows
    // as itself, and null then shows as empty.
    val label = StatusLabels.aggregateStatus.firstOrNull { it.first == value }?.second ?: value.orEmpty()
    OptionsDropdown(label, StatusLabels.aggregateStatus, onChange, modifier)
}

/**
 * For example, name "A" with address "B" gives "A (B)"; a blank address gives just "A".
 */
fun objectDisplayLabel(objectRef: CompanyObjectRef): String =
    if (objectRef.address.isNotBlank()) "${objectRef.name} (${objectRef.address})" else objectRef.name

/** The object of a head limited to their own object: shown, not chosen. */
@Composable
fun LockedObjectField(label: String) {
    ApplyProField("Объект", label)
}

@Composable
fun ObjectDropdownField(
    objects: List<CompanyObjectRef>,
    selectedId: String?,
    enabled: Boolean,
    onSelect: (String?) -> Unit,
) {
    // With no match, including a null selectedId, the prompt is shown. The options never hold
    // null, so onSelect only ever gets an id from here.
    val label = objects.firstOrNull { it.id == selectedId }?.let { objectDisplayLabel(it) } ?: "Выберите объект"
    OptionsDropdown(label, objects.map { it.id to objectDisplayLabel(it) }, onSelect, Modifier.fillMaxWidth(), enabled)
}
