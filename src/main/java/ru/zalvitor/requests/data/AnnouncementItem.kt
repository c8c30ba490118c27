/*
 * One announcement's text, urgency, author, creation time and optional read time.
 */
package ru.zalvitor.requests.data

data class AnnouncementItem(
    val id: String,
    val title: String,
    val body: String,
    val urgency: String,
    val createdAt: String,
    val authorName: String,
    val readAt: String?,
)
