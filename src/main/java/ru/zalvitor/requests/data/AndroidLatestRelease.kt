/*
 * Holds the newest Android build's version, APK link, notes and optional checksum.
 */
package ru.zalvitor.requests.data

data class AndroidLatestRelease(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val releaseNotes: String? = null,
    val mandatory: Boolean = false,
    val apkSha256: String? = null,
)
