/*
 * Pairs a list of announcements with a separately supplied unread count.
 */
package ru.zalvitor.requests.data

data class AnnouncementsInbox(
    val announcements: List<AnnouncementItem>,
    val unreadCount: Int,
)
