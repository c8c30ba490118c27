/*
 * Holds a member's id together with the name shown for it.
 */
package ru.zalvitor.requests.data

data class MemberRef(
    val id: String,
    val name: String,
)
