/*
 * Renders one request as a clickable card: a wrapping header of number and status badges, then the
 * address, one line per department with its status label, and a two-line message preview, with
 * photo and comment counters overlaid in the top-right corner. Values are first derived from the
 * row (counts, unread comments, aggregate status, department lines) and then only read by the
 * layout. The comments-seen store is the only outside state, queried with the row's id for this
 * viewer's unread count.
 */
package ru.zalvitor.requests.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ru.zalvitor.requests.data.AggregateStatus
import ru.zalvitor.requests.data.CommentsSeenStore
import ru.zalvitor.requests.data.DepartmentRef
import ru.zalvitor.requests.data.RepeatRules
import ru.zalvitor.requests.data.RequestCommentCounts
import ru.zalvitor.requests.data.RequestRow
import ru.zalvitor.requests.data.StatusLabels
import ru.zalvitor.requests.ui.theme.ApplyProColors

/**
 * FlowRow belongs to Compose's experimental layout API, so the opt-in is required to call it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RequestListCard(
    row: RequestRow,
    departments: List<DepartmentRef>,
    viewerMemberId: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Remember keeps one store instance across recompositions of this card instead of building a
    // new one each time.
    val seenStore = remember { CommentsSeenStore(context) }
    // Takes the larger of the reported count and the loaded list size, e.g. attachmentCount 3 with
    // an empty list shows 3, while attachmentCount 0 with two loaded attachments shows 2.
    val photoCount = maxOf(row.attachmentCount, row.attachments.size)
    val commentCount = maxOf(row.commentCount, RequestCommentCounts.total(row.comments))
    // With no viewer id (null or blank) or no comments the count is 0 and the store is not read;
    // otherwise the seen-at value stored for this row's id is passed in.
    val unreadCommentCount =
        if (viewerMemberId.isNullOrBlank() || row.comments.isEmpty()) 0
        else RequestCommentCounts.unreadFromOthers(
            row.comments,
            viewerMemberId,
            seenStore.getSeenAt(row.id)
        )
    // Drives the header's end padding, so the header only gives up space when a counter can
    // appear.
    val hasCornerIndicators = photoCount > 0 || commentCount > 0
    // If two departments share an id, associate keeps the later name.
    val deptMap = departments.associate { it.id to it.name }
    val aggregate = AggregateStatus.compute(
        row.departments,
        row.moderationStatus,
        row.cancelled
    )
    // An id missing from the lookup is shown raw, e.g. "d7: <status label>".
    val deptLines = row.departments.map { deptRow ->
        val name = deptMap[deptRow.departmentId] ?: deptRow.departmentId
        val statusLabel = StatusLabels.label(deptRow.status)
        "$name: $statusLabel"
    }
    Card(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = ApplyProColors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, ApplyProColors.border)
    ) {
        Box(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The corner counters are drawn over this column inside the Box, so without the
                // 52dp end padding wrapped badges could sit underneath them.
                FlowRow(
                    // Leave room on the right for the corner indicators
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(end = if (hasCornerIndicators) 52.dp else 0.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        text = "№ ${row.number}",
                        color = ApplyProColors.textPrimary,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall
                    )
                    if (row.cancelled) {
                        CancelledBadge()
                    }
                    // A cancelled request never shows the urgent badge, and the repeat rules also
                    // receive the cancelled flag.
                    RequestRepeatBadges(
                        activeRepeat = RepeatRules.hasActiveRepeat(
                            row.departments,
                            row.cancelled
                        ),
                        wasRepeat = RepeatRules.showWasRepeat(
                            row.departments,
                            row.repeatCount,
                            row.cancelled
                        ),
                        showUrgent = row.urgency == "urgent" && !row.cancelled
                    )
                    // Moderation status is compared as a raw string; only these two values get a
                    // badge, and any other value shows none.
                    if (row.moderationStatus == "pending_admin") {
                        ModerationPendingBadge()
                    }
                    if (row.moderationStatus == "rejected") {
                        ModerationRejectedBadge()
                    }
                    // The aggregate badge is always shown, after any moderation badge.
                    AggregateStatusBadge(aggregate)
                }
                if (row.addressText.isNotBlank()) {
                    Text(
                        text = row.addressText,
                        color = ApplyProColors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                if (deptLines.isNotEmpty()) {
                    Text(
                        text = deptLines.joinToString(" · "),
                        color = ApplyProColors.textPrimary.copy(alpha = 0.85f),
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                // The preview is cut to two lines and ends with an ellipsis when it is longer.
                if (row.message.isNotBlank()) {
                    Text(
                        text = row.message,
                        color = ApplyProColors.textMuted,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Placed after the Column so it draws on top, pinned to the top-end corner with 12dp
            // insets inside the column's 16dp padding.
            RequestListCornerIndicators(
                photoCount = photoCount,
                commentCount = commentCount,
                unreadCommentCount = unreadCommentCount,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 12.dp, end = 12.dp)
            )
        }
    }
}
