/*
 * Pairs sort codes with display labels in a fixed order.
 */
package ru.zalvitor.requests.data

object ListSortLabels {
    val options = listOf(
        "default" to "По умолчанию",
        "created_desc" to "Новые сверху",
        "created_asc" to "Старые сверху",
        "urgent" to "Срочные сверху",
        "number_desc" to "№ по убыванию",
        "number_asc" to "№ по возрастанию",
    )

    /**
     * Unknown codes get the same label as "default".
     */
    fun label(code: String): String =
        options.firstOrNull { it.first == code }?.second ?: "По умолчанию"
}
