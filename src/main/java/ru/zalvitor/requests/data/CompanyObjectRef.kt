/*
 * A company object's id, name and address, with optional details about its head member.
 */
package ru.zalvitor.requests.data

data class CompanyObjectRef(
    val id: String,
    val name: String,
    val address: String,
    val headMemberId: String?,
    val headDisplayName: String? = null,
    val headContactPhone: String? = null
)
