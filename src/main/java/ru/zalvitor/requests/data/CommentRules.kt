/*
 * Decides who may comment on a request and who may delete a comment, and measures the time left in
 * a comment's undo window. canComment checks cancellation first, then moderation state, then role
 * and participation. canDeleteComment uses msUntilUndoExpires to choose between the
 * author-or-admin rule and the admin-only rule.
 */
package ru.zalvitor.requests.data

import java.time.Instant

object CommentRules {
    /** 1 hour. */
    const val DEFAULT_UNDO_WINDOW_MS: Long = 60L * 60L * 1000L

    fun canComment(detail: RequestDetail, me: MeContext): Boolean {
        if (detail.cancelled) return false
        // Pending and rejected requests return inside this when and never reach the general role
        // checks below.
        when (detail.moderationStatus) {
            "pending_admin" -> {
                if (me.role == "owner" || me.role == "company_admin") return true
                return me.role == "head" && detail.createdByMemberId == me.memberId
            }
            "rejected" -> {
                return me.role == "owner" || me.role == "company_admin" ||
                    detail.createdByMemberId == me.memberId
            }
        }

        if (me.role == "owner" || me.role == "company_admin") return true
        if (me.role == "head" && isParticipant(detail, me.memberId)) return true
        // Executors may comment when any department on the request is one of their own
        // departments.
        if (me.role == "executor") {
            return detail.departments.any { dept ->
                me.departmentIds.contains(dept.departmentId)
            }
        }
        return false
    }

    private fun isParticipant(detail: RequestDetail, memberId: String?): Boolean {
        if (detail.createdByMemberId == memberId) return true
        if (detail.customerMemberId == memberId) return true
        return false
    }

    /**
     * Within the undo window the comment author or owner / company_admin may delete;
     * after it only owner / company_admin may.
     */
    fun canDeleteComment(
        comment: RequestComment,
        me: MeContext,
        windowMs: Long = DEFAULT_UNDO_WINDOW_MS
    ): Boolean {
        val msLeft = msUntilUndoExpires(comment.createdAt, windowMs)
        val inWindow = msLeft != null
        val isAdmin = me.role == "owner" || me.role == "company_admin"

        if (inWindow) {
            // A null author never matches, even if me.memberId is also null.
            val isAuthor = comment.authorMemberId != null &&
                comment.authorMemberId == me.memberId
            if (isAuthor) return true
            if (isAdmin) return true
            return false
        }
        return isAdmin
    }

    fun msUntilUndoExpires(iso: String, windowMs: Long): Long? {
        // An unparseable timestamp or an elapsed window both give null, so deletion falls back to
        // admins only. For example, with a window of 3600000 and a comment created 1000000 ms ago,
        // 2600000 ms remain.
        return runCatching {
            val created = Instant.parse(iso).toEpochMilli()
            val remaining = windowMs - (System.currentTimeMillis() - created)
            if (remaining > 0) remaining else null
        }.getOrNull()
    }
}
