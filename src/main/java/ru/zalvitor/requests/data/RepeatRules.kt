package ru.zalvitor.requests.data

object RepeatRules {
    /** A department sent back for a repeat and not done again yet. */
    fun hasActiveRepeat(departments: List<RequestDepartmentRow>, cancelled: Boolean): Boolean =
        !cancelled && departments.any { it.isRepeat && it.status != "done" }

    /** The request was repeated before and no repeat is in progress now. */
    fun showWasRepeat(departments: List<RequestDepartmentRow>, repeatCount: Int, cancelled: Boolean): Boolean =
        (repeatCount > 0 || departments.any { it.isRepeat }) && !hasActiveRepeat(departments, cancelled)
}
