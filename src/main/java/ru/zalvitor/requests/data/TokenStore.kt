package ru.zalvitor.requests.data

import android.content.Context

/**
 * Keeps the portal session token in private preferences, so it survives a restart.
 */
class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var accessToken: String?
        get() = prefs.getString(KEY_ACCESS_TOKEN, null)
        set(value) {
            prefs.edit().putString(KEY_ACCESS_TOKEN, value).apply()
        }

    fun clear() {
        prefs.edit().clear().apply()
    }

    companion object {
        private const val PREFS_NAME = "requests_session_v1"
        private const val KEY_ACCESS_TOKEN = "access_token"
    }
}
