package ru.zalvitor.requests.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.zalvitor.requests.data.Api
import ru.zalvitor.requests.data.Department
import ru.zalvitor.requests.data.Member
import ru.zalvitor.requests.data.ObjectSite
import ru.zalvitor.requests.data.RequestDetail

/**
 * Rejects moderation with the trimmed reason and replaces the shown detail with the returned one.
 */
private fun RequestDetailScreenRejectModeration(scope: CoroutineScope, rejectReason: MutableState<String>, acting: MutableState<Boolean>, error: MutableState<String?>, api: Api, requestId: String, onUpdated: () -> Unit, detail: MutableState<RequestDetail?>, showRejectModeration: MutableState<Boolean>) {
    val reason = RequestDetailScreenGetRejectReason(rejectReason).trim()
    // A blank or whitespace-only reason sends nothing and changes no state.
    if (reason.isEmpty()) return
    RequestDetailScreenSetActing(acting, true)
    RequestDetailScreenSetError(error, null)
    scope.launch {
        try {
            RequestDetailScreenSetDetail(detail, api.rejectModeration(requestId, reason))
            // Closing the dialog and clearing the reason happen only after the call succeeds, so
            // on failure the dialog stays open with the typed reason kept for a retry.
            RequestDetailScreenSetShowRejectModeration(showRejectModeration, false)
            RequestDetailScreenSetRejectReason(rejectReason, "")
            onUpdated()
        } catch (e: Exception) {
            // The message may be null, which leaves no error shown.
            RequestDetailScreenSetError(error, e.message)
        } finally {
            // Runs on success and failure alike, so the actions are never left disabled.
            RequestDetailScreenSetActing(acting, false)
        }
    }
}

private fun RequestDetailScreenCancelRequest(scope: CoroutineScope, cancelReason: MutableState<String>, acting: MutableState<Boolean>, error: MutableState<String?>, api: Api, requestId: String, onUpdated: () -> Unit, detail: MutableState<RequestDetail?>, showCancelDialog: MutableState<Boolean>) {
    val reason = RequestDetailScreenGetCancelReason(cancelReason).trim()
    if (reason.isEmpty()) return
    RequestDetailScreenSetActing(acting, true)
    RequestDetailScreenSetError(error, null)
    scope.launch {
        try {
            RequestDetailScreenSetDetail(detail, api.cancelRequest(requestId, reason))
            RequestDetailScreenSetShowCancelDialog(showCancelDialog, false)
            RequestDetailScreenSetCancelReason(cancelReason, "")
            onUpdated()
        } catch (e: Exception) {
            RequestDetailScreenSetError(error, e.message)
        } finally {
            RequestDetailScreenSetActing(acting, false)
        }
    }
}

private fun RequestDetailScreenDeleteComment(scope: CoroutineScope, deletingCommentId: MutableState<String?>, error: MutableState<String?>, api: Api, requestId: String, detail: MutableState<RequestDetail?>, commentId: String) {
    RequestDetailScreenSetDeletingCommentId(deletingCommentId, commentId)
    RequestDetailScreenSetError(error, null)
    scope.launch {
        try {
            api.deleteComment(requestId, commentId)
            // Reload the request so the shown comments reflect the deletion.
            RequestDetailScreenSetDetail(detail, api.getRequest(requestId))
        } catch (e: Exception) {
            // If the delete succeeded but the reload fails, the error still shows while the
            // comment is already gone.
            RequestDetailScreenSetError(error, e.message)
        } finally {
            // Cleared even on failure so the comment stops showing as in progress.
            RequestDetailScreenSetDeletingCommentId(deletingCommentId, null)
        }
    }
}

// Closes the edit sheet after a save, reloads the request and notifies the caller.
private fun RequestDetailScreenOnEditSaved(onUpdated: () -> Unit, showEdit: MutableState<Boolean>, scope: CoroutineScope, loading: MutableState<Boolean>, error: MutableState<String?>, api: Api, requestId: String, me: MutableState<Member?>, departments: MutableState<List<Department>>, objects: MutableState<List<ObjectSite>>, allowPhotos: MutableState<Boolean>, detail: MutableState<RequestDetail?>) {
    RequestDetailScreenSetShowEdit(showEdit, false)
    RequestDetailScreenLoad(scope, loading, error, api, requestId, me, departments, objects, allowPhotos, detail)
    onUpdated()
}
