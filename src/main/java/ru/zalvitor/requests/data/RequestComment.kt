/*
 * One request comment; a null authorMemberId never equals the viewer, so unread counts treat it as
 * another person's.
 */
package ru.zalvitor.requests.data

data class RequestComment(
    val id: String,
    val authorName: String,
    val body: String,
    val createdAt: String,
    val authorMemberId: String?,
)
