/*
 * Shows the comments of a request and a bar for typing a new one, and keeps no state of its own.
 * The caller passes in the draft text, the posting flag, the id of the comment being deleted and a
 * rule for who may delete. Every user action goes back out through a callback.
 * RequestCommentsSection turns each entry of detail.comments into a private CommentCard. It
 * converts the shared inputs into per-card booleans and binds onDelete to that card's comment id.
 * CommentComposerBar enables sending only while nothing is posting and the trimmed draft has text.
 */
package ru.zalvitor.requests.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.zalvitor.requests.data.RequestComment
import ru.zalvitor.requests.data.RequestDetail
import ru.zalvitor.requests.ui.theme.ApplyProColors
import ru.zalvitor.requests.util.formatDateTimeRu

/**
 * With the default arguments the section is read-only: canDelete is false for every comment, so no
 * delete button appears, and onDelete does nothing. deletingId holds a single id, so at most one
 * card shows the deleting state at a time; null matches no card.
 */
@Composable
fun RequestCommentsSection(
    detail: RequestDetail,
    canDelete: (RequestComment) -> Boolean = { false },
    deletingId: String? = null,
    onDelete: (String) -> Unit = {},
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        ApplyProSectionTitle(title = "Комментарии")
        // An empty list shows a muted placeholder instead of cards, and the title appears in both
        // cases.
        if (detail.comments.isEmpty()) {
            ApplyProMutedText(
                text = "Пока нет комментариев",
                modifier = Modifier.padding(vertical = 8.dp),
            )
        } else {
            // Each card gets plain booleans computed here rather than the predicate. The lambda
            // captures comment.id, so the callback reports the id of the card that was tapped.
            detail.comments.forEach { comment ->
                CommentCard(
                    comment = comment,
                    canDelete = canDelete(comment),
                    deleting = deletingId == comment.id,
                    onDelete = { onDelete(comment.id) },
                )
            }
        }
    }
}

/**
 * Поле ввода и кнопка отправки.
 */
@Composable
fun CommentComposerBar(
    draft: String,
    onDraftChange: (String) -> Unit,
    posting: Boolean,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A whitespace-only draft counts as empty, so "  " trims to "" and leaves the button disabled.
    // It is also disabled while posting, so a second tap cannot start another send before the
    // first finishes.
    val canSend = !posting && draft.trim().isNotEmpty()
    val dock = RoundedCornerShape(22.dp)
    // Bottom alignment keeps the send button level with the lower edge of the field as the field
    // grows to several lines.
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Bottom,
    ) {
        // weight(1f) gives the field all the width left after the button. The background comes
        // after clip, so the fill follows the rounded corners.
        Box(
            modifier = Modifier
                .weight(1f)
                .border(1.dp, ApplyProColors.borderStrong, dock)
                .clip(dock)
                .background(ApplyProColors.surface)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The height is capped at 120dp and maxLines is 6, so a longer draft scrolls inside
            // the field. Editing is disabled while posting, so the text cannot change during a
            // send.
            BasicTextField(
                value = draft,
                onValueChange = onDraftChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 22.dp, max = 120.dp),
                enabled = !posting,
                textStyle = MaterialTheme.typography.bodyMedium.copy(
                    color = ApplyProColors.textPrimary,
                ),
                cursorBrush = SolidColor(ApplyProColors.primary),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Default,
                ),
                maxLines = 6,
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart, modifier = Modifier.fillMaxWidth()) {
                        // The hint shows only for an exactly empty draft. A draft of spaces hides
                        // it even though sending stays disabled.
                        if (draft.isEmpty()) {
                            Text(
                                "Комментарий",
                                style = MaterialTheme.typography.bodyMedium,
                                color = ApplyProColors.textMuted,
                            )
                        }
                        // The inner text is drawn after the hint, so the cursor and typed text sit
                        // at the same top-start spot the hint used.
                        inner()
                    }
                },
            )
        }
        // The circle fill comes from this modifier and is chosen by canSend, because the
        // IconButton colors here only set the icon tint. Padding comes before size, so the 8dp gap
        // lies outside the 44dp circle.
        IconButton(
            onClick = onSend,
            modifier = Modifier
                .padding(start = 8.dp, bottom = 2.dp)
                .size(44.dp)
                .background(
                    color = if (canSend) ApplyProColors.primary else ApplyProColors.border,
                    shape = CircleShape,
                ),
            enabled = canSend,
            colors = IconButtonDefaults.iconButtonColors(
                contentColor = ApplyProColors.onPrimary,
                disabledContentColor = ApplyProColors.textMuted,
            ),
        ) {
            // The spoken description changes while posting, so screen readers announce that a send
            // is in progress.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Send,
                contentDescription = if (posting) "Отправка…" else "Отправить",
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

/**
 * height(IntrinsicSize.Min) sizes the row to its tallest child, which lets the 4dp accent strip's
 * fillMaxHeight match the text column.
 */
@Composable
private fun CommentCard(
    comment: RequestComment,
    canDelete: Boolean,
    deleting: Boolean,
    onDelete: () -> Unit,
) {
    val cardShape = RoundedCornerShape(12.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .height(IntrinsicSize.Min)
            .clip(cardShape)
            .border(1.dp, ApplyProColors.borderStrong, cardShape)
            .background(ApplyProColors.surface),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .width(4.dp)
                .fillMaxHeight()
                .background(ApplyProColors.primary.copy(alpha = 0.4f)),
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // weight(1f, fill = false) lets a long author name shrink and wrap so the date
                // keeps its space. A short name takes only its own width, and SpaceBetween pushes
                // the date to the end.
                Text(
                    text = comment.authorName,
                    style = MaterialTheme.typography.titleSmall,
                    color = ApplyProColors.textPrimary,
                    modifier = Modifier.weight(1f, fill = false),
                )
                Text(
                    text = formatDateTimeRu(comment.createdAt),
                    style = MaterialTheme.typography.labelSmall,
                    color = ApplyProColors.textMuted,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
            Text(
                text = comment.body,
                style = MaterialTheme.typography.bodyMedium,
                color = ApplyProColors.textPrimary,
            )
            // While deleting, the button is disabled and its label changes, so repeated taps
            // cannot request the same delete twice.
            if (canDelete) {
                TextButton(
                    onClick = onDelete,
                    enabled = !deleting,
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp),
                    modifier = Modifier.padding(top = 2.dp),
                ) {
                    Text(
                        if (deleting) "Удаление…" else "Удалить",
                        style = MaterialTheme.typography.labelLarge,
                        color = ApplyProColors.error,
                    )
                }
            }
        }
    }
}
