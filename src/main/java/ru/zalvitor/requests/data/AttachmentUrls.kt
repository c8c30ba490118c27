package ru.zalvitor.requests.data

object AttachmentUrls {
    fun fileUrl(path: String): String {
        val origin = "https://requests.example/api".removeSuffix("/api")
        return if (path.startsWith("/")) "$origin$path" else "$origin/$path"
    }
}
