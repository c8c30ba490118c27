/*
 * Unit-tests two list-card helpers: the repeat markers shown on a request card, and the count of
 * unread comments by other members since the request was last seen.
 */
package ru.zalvitor.requests.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ListRulesTest {
    private fun row(status: String, isRepeat: Boolean) = RequestDepartmentRow("d", status, null, null, isRepeat)
    private fun comment(author: String?, at: String) = RequestComment("c", "A", "text", at, author)

    @Test
    fun repeatMarkers() {
        val open = listOf(row("new", isRepeat = true), row("done", isRepeat = false))
        val redone = listOf(row("done", isRepeat = true))
        val plain = listOf(row("new", isRepeat = false))
        // The open list has an unfinished row flagged as a repeat, so the repeat is active; the
        // flagged row in redone is already done, so it is not.
        assertTrue(RepeatRules.hasActiveRepeat(open, cancelled = false))
        assertFalse(RepeatRules.hasActiveRepeat(open, cancelled = true))
        assertFalse(RepeatRules.hasActiveRepeat(redone, cancelled = false))
        // The active marker wins over the "was" marker.
        assertFalse(RepeatRules.showWasRepeat(open, 1, cancelled = false))
        // Either a flagged row (second argument 0) or the second argument alone (1) is enough for
        // the "was" marker; with neither there is no marker.
        assertTrue(RepeatRules.showWasRepeat(redone, 0, cancelled = false))
        assertTrue(RepeatRules.showWasRepeat(plain, 1, cancelled = false))
        assertFalse(RepeatRules.showWasRepeat(plain, 0, cancelled = false))
    }

    @Test
    fun unreadCommentsCountOnlyOthersAfterSeen() {
        val comments = listOf(
            comment("me", "2024-05-01T10:00:00Z"),
            comment("other", "2024-05-01T09:00:00Z"),
            comment("other", "2024-05-01T11:00:00Z"),
            comment(null, "2024-05-01T12:00:00Z"),
            comment("other", "not a time"),
        )
        assertEquals(5, RequestCommentCounts.total(comments))
        // Never seen: every comment by others counts, whatever its time.
        assertEquals(4, RequestCommentCounts.unreadFromOthers(comments, "me", null))
        // Seen: only later comments by others; an unparsable time is skipped.
        assertEquals(2, RequestCommentCounts.unreadFromOthers(comments, "me", "2024-05-01T10:00:00Z"))
        // A comment at exactly the seen time does not count, so seen at 12:00 gives 0.
        assertEquals(0, RequestCommentCounts.unreadFromOthers(comments, "me", "2024-05-01T12:00:00Z"))
    }
}
