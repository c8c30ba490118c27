/*
 * Builds an absolute file URL from the portal base and a path, adding a slash if needed.
 */
package ru.zalvitor.requests.data

object AttachmentUrls {
    fun fileUrl(path: String): String {
        val origin = "${Portal.baseUrl}/api".removeSuffix("/api")
        return if (path.startsWith("/")) "$origin$path" else "$origin/$path"
    }
}
