/*
 * Holds the filter choices for the request list, each defaulting to no restriction; isDefault
 * tells whether all of them are still at those defaults.
 */
package ru.zalvitor.requests.data

data class RequestListFilters(
    val urgent: Boolean = false,
    val mine: Boolean = false,
    val departmentId: String? = null,
    val status: String? = null,
    val sort: String = "default",
    val repeat: Boolean = false,
    val cancelled: Boolean = false,
    val objectId: String? = null,
    val customerMemberId: String? = null,
    val period: String = RequestFilterPeriod.ALL,
    /** Только заявки, ожидающие модерации. */
    val pendingModeration: Boolean = false,
) {
    /**
     * Compares every field against its constructor default, so sort must equal "default" and
     * period must be ALL.
     */
    val isDefault: Boolean
        get() = !urgent && !mine && !repeat && !cancelled && !pendingModeration &&
            departmentId == null && status == null && sort == "default" &&
            objectId == null && customerMemberId == null &&
            period == RequestFilterPeriod.ALL
}
