/*
 * Maps role codes to display labels, and a JSON object can override only the head and executor
 * labels. Each update call rebuilds the whole map, so an override left out of a later call goes
 * back to its default. label reads whatever map the last update left.
 */
package ru.zalvitor.requests.data

import org.json.JSONObject

/** Подписи ролей. */
object RoleLabels {
    private val defaults = mapOf(
        "owner" to "Владелец",
        "company_admin" to "Администратор",
        "head" to "Заведующий объектом",
        "executor" to "Исполнитель заявок",
        "viewer" to "Наблюдатель",
    )

    private var labels: Map<String, String> = defaults

    /**
     * A null object restores all defaults, and owner, company_admin and viewer keep their default
     * labels in every case.
     */
    fun update(from: JSONObject?) {
        if (from == null) {
            labels = defaults
            return
        }
        labels = mapOf(
            "owner" to defaults.getValue("owner"),
            "company_admin" to defaults.getValue("company_admin"),
            "viewer" to defaults.getValue("viewer"),
            "head" to pickCustom(from, "head", defaults.getValue("head")),
            "executor" to pickCustom(from, "executor", defaults.getValue("executor")),
        )
    }

    private fun pickCustom(json: JSONObject, key: String, fallback: String): String {
        val raw = json.optString(key, "").trim()
        // The trimmed text is used only if it has 2 to 32 characters, so " Master " becomes
        // "Master", while an empty or one-character value falls back to the default.
        return if (raw.length in 2..32) raw else fallback
    }

    /**
     * A role not in the map falls through to the defaults and then to the raw code itself.
     */
    fun label(role: String): String = labels[role] ?: defaults[role] ?: role
}
