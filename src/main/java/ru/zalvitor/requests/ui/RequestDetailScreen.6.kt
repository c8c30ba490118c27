package ru.zalvitor.requests.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.zalvitor.requests.data.Api
import ru.zalvitor.requests.data.MeContext
import ru.zalvitor.requests.data.RequestDepartmentRow
import ru.zalvitor.requests.data.RequestDetail
import ru.zalvitor.requests.data.StatusRules

// Moves the department back to "new", passing the trimmed repeat comment.
private fun repeatDepartment(
    deptId: String,
    repeatComment: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    api: Api,
    requestId: String,
    onUpdated: () -> Unit,
    detail: MutableState<RequestDetail?>,
    repeatDepartmentId: MutableState<String?>,
) {
    // Whitespace-only repeat text reaches the call as an empty string.
    advance(
        scope,
        busy,
        error,
        api,
        requestId,
        onUpdated,
        detail,
        repeatDepartmentId,
        repeatComment,
        deptId,
        "new",
        comment = repeatComment.value.trim(),
    )
}
@Composable
private fun DepartmentUndoRepeatActions(
    request: RequestDetail,
    row: RequestDepartmentRow,
    actorMe: MeContext,
    busy: Boolean,
    onUndoDone: () -> Unit,
    onUndoAccepted: () -> Unit,
    onRepeat: () -> Unit,
) {
    val showUndoDone = StatusRules.canUndoDone(request, row, actorMe)
    // In "simple" executor status mode the undo-accepted action is never offered, whatever
    // StatusRules allows.
    val showUndoAccepted = actorMe.executorStatusMode != "simple" && StatusRules.canUndoAccepted(request, row, actorMe)
    val showRepeat = StatusRules.canRepeatFromDone(request, row, actorMe)
    // With no action to show, nothing is emitted, so no empty padded column takes space.
    if (!showUndoDone && !showUndoAccepted && !showRepeat) return
    Column(modifier = Modifier.padding(top = 8.dp)) {
        if (showUndoDone) {
            // A null minutes value drops the countdown from the label, while the button still
            // shows.
            val m = StatusRules.undoMinutesLeft(row.doneAt)
            // Every action is disabled while busy, so another status change cannot start before
            // the current one ends.
            OutlinedButton(onClick = onUndoDone, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text(if (m != null) "Отменить выполнение ($m мин)" else "Отменить выполнение")
            }
        }
        if (showUndoAccepted) {
            val m = StatusRules.undoMinutesLeft(row.acceptedAt)
            OutlinedButton(onClick = onUndoAccepted, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text(if (m != null) "Отменить принятие ($m мин)" else "Отменить принятие")
            }
        }
        if (showRepeat) {
            ApplyProPrimaryButton(
                text = "ПОВТОРНО",
                onClick = onRepeat,
                enabled = !busy,
            )
        }
    }
}
