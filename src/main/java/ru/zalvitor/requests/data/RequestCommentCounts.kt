package ru.zalvitor.requests.data

import java.time.Instant

object RequestCommentCounts {
    fun total(comments: List<RequestComment>): Int = comments.size

    /**
     * Comments by others made after seenAt; with no seenAt every comment by others counts.
     * Times are compared as instants, and comments whose time does not parse are skipped.
     */
    fun unreadFromOthers(comments: List<RequestComment>, viewerMemberId: String, seenAt: String?): Int {
        val seen = seenAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
        return comments.count { c ->
            c.authorMemberId != viewerMemberId &&
                (seen == null || runCatching { Instant.parse(c.createdAt).isAfter(seen) }.getOrDefault(false))
        }
    }
}
