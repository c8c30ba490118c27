/*
 * Carries one request in full: address, contact, urgency, moderation and cancellation state, plus
 * its department rows, comments and attachments.
 */
package ru.zalvitor.requests.data

/**
 * Only the two reasons and repeatCount have defaults, so every other field must be passed.
 */
data class RequestDetail(
    val id: String,
    val number: String,
    val objectId: String?,
    val addressText: String,
    val message: String,
    val contactPhone: String,
    val customerName: String?,
    val createdByMemberId: String?,
    val customerMemberId: String?,
    val urgency: String,
    val moderationStatus: String,
    val moderationRejectReason: String? = null,
    val cancelled: Boolean,
    val cancelReason: String? = null,
    val repeatCount: Int = 0,
    val departments: List<RequestDepartmentRow>,
    val comments: List<RequestComment>,
    val attachments: List<RequestAttachment>,
)
