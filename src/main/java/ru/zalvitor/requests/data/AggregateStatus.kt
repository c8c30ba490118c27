/*
 * Turns a request's cancellation flag, moderation status and department statuses into one overall
 * status code, then maps that code to a display label.
 */
package ru.zalvitor.requests.data

object AggregateStatus {
    private val closed = setOf("done", "rejected")

    fun compute(
        departments: List<RequestDepartmentRow>,
        moderationStatus: String,
        cancelled: Boolean,
    ): String {
        // The checks run in order, so cancellation outranks moderation and moderation outranks
        // department statuses.
        if (cancelled) return "rejected"
        if (moderationStatus == "pending_admin") return "on_hold"
        if (moderationStatus == "rejected") return "rejected"
        // Without this check, all() on an empty list would be true and return done.
        if (departments.isEmpty()) return "in_progress"
        if (departments.all { it.status == "done" }) return "done"
        if (departments.all { it.status == "rejected" }) return "rejected"
        // Reached only with a mix of done and rejected, so [done, rejected] gives partial; any
        // other status falls to in_progress.
        if (departments.all { d -> d.status in closed }) return "partial"
        return "in_progress"
    }

    /**
     * Returns the raw code when StatusLabels has no matching pair.
     */
    fun label(
        departments: List<RequestDepartmentRow>,
        moderationStatus: String,
        cancelled: Boolean,
    ): String = compute(departments, moderationStatus, cancelled).let { agg ->
        StatusLabels.aggregateStatus.find { it.first == agg }?.second ?: agg
    }
}
