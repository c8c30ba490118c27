/*
 * Shared Material 3 building blocks drawn in ApplyProColors: a sub-screen scaffold, loading and
 * error states, cards, text styles, buttons and reason dialogs. Screens combine them: the scaffold
 * hosts a scrolling column, which holds cards, fields and buttons. The three request dialogs wrap
 * one private ReasonDialog. They differ only in their texts and in whether the text is required:
 * cancel and reject need a non-blank reason, while repeat accepts an empty comment. The dialogs
 * hold no state of their own. The caller owns the text and the acting flag, and closes the dialog
 * through its callbacks.
 */
package ru.zalvitor.requests.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.zalvitor.requests.ui.theme.ApplyProColors

/**
 * A screen with a top bar: title, back arrow (when showBack, enabled by backEnabled) and the
 * optional endAction; the content gets the inner padding.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ApplyProSubScreen(
    title: String,
    onBack: () -> Unit,
    enabled: Boolean = true,
    backEnabled: Boolean = enabled,
    actionsEnabled: Boolean = enabled,
    showBack: Boolean = true,
    endAction: (@Composable RowScope.() -> Unit)? = null,
    scrollContent: @Composable (PaddingValues) -> Unit,
) {
    // scrollContent is passed straight in as the Scaffold content, so the caller must apply the
    // inner padding itself, as GuestForm and MoreScreen do.
    Scaffold(
        containerColor = ApplyProColors.background,
        topBar = {
            TopAppBar(
                title = { Text(title, fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    if (showBack) {
                        // With showBack false no icon is drawn and onBack is never called, so such
                        // callers pass a no-op.
                        IconButton(onClick = onBack, enabled = backEnabled) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                        }
                    }
                },
                // The end actions carry their own enabled state (actionsEnabled at the caller).
                actions = { endAction?.invoke(this) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = ApplyProColors.surface),
            )
        },
        content = scrollContent,
    )
}

/**
 * Fills all the space it gets and centers the primary-colored spinner.
 */
@Composable
fun ApplyProScreenLoading(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = ApplyProColors.primary)
    }
}

/**
 * Shows the message in the error color. A retry button appears only when onRetry is non-null, and
 * enabled lets the caller block it while an action runs.
 */
@Composable
fun ApplyProScreenError(
    message: String,
    onRetry: (() -> Unit)? = null,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = ApplyProColors.error, style = MaterialTheme.typography.bodyMedium)
        onRetry?.let { ApplyProPrimaryButton("Повторить", it, enabled = enabled) }
    }
}

@Composable
fun ApplyProCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // A flat card at full width: zero elevation, a 1dp border, and content in a padded column with
    // 8dp gaps.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = ApplyProColors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, ApplyProColors.border),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
fun ApplyProMutedText(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier, color = ApplyProColors.textMuted, style = MaterialTheme.typography.bodySmall)
}

/**
 * The default modifier carries the top padding, so passing any other modifier drops those 8dp
 * rather than adding to them.
 */
@Composable
fun ApplyProSectionTitle(title: String, modifier: Modifier = Modifier.padding(top = 8.dp)) {
    Text(
        title,
        modifier = modifier,
        color = ApplyProColors.textPrimary,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * A muted label stacked above its value, used for read-only data.
 */
@Composable
fun ApplyProField(label: String, value: String) {
    Column {
        Text(label, color = ApplyProColors.textMuted, style = MaterialTheme.typography.labelMedium)
        Text(value, color = ApplyProColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Keeps whatever width the caller's modifier gives.
 */
@Composable
fun ApplyProPrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true, modifier: Modifier = Modifier) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier,
        colors = ButtonDefaults.buttonColors(containerColor = ApplyProColors.primary, contentColor = ApplyProColors.onPrimary),
    ) { Text(text) }
}

/**
 * Unlike the primary button, this always fills the width, because fillMaxWidth is added to the
 * caller's modifier.
 */
@Composable
fun ApplyProEmeraldButton(text: String, onClick: () -> Unit, enabled: Boolean = true, modifier: Modifier = Modifier) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = ApplyProColors.emerald, contentColor = ApplyProColors.onPrimary),
    ) { Text(text) }
}

/** A dialog asking for a text; confirm stays disabled while the text is blank when it is required. */
@Composable
private fun ReasonDialog(
    title: String,
    label: String,
    confirmText: String,
    text: String,
    onTextChange: (String) -> Unit,
    required: Boolean,
    acting: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Confirm needs !acting, plus a non-blank text when required. For example, a required reason
    // of "  " keeps it disabled, while the optional repeat comment may be empty.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = onTextChange,
                label = { Text(label) },
                enabled = !acting,
                modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !acting && (!required || text.isNotBlank())) { Text(confirmText) }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !acting) { Text("Закрыть") } },
    )
}

/**
 * The reason is required here, so confirm waits for non-blank text.
 */
@Composable
fun CancelRequestDialog(
    cancelReason: String,
    onCancelReasonChange: (String) -> Unit,
    acting: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) = ReasonDialog("Отменить заявку", "Причина отмены", "Отменить заявку", cancelReason, onCancelReasonChange, true, acting, onConfirm, onDismiss)

/**
 * This takes onDismiss before onConfirm, unlike the other two dialogs, so positional callers must
 * mind the order.
 */
@Composable
fun RepeatRequestDialog(
    comment: String,
    onCommentChange: (String) -> Unit,
    acting: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) = ReasonDialog("Повторить заявку", "Комментарий (необязательно)", "Повторить", comment, onCommentChange, false, acting, onConfirm, onDismiss)

/**
 * The reason is required, as in the cancel dialog.
 */
@Composable
fun RejectModerationDialog(
    rejectReason: String,
    onRejectReasonChange: (String) -> Unit,
    acting: Boolean,
    onReject: () -> Unit,
    onDismiss: () -> Unit,
) = ReasonDialog("Отклонить заявку", "Причина отклонения", "Отклонить", rejectReason, onRejectReasonChange, true, acting, onReject, onDismiss)

/**
 * While acting, an 18dp spinner in onPrimary color replaces the label inside the button.
 */
@Composable
fun ApproveButtonContent(acting: Boolean) {
    if (acting) {
        CircularProgressIndicator(Modifier.size(18.dp), color = ApplyProColors.onPrimary, strokeWidth = 2.dp)
    } else {
        Text("Одобрить")
    }
}

@Composable
fun RejectButtonLabel() {
    Text("Отклонить")
}
