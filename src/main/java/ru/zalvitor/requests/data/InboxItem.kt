/*
 * Immutable record of one inbox entry; only id, kind, title, body, createdAt and a nullable readAt
 * must be given.
 */
package ru.zalvitor.requests.data

/**
 * Timestamps stay strings, so callers must parse or compare them themselves.
 */
data class InboxItem(
    val id: String,
    val kind: String,
    val title: String,
    val body: String,
    val createdAt: String,
    val readAt: String?,
    val authorName: String? = null,
    val urgency: String? = null,
    val requestId: String? = null,
    val requestNumber: String? = null,
    val announcementId: String? = null,
    val inviteUrl: String? = null,
    val inviteToken: String? = null,
    val companyId: String? = null,
    val companyName: String? = null,
    val memberId: String? = null,
)
