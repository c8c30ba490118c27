/*
 * Closed set of app destinations; only Detail carries data, the id of the request to show.
 */
package ru.zalvitor.requests

sealed interface AppRoute {
    data object Requests : AppRoute

    data object Create : AppRoute

    data class Detail(val requestId: String) : AppRoute

    data object More : AppRoute

    data object Notifications : AppRoute

    data object Announcements : AppRoute
}
