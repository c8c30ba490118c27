package ru.zalvitor.requests.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch
import ru.zalvitor.requests.data.Api
import ru.zalvitor.requests.data.RequestDetail

private fun deleteAttachment(
    scope: kotlinx.coroutines.CoroutineScope,
    detail: MutableState<RequestDetail?>,
    deletingAttachment: MutableState<Boolean>,
    error: MutableState<String?>,
    api: Api,
    requestId: String,
    onUpdated: () -> Unit,
    attachmentId: String,
) {
    // With no loaded detail nothing happens: the flag stays unset and no request is sent.
    val d = detail.value ?: return
    deletingAttachment.value = true
    error.value = null
    scope.launch {
        try {
            api.deleteAttachment(d.id, attachmentId)
            detail.value = api.getRequest(requestId)
            // Reached only when both delete and reload succeed; a failure skips the callback.
            onUpdated()
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            // Cleared on success and failure alike so the busy flag never sticks.
            deletingAttachment.value = false
        }
    }
}

private fun postComment(
    scope: kotlinx.coroutines.CoroutineScope,
    acting: MutableState<Boolean>,
    error: MutableState<String?>,
    api: Api,
    requestId: String,
    detail: MutableState<RequestDetail?>,
    body: String,
) {
    acting.value = true
    error.value = null
    scope.launch {
        try {
            api.addComment(requestId, body)
            detail.value = api.getRequest(requestId)
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            acting.value = false
        }
    }
}

private fun approveModeration(
    scope: kotlinx.coroutines.CoroutineScope,
    acting: MutableState<Boolean>,
    error: MutableState<String?>,
    api: Api,
    requestId: String,
    onUpdated: () -> Unit,
    detail: MutableState<RequestDetail?>,
) {
    acting.value = true
    error.value = null
    scope.launch {
        try {
            // The approve call's result replaces the detail directly, so no separate reload is
            // made here.
            detail.value = api.approveModeration(requestId)
            onUpdated()
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            acting.value = false
        }
    }
}
