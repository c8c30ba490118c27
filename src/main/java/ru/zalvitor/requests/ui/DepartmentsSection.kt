/*
 * Draws a titled list of departments, each row pairing a selection control with the department
 * name. Every control reads and writes the caller-owned SnapshotStateMap of department id to
 * selected flag, so changes trigger recomposition here and are visible to the caller. MeContext
 * chooses exclusive radio selection or independent checkboxes, and all controls are disabled while
 * submitting is true.
 */
package ru.zalvitor.requests.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.zalvitor.requests.data.DepartmentRef
import ru.zalvitor.requests.data.MeContext
import ru.zalvitor.requests.ui.theme.ApplyProColors

@Composable
internal fun DepartmentsSection(
    departments: List<DepartmentRef>,
    meCtx: MeContext,
    selectedDepts: SnapshotStateMap<String, Boolean>,
    submitting: Boolean,
) {
    ApplyProSectionTitle("Подразделения", Modifier.padding(top = 0.dp))
    // Rows follow list order, and a department whose id has no entry in the map reads as
    // unselected because the flag is compared with == true.
    departments.forEach { ref ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In radio mode a click rewrites every existing key, for example keys a, b, c with c
            // clicked become false, false, true.
            if (meCtx.singleDepartmentInRequest) {
                // Only one department per request: selecting one clears the others
                RadioButton(
                    selected = selectedDepts[ref.id] == true,
                    onClick = {
                        selectedDepts.keys.forEach { k -> selectedDepts[k] = (k == ref.id) }
                    },
                    enabled = !submitting,
                )
            } else {
                // Checkbox mode writes only this row's key and adds the entry if it is absent.
                Checkbox(
                    checked = selectedDepts[ref.id] == true,
                    onCheckedChange = { selectedDepts[ref.id] = it },
                    enabled = !submitting,
                )
            }
            Text(ref.name, color = ApplyProColors.textPrimary)
        }
    }
}
