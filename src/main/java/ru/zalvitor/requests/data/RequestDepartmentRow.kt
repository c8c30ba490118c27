/*
 * One department's state on a request; isRepeat and status "done" drive RepeatRules.
 */
package ru.zalvitor.requests.data

data class RequestDepartmentRow(
    val departmentId: String,
    val status: String,
    val doneAt: String?,
    val acceptedAt: String?,
    val isRepeat: Boolean,
)
