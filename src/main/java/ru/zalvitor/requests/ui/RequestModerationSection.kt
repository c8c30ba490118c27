/*
 * Renders a request's moderation block: an optional reject dialog, a pending-review card with
 * approve and reject buttons, and a rejection-reason line. All state is hoisted, so the caller
 * owns showRejectDialog, rejectReason and acting, and this composable only reports events through
 * callbacks. Rejecting takes two steps: the outlined button calls onShowRejectDialog, the caller
 * sets showRejectDialog, and the dialog's confirm calls onRejectConfirm. The three parts are
 * checked independently, so any combination can appear together.
 */
package ru.zalvitor.requests.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.zalvitor.requests.ui.theme.ApplyProColors

/**
 * The pending card uses fixed colours rather than theme colours, so it keeps the same look under
 * any theme.
 */
private val pendingBg = Color(0xFFFFFBEB)
private val pendingBorder = Color(0xFFFDE68A)
private val pendingText = Color(0xFF78350F)

@Composable
fun RequestModerationSection(
    showActions: Boolean,
    acting: Boolean,
    rejectReason: String,
    showRejectDialog: Boolean,
    onRejectReasonChange: (String) -> Unit,
    onShowRejectDialog: () -> Unit,
    onDismissRejectDialog: () -> Unit,
    onApprove: () -> Unit,
    onRejectConfirm: () -> Unit,
    rejectReasonDisplay: String?,
    modifier: Modifier = Modifier,
) {
    // The dialog depends only on showRejectDialog, not on showActions, so the caller must clear it
    // on its own.
    if (showRejectDialog) {
        RejectModerationDialog(
            rejectReason = rejectReason,
            onRejectReasonChange = onRejectReasonChange,
            acting = acting,
            onReject = onRejectConfirm,
            onDismiss = onDismissRejectDialog,
        )
    }

    if (showActions) {
        Card(
            modifier = modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(containerColor = pendingBg),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = BorderStroke(1.dp, pendingBorder),
        ) {
            Column(Modifier.padding(16.dp)) {
                Text(
                    "Заявка на проверке администратора",
                    style = MaterialTheme.typography.titleSmall,
                    color = pendingText,
                )
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both buttons use enabled = !acting, so no second approve or reject can start
                    // while acting is true. Each button has weight 1f, so the two split the row
                    // width equally.
                    Button(
                        onClick = onApprove,
                        enabled = !acting,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ApplyProColors.primary,
                            contentColor = ApplyProColors.onPrimary,
                        ),
                    ) { ApproveButtonContent(acting) }
                    OutlinedButton(
                        onClick = onShowRejectDialog,
                        enabled = !acting,
                        modifier = Modifier.weight(1f),
                    ) { RejectButtonLabel() }
                }
            }
        }
    }

    // A null reason hides this line, while an empty string still shows the label. The caller's
    // modifier is applied here as well as to the card.
    rejectReasonDisplay?.let { reason ->
        Text(
            text = "Причина отклонения: $reason",
            modifier = modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
