/*
 * Persists, per request id, the time that request's comments were last seen, in private
 * SharedPreferences. Writes use apply, so they are asynchronous, and a request never marked
 * returns null.
 */
package ru.zalvitor.requests.data

import android.content.Context

class CommentsSeenStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getSeenAt(requestId: String): String? = prefs.getString(requestId, null)

    fun markSeen(requestId: String, seenAt: String) {
        prefs.edit().putString(requestId, seenAt).apply()
    }

    companion object {
        private const val PREFS_NAME = "requests_comments_seen_v1"
    }
}
