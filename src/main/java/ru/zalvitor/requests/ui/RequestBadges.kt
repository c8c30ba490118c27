/*
 * Renders small colored label chips for requests: urgent, repeat (active or past), cancelled,
 * moderation states and an aggregate status. Each public badge hands fixed text and a background
 * and foreground pair to the private BadgeChip. The colors come from the local violet and red
 * constants or from ApplyProColors. AggregateStatusBadge picks its colors by status code and its
 * text from StatusLabels. RequestRepeatBadges puts the urgent chip and one repeat chip together in
 * a single row.
 */
package ru.zalvitor.requests.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.zalvitor.requests.data.StatusLabels
import ru.zalvitor.requests.ui.theme.ApplyProColors

/** Маркеры «ПОВТОРНО»: фиолетовая подсветка и приглушённый фиолетовый текст «была ПОВТОРНО». */
private val RepeatViolet = Color(0xFF6D28D9)

/**
 * Light violet background shared by both repeat badges; the past variant draws it at reduced
 * alpha.
 */
private val RepeatVioletBg = Color(0xFFEDE9FE)

/**
 * Darker violet text used only by the past-repeat badge.
 */
private val RepeatVioletMuted = Color(0xFF5B21B6)

/** Красный «Срочная». */
private val UrgentRed = Color(0xFFDC2626)

@Composable
fun RepeatBadgeActive(modifier: Modifier = Modifier) {
    BadgeChip(
        text = "ПОВТОРНО",
        background = RepeatVioletBg,
        foreground = RepeatViolet,
        modifier = modifier,
        bold = true,
    )
}

@Composable
fun RepeatBadgeWas(modifier: Modifier = Modifier) {
    // Background at 0.6 alpha and the default non-bold weight make a past repeat look weaker than
    // an active one.
    BadgeChip(
        text = "была ПОВТОРНО",
        background = RepeatVioletBg.copy(alpha = 0.6f),
        foreground = RepeatVioletMuted,
        modifier = modifier,
    )
}

@Composable
fun UrgentBadge(modifier: Modifier = Modifier) {
    BadgeChip(
        text = "Срочная",
        background = UrgentRed,
        foreground = Color.White,
        modifier = modifier,
        bold = true,
    )
}

@Composable
fun CancelledBadge(modifier: Modifier = Modifier) {
    BadgeChip(
        text = "Отменена",
        background = ApplyProColors.statusRejectedBg,
        foreground = ApplyProColors.statusRejectedFg,
        modifier = modifier,
    )
}

@Composable
fun ModerationPendingBadge(modifier: Modifier = Modifier) {
    BadgeChip(
        text = "На модерации",
        background = ApplyProColors.statusOnHoldBg,
        foreground = ApplyProColors.statusOnHoldFg,
        modifier = modifier,
    )
}

@Composable
fun ModerationRejectedBadge(modifier: Modifier = Modifier) {
    BadgeChip(
        text = "Отклонена",
        background = ApplyProColors.statusRejectedBg,
        foreground = ApplyProColors.statusRejectedFg,
        modifier = modifier,
    )
}

@Composable
fun AggregateStatusBadge(
    status: String,
    modifier: Modifier = Modifier,
) {
    // Any code not matched here, including an empty string, falls back to the in-progress colors;
    // for example "partial" gets the partial pair and "xyz" the in-progress pair.
    val (bg, fg) = when (status) {
        "on_hold" -> ApplyProColors.statusOnHoldBg to ApplyProColors.statusOnHoldFg
        "partial" -> ApplyProColors.statusPartialBg to ApplyProColors.statusPartialFg
        "rejected" -> ApplyProColors.statusRejectedBg to ApplyProColors.statusRejectedFg
        "done" -> ApplyProColors.statusDoneBg to ApplyProColors.statusDoneFg
        else -> ApplyProColors.statusInProgressBg to ApplyProColors.statusInProgressFg
    }
    // Takes the label of the first entry whose key equals the status; with no match the raw code
    // itself is shown, so "xyz" displays as "xyz".
    val label = StatusLabels.aggregateStatus.find { it.first == status }?.second ?: status
    BadgeChip(text = label, background = bg, foreground = fg, modifier = modifier)
}

@Composable
fun RequestRepeatBadges(
    activeRepeat: Boolean,
    wasRepeat: Boolean,
    showUrgent: Boolean,
    modifier: Modifier = Modifier,
) {
    // Emits nothing, not even an empty Row, when no flag is set.
    if (!activeRepeat && !wasRepeat && !showUrgent) return
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The urgent chip always comes first when shown.
        if (showUrgent) {
            UrgentBadge()
        }
        // An active repeat wins over a past one, so at most one repeat chip appears even if both
        // flags are true.
        if (activeRepeat) {
            RepeatBadgeActive()
        } else if (wasRepeat) {
            RepeatBadgeWas()
        }
    }
}

@Composable
private fun BadgeChip(
    text: String,
    background: Color,
    foreground: Color,
    modifier: Modifier = Modifier,
    bold: Boolean = false,
) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        color = background,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            style = MaterialTheme.typography.labelSmall,
            color = foreground,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium,
        )
    }
}
