package ru.zalvitor.requests.data

/**
 * url and thumbUrl are server-relative paths; AttachmentUrls.fileUrl makes them absolute.
 */
data class RequestAttachment(
    val id: String,
    val mimeType: String,
    val sizeBytes: Int,
    val url: String,
    val thumbUrl: String,
    val uploadedByMemberId: String?,
)
