/*
 * Holds the member's role and company policies and derives permission checks from them; only
 * owner, company_admin and head can create requests or set urgency.
 */
package ru.zalvitor.requests.data

data class MeContext(
    val role: String,
    val memberId: String,
    val phone: String?,
    val companyId: String,
    val departmentIds: List<String>,
    val submissionMode: String,
    val editPolicy: String,
    val departmentAssignmentMode: String,
    val maxDepartmentsPerRequest: Int,
    val urgentPolicy: String,
    val headOnlyOwnObject: Boolean = false,
    val executorStatusMode: String = "detailed",
    val roleLabels: Map<String, String> = emptyMap(),
) {
    fun canCreateRequest(): Boolean = when (role) {
        "owner", "company_admin" -> true
        "head" -> true
        else -> false
    }

    /**
     * True only for a head under admin_only.
     */
    fun headRequestNeedsModeration(): Boolean =
        role == "head" && submissionMode == "admin_only"

    /**
     * Under admin_only, heads lose this right; any other policy defers to canCreateRequest.
     */
    fun canSetUrgent(): Boolean =
        if (urgentPolicy == "admin_only") role == "owner" || role == "company_admin"
        else canCreateRequest()

    /**
     * Zero or negative limits also count as single.
     */
    val singleDepartmentInRequest: Boolean
        get() = maxDepartmentsPerRequest <= 1
}
