/*
 * Renders one department's row on a request detail card: the department name with an optional
 * repeat badge, its status text, and the buttons that change that status. Every status change goes
 * through advance with the same shared MutableState holders (acting, error, detail,
 * repeatDepartmentId, repeatComment). So while acting is true, every button here is disabled, and
 * each change writes its outcome into that shared state. Only the repeat-start action skips
 * advance and just writes the repeat target.
 */
package ru.zalvitor.requests.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import ru.zalvitor.requests.data.Api
import ru.zalvitor.requests.data.MeContext
import ru.zalvitor.requests.data.RequestDepartmentRow
import ru.zalvitor.requests.data.RequestDetail
import ru.zalvitor.requests.data.StatusLabels
import ru.zalvitor.requests.ui.theme.ApplyProColors

/**
 * Holds no state of its own: all mutable UI state comes in as MutableState holders owned by the
 * caller, and reads of acting.value inside invoke make the composable recompose when it changes.
 */
internal class RequestDetailAdvanceActions(
    private val row: RequestDepartmentRow,
    private val canChange: Boolean,
    private val next: String?,
    private val ctx: MeContext?,
    private val scope: CoroutineScope,
    private val api: Api,
    private val requestId: String,
    private val onUpdated: () -> Unit,
    private val request: RequestDetail,
    private val deptName: String,
    private val acting: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val detail: MutableState<RequestDetail?>,
    private val repeatDepartmentId: MutableState<String?>,
    private val repeatComment: MutableState<String>,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                deptName,
                color = ApplyProColors.textPrimary,
                style = MaterialTheme.typography.titleSmall,
            )
            // Repeat badge only while the repeated department is not finished
            if (row.isRepeat && row.status != "done") {
                RepeatBadgeActive()
            }
        }
        Text(
            StatusLabels.label(row.status),
            modifier = Modifier.padding(vertical = 4.dp),
            color = ApplyProColors.textPrimary,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The advance button appears only when the caller permits a change and a next status
        // exists; a null next hides it entirely.
        if (canChange && next != null) {
            // While a save is running the label switches to the saving text, and enabled below
            // turns false, which blocks a second submit.
            val buttonLabel: String = if (acting.value) {
                "Сохранение…"
            } else {
                // Requires ctx to be non-null whenever canChange is true and next is set, since
                // the !! throws otherwise.
                StatusLabels.executorAdvanceButtonLabel(ctx!!.executorStatusMode, ctx.role, next)
            }
            ApplyProPrimaryButton(
                buttonLabel,
                {
                    advance(
                        scope,
                        acting,
                        error,
                        api,
                        requestId,
                        onUpdated,
                        detail,
                        repeatDepartmentId,
                        repeatComment,
                        row.departmentId,
                        next
                    )
                },
                enabled = !acting.value,
            )
        }
        // The undo and repeat actions all need the user context, so without ctx none of them
        // render.
        if (ctx != null) {
            DepartmentUndoRepeatActions(
                request,
                row,
                ctx,
                acting.value,
                {
                    // Undo: return the department to in_progress
                    advance(
                        scope,
                        acting,
                        error,
                        api,
                        requestId,
                        onUpdated,
                        detail,
                        repeatDepartmentId,
                        repeatComment,
                        row.departmentId,
                        "in_progress",
                        true
                    )
                },
                {
                    // Sends the department back to "new", without the extra true argument that the
                    // undo call passes.
                    advance(
                        scope,
                        acting,
                        error,
                        api,
                        requestId,
                        onUpdated,
                        detail,
                        repeatDepartmentId,
                        repeatComment,
                        row.departmentId,
                        "new"
                    )
                },
                {
                    // Marks this department as the repeat target and clears any earlier comment,
                    // so text typed for another department is not carried over.
                    repeatDepartmentId.value = row.departmentId
                    repeatComment.value = ""
                },
            )
        }
    }
}
