/*
 * Decides who may undo a recent accepted or done step, and when an admin may repeat a done
 * department. Each undo check first needs an approved, uncancelled request and the matching row
 * status. canUndoStatusStep then needs the step time to still be inside the window, using
 * CommentRules.msUntilUndoExpires, and finally checks the role. A repeat is allowed only once that
 * window has passed or when the row has no done time.
 */
package ru.zalvitor.requests.data

object StatusRules {
    /**
     * One hour in milliseconds, used by both the undo and the repeat checks.
     */
    private const val UNDO_WINDOW_MS = 3_600_000L

    fun isAdmin(role: String): Boolean =
        role == "owner" || role == "company_admin"

    fun isParticipant(detail: RequestDetail, memberId: String): Boolean =
        detail.createdByMemberId == memberId || detail.customerMemberId == memberId

    fun canUndoStatusStep(
        detail: RequestDetail,
        departmentId: String,
        me: MeContext,
        at: String?,
        windowMs: Long = UNDO_WINDOW_MS,
    ): Boolean {
        // A null remaining time from msUntilUndoExpires counts as outside the window.
        if (at.isNullOrBlank() || CommentRules.msUntilUndoExpires(at, windowMs) == null) return false
        if (isAdmin(me.role)) return true
        if (me.role == "executor" && me.departmentIds.contains(departmentId)) return true
        // A head qualifies only as the request's creator or customer, whatever the department.
        if (me.role == "head" && isParticipant(detail, me.memberId)) return true
        return false
    }

    fun canUndoDone(detail: RequestDetail, row: RequestDepartmentRow, me: MeContext): Boolean {
        if (detail.cancelled || detail.moderationStatus != "approved") return false
        if (row.status != "done") return false
        return canUndoStatusStep(detail, row.departmentId, me, row.doneAt)
    }

    fun canUndoAccepted(detail: RequestDetail, row: RequestDepartmentRow, me: MeContext): Boolean {
        if (detail.cancelled || detail.moderationStatus != "approved") return false
        if (row.status != "accepted") return false
        return canUndoStatusStep(detail, row.departmentId, me, row.acceptedAt)
    }

    fun canRepeatFromDone(detail: RequestDetail, row: RequestDepartmentRow, me: MeContext): Boolean {
        if (detail.cancelled || detail.moderationStatus != "approved") return false
        if (row.status != "done" || !isAdmin(me.role)) return false
        val doneAt = row.doneAt
        // A done row with no timestamp can be repeated at once, because no undo window can apply
        // to it.
        if (doneAt.isNullOrBlank()) return true
        return CommentRules.msUntilUndoExpires(doneAt, UNDO_WINDOW_MS) == null
    }

    fun undoMinutesLeft(at: String?): Int? {
        val ms = at?.let { CommentRules.msUntilUndoExpires(it, UNDO_WINDOW_MS) } ?: return null
        // Rounds up to whole minutes, so 60,001 ms left gives 2 and 1 ms gives 1.
        return ((ms + 59_999) / 60_000).toInt()
    }
}
