package ru.zalvitor.requests.data

/**
 * /api/me: the active company's context (null without one) and the companies the user belongs to.
 */
data class MeSession(
    val context: MeContext?,
    val companies: List<CompanyOption>,
    val companyName: String?,
    val globalName: String,
    val globalEmail: String,
)
