/*
 * Lets roles accepted by StatusRules.isAdmin delete any attachment, and everyone else only
 * attachments they uploaded.
 */
package ru.zalvitor.requests.data

object AttachmentRules {
    fun canDelete(attachment: RequestAttachment, me: MeContext): Boolean {
        if (StatusRules.isAdmin(me.role)) return true
        val uploader = attachment.uploadedByMemberId ?: return false
        return uploader == me.memberId
    }
}
