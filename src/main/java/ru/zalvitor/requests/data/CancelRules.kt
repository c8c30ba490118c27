/*
 * Only owner or company_admin may cancel, and only while the request is not already cancelled.
 */
package ru.zalvitor.requests.data

object CancelRules {
    fun canCancel(detail: RequestDetail, me: MeContext): Boolean {
        if (detail.cancelled) return false
        return me.role == "owner" || me.role == "company_admin"
    }
}
