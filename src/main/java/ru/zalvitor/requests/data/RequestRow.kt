/*
 * Holds one request's list data: identity, text, urgency, moderation and cancellation state,
 * department rows, and comments and attachments with separate counts.
 */
package ru.zalvitor.requests.data

data class RequestRow(
    val id: String,
    val number: String,
    val addressText: String,
    val message: String,
    val urgency: String,
    val moderationStatus: String = "approved",
    val cancelled: Boolean = false,
    val repeatCount: Int = 0,
    val departments: List<RequestDepartmentRow> = emptyList(),
    val comments: List<RequestComment> = emptyList(),
    val attachments: List<RequestAttachment> = emptyList(),
    val commentCount: Int = 0,
    val attachmentCount: Int = 0,
)
