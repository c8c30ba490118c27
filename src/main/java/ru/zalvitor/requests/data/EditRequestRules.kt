/*
 * Decides whether a member may edit a request. A cancelled request can never be edited, and admins
 * can always edit. While a request is pending moderation, its authors and heads may edit it.
 * Otherwise the member's editPolicy applies, and every policy that allows editing forbids it once
 * any department is accepted, in progress or done.
 */
package ru.zalvitor.requests.data

object EditRequestRules {
    private val workStartedStatuses = setOf("accepted", "in_progress", "done")

    fun canEdit(detail: RequestDetail, me: MeContext): Boolean {
        if (detail.cancelled) return false
        if (StatusRules.isAdmin(me.role)) return true

        val isAuthor = detail.createdByMemberId == me.memberId ||
            (detail.customerMemberId != null && detail.customerMemberId == me.memberId)
        val workStarted = requestWorkStarted(detail)

        if (detail.moderationStatus == "pending_admin") {
            return isAuthor || me.role == "head"
        }

        // An unknown or null policy denies editing; match_submission additionally requires
        // canCreateRequest.
        return when (me.editPolicy) {
            "match_submission" -> !workStarted && isAuthor && me.canCreateRequest()
            "author_until_in_progress" -> !workStarted && isAuthor
            else -> false
        }
    }

    fun requestWorkStarted(detail: RequestDetail): Boolean =
        detail.departments.any { it.status in workStartedStatuses }
}
