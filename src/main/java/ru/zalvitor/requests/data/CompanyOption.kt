/*
 * A company's id and name, paired with a member id and a role.
 */
package ru.zalvitor.requests.data

data class CompanyOption(
    val id: String,
    val name: String,
    val memberId: String,
    val role: String
)
