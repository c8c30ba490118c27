/*
 * Holds the plan's name and whether photos on requests are allowed under it.
 */
package ru.zalvitor.requests.data

data class SubscriptionInfo(
    val allowRequestPhotos: Boolean,
    val planName: String,
)
