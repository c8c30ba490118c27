package ru.zalvitor.requests.util

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The zone is read once when this file's values are initialised, so a later change of device zone
 * is not picked up. The one formatter is shared by all calls.
 */
private val dateTimeFormat =
    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault())

/**
 * Instant.parse needs a zone offset or Z, so a local timestamp such as yyyy-MM-ddTHH:mm:ss fails
 * and falls back to its first 16 characters with T replaced, giving yyyy-MM-dd HH:mm. Shorter
 * strings come back whole, and this never throws.
 */
fun formatDateTimeRu(iso: String): String = runCatching {
    dateTimeFormat.format(Instant.parse(iso))
}.getOrElse { iso.take(16).replace('T', ' ') }
