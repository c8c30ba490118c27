/*
 * Maps period codes to display labels and to an ISO-8601 from/to range that ends now; blank or
 * unknown codes give no range.
 */
package ru.zalvitor.requests.data

import java.time.Instant
import java.time.temporal.ChronoUnit

/** Период для фильтра списка заявок. */
object RequestFilterPeriod {
    const val ALL = ""
    const val TODAY = "today"
    const val WEEK = "week"
    const val MONTH = "month"

    val options: List<Pair<String, String>> = listOf(
        ALL to "Весь период",
        TODAY to "Сегодня",
        WEEK to "7 дней",
        MONTH to "30 дней",
    )

    /**
     * Unknown codes fall back to the whole-period label.
     */
    fun label(code: String): String = options.firstOrNull { it.first == code }?.second ?: "Весь период"

    fun toIsoRange(period: String): Pair<String?, String?> {
        if (period.isBlank()) return null to null
        val now = Instant.now()
        val from = when (period) {
            // Truncating an Instant works in UTC, so today starts at UTC midnight.
            TODAY -> now.truncatedTo(ChronoUnit.DAYS)
            WEEK -> now.minus(7, ChronoUnit.DAYS)
            MONTH -> now.minus(30, ChronoUnit.DAYS)
            else -> return null to null
        }
        return from.toString() to now.toString()
    }
}
