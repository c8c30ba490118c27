package ru.zalvitor.requests.data

object ModerationRules {
    /** Requests pending moderation wait for an administrator. */
    fun canModerate(me: MeContext): Boolean = StatusRules.isAdmin(me.role)
}
