/*
 * Holds the inbox items together with the two unread counts reported alongside them.
 */
package ru.zalvitor.requests.data

data class NotificationsInbox(
    val items: List<InboxItem>,
    val unreadCount: Int,
    val companyUnreadCount: Int,
)
