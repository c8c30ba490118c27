/*
 * Supplies display labels for department status codes and the rules for the executor's advance
 * button. The normal chain runs new → accepted → in_progress → done. executorPrimaryNextStatus
 * jumps straight to done in simple mode, and executorAdvanceButtonLabel names the button from that
 * target. canChangeStatus allows a status change based on role and request state.
 */
package ru.zalvitor.requests.data

/** UI-лейблы статусов отдела и логика кнопки перевода следующего этапа. */
object StatusLabels {
    val department: Map<String, String> = mapOf(
        "on_hold" to "Ожидание",
        "new" to "Новая",
        "accepted" to "Принята",
        "in_progress" to "В работе",
        "done" to "Выполнена",
        "rejected" to "Отклонена",
    )

    /**
     * done, rejected and on_hold have no entry, so nextStatus returns null for them.
     */
    private val nextStatus: Map<String, String> = mapOf(
        "new" to "accepted",
        "accepted" to "in_progress",
        "in_progress" to "done",
    )

    /** Фильтры списка и агрегат заявки. */
    val aggregateStatus: List<Pair<String?, String>> = listOf(
        null to "Активные",
        "in_progress" to "В работе",
        "done" to "Выполнена",
        "partial" to "Частично выполнена",
        "on_hold" to "На проверке",
        "rejected" to "Отклонена",
    )

    /**
     * Codes not in the department map, such as the aggregate-only partial, come back unchanged.
     */
    fun label(status: String): String = department[status] ?: status
    fun nextStatus(current: String): String? = nextStatus[current]

    /** Основной следующий статус для экрана исполнителя (simple → done). */
    fun executorPrimaryNextStatus(mode: String, current: String): String? {
        // For example, accepted in simple mode yields done and in any other mode yields
        // in_progress, while on_hold yields null in both.
        if (current !in listOf("new", "accepted", "in_progress")) return null
        if (mode == "simple") return "done"
        return nextStatus(current)
    }

    fun executorAdvanceButtonLabel(mode: String, role: String, next: String): String {
        // Only executors in simple mode get the fixed label; in every other case an arrow precedes
        // the target's label, so in_progress gives "→ В работе".
        if (role == "executor" && mode == "simple") return "Выполнил"
        return "→ ${label(next)}"
    }

    fun canChangeStatus(
        role: String,
        departmentIds: List<String>,
        departmentId: String,
        moderationStatus: String,
        cancelled: Boolean,
    ): Boolean {
        // Cancelled or unapproved requests block every role. After that, executors also need the
        // target department in their list, and head and viewer are refused.
        if (cancelled || moderationStatus != "approved") return false
        if (role == "company_admin" || role == "owner") return true
        if (role == "executor") return departmentIds.contains(departmentId)
        return false
    }
}
