/*
 * Holds a department's id together with the name shown for it.
 */
package ru.zalvitor.requests.data

data class DepartmentRef(
    val id: String,
    val name: String,
)
