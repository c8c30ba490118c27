/*
 * Draws small corner badges for a request list tile: one for photos and one for comments, each
 * shown only when its count is positive. RequestListCornerIndicators decides which badges to show
 * and places them in a row; the two private composables draw them. The comment badge switches its
 * colors and border width when there are unread comments.
 */
package ru.zalvitor.requests.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared palette for both badges; the comment badge uses the two unread colors only while its
 * unread count is above zero.
 */
private val photoBorder = Color(0xFFDDD6FE)
private val photoBg = Color(0xFFF5F3FF)
private val photoIcon = Color(0xFF6D28D9)
private val commentBorder = Color(0xFFE2E8F0)
private val commentBg = Color(0xFFF1F5F9)
private val commentFg = Color(0xFF475569)
private val commentUnreadBg = Color(0xFF0284C7)
private val commentUnreadRing = Color(0xFFBAE6FD)

/**
 * Значки на плитке списка заявок.
 */
@Composable
fun RequestListCornerIndicators(
    photoCount: Int,
    commentCount: Int,
    unreadCommentCount: Int,
    modifier: Modifier = Modifier,
) {
    // Nothing is drawn when both counts are zero or negative, so an unread count alone never
    // produces a badge; for example, 0 photos, 0 comments and 3 unread gives no output.
    if (photoCount <= 0 && commentCount <= 0) return

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each badge is checked on its own, so the 4.dp gap appears only when both are present.
        if (photoCount > 0) {
            PhotoListBadge(count = photoCount)
        }
        if (commentCount > 0) {
            CommentListBadge(
                totalCount = commentCount,
                unreadCount = unreadCommentCount,
            )
        }
    }
}

/**
 * Shows an icon with no visible number; the count reaches only the accessibility description, so 1
 * reads "Есть фото" and 3 reads "Фото: 3".
 */
@Composable
private fun PhotoListBadge(count: Int) {
    Surface(
        shape = CircleShape,
        color = photoBg,
        border = BorderStroke(1.dp, photoBorder),
    ) {
        Icon(
            Icons.Outlined.Image,
            contentDescription = if (count == 1) "Есть фото" else "Фото: $count",
            modifier = Modifier
                .padding(4.dp)
                .size(12.dp),
            tint = photoIcon,
        )
    }
}

@Composable
private fun CommentListBadge(
    totalCount: Int,
    unreadCount: Int,
) {
    // Unread comments change only the colors and border, never the number, which always comes from
    // totalCount.
    val hasUnread = unreadCount > 0
    // Caps the visible text at two characters: 7 shows as "7", while 10 or 25 shows as "9+".
    val label = if (totalCount > 9) "9+" else totalCount.toString()
    // RoundedCornerShape(50) is a 50 percent corner radius, so the badge becomes a pill that fits
    // the label's width.
    Surface(
        shape = RoundedCornerShape(50),
        color = if (hasUnread) commentUnreadBg else commentBg,
        border = BorderStroke(
            if (hasUnread) 2.dp else 1.dp,
            if (hasUnread) commentUnreadRing else commentBorder,
        ),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The icon has no description of its own, so accessibility services rely on the label
            // text next to it.
            Icon(
                Icons.Outlined.ChatBubbleOutline,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = if (hasUnread) Color.White else commentFg,
            )
            Text(
                text = label,
                color = if (hasUnread) Color.White else commentFg,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontWeight = FontWeight.Bold,
                    fontSize = 11.sp,
                    lineHeight = 11.sp,
                ),
            )
        }
    }
}
