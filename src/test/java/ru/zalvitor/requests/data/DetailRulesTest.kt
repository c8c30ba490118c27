/*
 * Unit-tests the client-side rules that decide which status, undo, repeat, comment, cancel,
 * moderation and edit actions a member gets on a request, using hand-built data and no server.
 * Each assertion varies one input against a baseline: role, member id, departments, moderation,
 * cancellation or age. The comment and edit expectations agree case by case with the portal stub's
 * canComment and canEdit checks.
 */
package ru.zalvitor.requests.data

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DetailRulesTest {
    private fun me(role: String, id: String = "m-me", depts: List<String> = emptyList(), policy: String = "match_submission") =
        MeContext(role, id, null, "comp", depts, "heads", policy, "multiple", 3, "heads")
    private fun ago(minutes: Long) = Instant.now().minusSeconds(minutes * 60).toString()
    /**
     * doneAt is filled only for a done row, while acceptedAt takes the given time for any status,
     * so a done row counts as accepted at the same moment.
     */
    private fun row(status: String, at: String? = null, dept: String = "d-plumb") =
        RequestDepartmentRow(dept, status, doneAt = at.takeIf { status == "done" }, acceptedAt = at, isRepeat = false)
    /**
     * The author is always m-author, so a member counts as author only when given that id, and as
     * customer only through the customer argument.
     */
    private fun req(
        vararg rows: RequestDepartmentRow, moderation: String = "approved", cancelled: Boolean = false, customer: String? = null,
    ) = RequestDetail("r", "1", null, "", "", "", null, "m-author", customer, "standard", moderation,
        cancelled = cancelled, departments = rows.toList(), comments = emptyList(), attachments = emptyList())

    @Test
    fun statusLabelsAndWhoMayAdvance() {
        assertEquals("Принята", StatusLabels.label("accepted"))
        assertEquals("in_progress", StatusLabels.executorPrimaryNextStatus("detailed", "accepted"))
        assertEquals("done", StatusLabels.executorPrimaryNextStatus("simple", "new"))
        assertNull(StatusLabels.executorPrimaryNextStatus("detailed", "done"))
        assertNull(StatusLabels.nextStatus("done"))
        assertEquals("Выполнил", StatusLabels.executorAdvanceButtonLabel("simple", "executor", "done"))
        // For a role other than executor, the button names the target status with an arrow instead
        // of the executor's verb.
        assertEquals("→ Принята", StatusLabels.executorAdvanceButtonLabel("simple", "owner", "accepted"))
        // Across these cases an admin may change any department and an executor only one in their
        // own list. A head or viewer may change none, and even an owner may change nothing while
        // moderation is pending or the request is cancelled.
        assertTrue(StatusLabels.canChangeStatus("company_admin", emptyList(), "d-plumb", "approved", false))
        assertTrue(StatusLabels.canChangeStatus("executor", listOf("d-plumb"), "d-plumb", "approved", false))
        assertFalse(StatusLabels.canChangeStatus("executor", listOf("d-plumb"), "d-elec", "approved", false))
        assertFalse(StatusLabels.canChangeStatus("head", emptyList(), "d-plumb", "approved", false))
        assertFalse(StatusLabels.canChangeStatus("viewer", emptyList(), "d-plumb", "approved", false))
        assertFalse(StatusLabels.canChangeStatus("owner", emptyList(), "d-plumb", "pending_admin", false))
        assertFalse(StatusLabels.canChangeStatus("owner", emptyList(), "d-plumb", "approved", true))
    }

    @Test
    fun undoInsideTheHourRepeatAfterIt() {
        val exec = me("executor", depts = listOf("d-plumb"))
        val done = row("done", ago(10))
        val old = row("done", ago(61))
        assertTrue(StatusRules.canUndoDone(req(done), done, exec))
        // The undo window is an hour, so a row done 10 minutes ago leaves 60 − 10 = 50 minutes.
        assertEquals(50, StatusRules.undoMinutesLeft(done.doneAt))
        // At 61 minutes the window is over, and the same row becomes open to repeat instead, as
        // the canRepeatFromDone cases below show.
        assertFalse(StatusRules.canUndoDone(req(old), old, exec))
        assertFalse(StatusRules.canUndoDone(req(done, cancelled = true), done, exec))
        val elec = row("done", ago(10), "d-elec")
        assertFalse(StatusRules.canUndoDone(req(elec), elec, exec))
        assertTrue(StatusRules.canUndoDone(req(elec), elec, me("owner")))
        // A head undoes only where they are a participant; a viewer never.
        assertTrue(StatusRules.canUndoDone(req(done, customer = "m-me"), done, me("head")))
        assertFalse(StatusRules.canUndoDone(req(done), done, me("head")))
        assertFalse(StatusRules.canUndoDone(req(done), done, me("viewer")))
        val accepted = row("accepted", ago(5))
        assertTrue(StatusRules.canUndoAccepted(req(accepted), accepted, exec))
        assertFalse(StatusRules.canUndoAccepted(req(done), done, exec))
        // Repeat mirrors undo: only an admin may repeat, only once the hour has passed, and never
        // while moderation is pending.
        assertTrue(StatusRules.canRepeatFromDone(req(old), old, me("company_admin")))
        assertFalse(StatusRules.canRepeatFromDone(req(done), done, me("company_admin")))
        assertFalse(StatusRules.canRepeatFromDone(req(old), old, exec))
        assertFalse(StatusRules.canRepeatFromDone(req(old, moderation = "pending_admin"), old, me("owner")))
    }

    @Test
    fun whoMayCommentAndDelete() {
        val exec = me("executor", depts = listOf("d-plumb"))
        assertTrue(CommentRules.canComment(req(row("new")), exec))
        assertFalse(CommentRules.canComment(req(row("new", dept = "d-elec")), exec))
        assertFalse(CommentRules.canComment(req(row("new")), me("viewer")))
        assertTrue(CommentRules.canComment(req(row("new"), customer = "m-me"), me("head")))
        assertFalse(CommentRules.canComment(req(row("new")), me("head")))
        // While moderation is pending, a head who authored the request may comment but an executor
        // may not; after rejection any author may, whatever the role.
        assertTrue(CommentRules.canComment(req(row("new"), moderation = "pending_admin"), me("head", id = "m-author")))
        assertFalse(CommentRules.canComment(req(row("new"), moderation = "pending_admin"), exec))
        assertTrue(CommentRules.canComment(req(row("new"), moderation = "rejected"), me("executor", id = "m-author")))
        assertFalse(CommentRules.canComment(req(row("new"), cancelled = true), me("owner")))
        val fresh = RequestComment("c", "A", "t", ago(20), "m-me")
        val stale = fresh.copy(createdAt = ago(70))
        // Members may delete only their own comments, and only within the hour after posting (20
        // minutes yes, 70 no); a company admin deletes any comment at any age.
        assertTrue(CommentRules.canDeleteComment(fresh, me("head")))
        assertFalse(CommentRules.canDeleteComment(stale, me("head")))
        assertFalse(CommentRules.canDeleteComment(fresh, me("head", id = "m-other")))
        assertTrue(CommentRules.canDeleteComment(stale, me("company_admin", id = "m-other")))
    }

    @Test
    fun cancelModerateAndEdit() {
        val open = req(row("new"))
        val started = req(row("accepted", ago(5)))
        assertTrue(CancelRules.canCancel(open, me("owner")))
        assertFalse(CancelRules.canCancel(open, me("head")))
        assertFalse(CancelRules.canCancel(req(row("new"), cancelled = true), me("owner")))
        assertTrue(ModerationRules.canModerate(me("company_admin")))
        assertFalse(ModerationRules.canModerate(me("head")))
        val author = me("head", id = "m-author")
        assertTrue(EditRequestRules.canEdit(started, me("owner")))
        assertTrue(EditRequestRules.canEdit(open, author))
        assertFalse(EditRequestRules.canEdit(started, author))
        assertFalse(EditRequestRules.canEdit(open, me("head")))
        // Pending moderation lets any head edit, even a non-author on a request whose row is
        // already accepted.
        assertTrue(EditRequestRules.canEdit(req(row("accepted"), moderation = "pending_admin"), me("head")))
        // Under author_until_in_progress an author of any role may edit an unstarted request.
        // Under match_submission only a head author may, and a blank policy allows no one but
        // admins.
        assertTrue(EditRequestRules.canEdit(open, me("executor", id = "m-author", policy = "author_until_in_progress")))
        assertFalse(EditRequestRules.canEdit(open, me("executor", id = "m-author")))
        assertFalse(EditRequestRules.canEdit(open, me("head", id = "m-author", policy = "")))
        assertFalse(EditRequestRules.canEdit(req(row("new"), cancelled = true), me("owner")))
    }
}
