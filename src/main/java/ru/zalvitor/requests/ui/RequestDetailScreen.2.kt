package ru.zalvitor.requests.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.zalvitor.requests.data.Api
import ru.zalvitor.requests.data.CompanyObjectRef
import ru.zalvitor.requests.data.DepartmentRef
import ru.zalvitor.requests.data.MeContext
import ru.zalvitor.requests.data.RequestDetail

// State getter and setter helpers for the request detail screen's delegated state,
// and the routine that loads the request and its related data.

private fun getLoading(loadingState: MutableState<Boolean>): Boolean {
    return loadingState.value;
}

private fun setLoading(loadingState: MutableState<Boolean>, value: Boolean) {
   loadingState.value = value;
}

private fun getActing(actingState: MutableState<Boolean>): Boolean {
    return actingState.value;
}

private fun setActing(actingState: MutableState<Boolean>, value: Boolean) {
   actingState.value = value;
}

private fun getDeletingCommentId(deletingCommentIdState: MutableState<String?>): String? {
    return deletingCommentIdState.value;
}

private fun setDeletingCommentId(deletingCommentIdState: MutableState<String?>, value: String?) {
   deletingCommentIdState.value = value;
}

private fun getError(errorState: MutableState<String?>): String? {
    return errorState.value;
}

private fun setError(errorState: MutableState<String?>, value: String?) {
   errorState.value = value;
}

private fun getDetail(detailState: MutableState<RequestDetail?>): RequestDetail? {
    return detailState.value;
}

private fun setDetail(detailState: MutableState<RequestDetail?>, value: RequestDetail?) {
   detailState.value = value;
}

private fun getMe(meState: MutableState<MeContext?>): MeContext? {
    return meState.value;
}

private fun setMe(meState: MutableState<MeContext?>, value: MeContext?) {
   meState.value = value;
}

private fun getDepartments(departmentsState: MutableState<List<DepartmentRef>>): List<DepartmentRef> {
    return departmentsState.value;
}

private fun setDepartments(departmentsState: MutableState<List<DepartmentRef>>, value: List<DepartmentRef>) {
   departmentsState.value = value;
}

private fun getObjects(objectsState: MutableState<List<CompanyObjectRef>>): List<CompanyObjectRef> {
    return objectsState.value;
}

private fun setObjects(objectsState: MutableState<List<CompanyObjectRef>>, value: List<CompanyObjectRef>) {
   objectsState.value = value;
}

private fun getAllowPhotos(allowPhotosState: MutableState<Boolean>): Boolean {
    return allowPhotosState.value;
}

private fun setAllowPhotos(allowPhotosState: MutableState<Boolean>, value: Boolean) {
   allowPhotosState.value = value;
}

private fun getCommentDraft(commentDraftState: MutableState<String>): String {
    return commentDraftState.value;
}

private fun setCommentDraft(commentDraftState: MutableState<String>, value: String) {
   commentDraftState.value = value;
}

private fun getDeletingAttachment(deletingAttachmentState: MutableState<Boolean>): Boolean {
    return deletingAttachmentState.value;
}

private fun setDeletingAttachment(deletingAttachmentState: MutableState<Boolean>, value: Boolean) {
   deletingAttachmentState.value = value;
}

private fun getRepeatDepartmentId(repeatDepartmentIdState: MutableState<String?>): String? {
    return repeatDepartmentIdState.value;
}

private fun setRepeatDepartmentId(repeatDepartmentIdState: MutableState<String?>, value: String?) {
   repeatDepartmentIdState.value = value;
}

private fun getRepeatComment(repeatCommentState: MutableState<String>): String {
    return repeatCommentState.value;
}

private fun setRepeatComment(repeatCommentState: MutableState<String>, value: String) {
   repeatCommentState.value = value;
}

private fun getShowRejectModeration(showRejectModerationState: MutableState<Boolean>): Boolean {
    return showRejectModerationState.value;
}

private fun setShowRejectModeration(showRejectModerationState: MutableState<Boolean>, value: Boolean) {
   showRejectModerationState.value = value;
}

private fun getRejectReason(rejectReasonState: MutableState<String>): String {
    return rejectReasonState.value;
}

private fun setRejectReason(rejectReasonState: MutableState<String>, value: String) {
   rejectReasonState.value = value;
}

private fun getShowEdit(showEditState: MutableState<Boolean>): Boolean {
    return showEditState.value;
}

private fun setShowEdit(showEditState: MutableState<Boolean>, value: Boolean) {
   showEditState.value = value;
}

private fun getShowCancelDialog(showCancelDialogState: MutableState<Boolean>): Boolean {
    return showCancelDialogState.value;
}

private fun setShowCancelDialog(showCancelDialogState: MutableState<Boolean>, value: Boolean) {
   showCancelDialogState.value = value;
}

private fun getCancelReason(cancelReasonState: MutableState<String>): String {
    return cancelReasonState.value;
}

private fun setCancelReason(cancelReasonState: MutableState<String>, value: String) {
   cancelReasonState.value = value;
}

private fun load(
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    api: Api,
    requestId: String,
    meState: MutableState<MeContext?>,
    departmentsState: MutableState<List<DepartmentRef>>,
    objectsState: MutableState<List<CompanyObjectRef>>,
    allowPhotosState: MutableState<Boolean>,
    detailState: MutableState<RequestDetail?>,
) {
    // Loading is set and the old error cleared before the coroutine starts, so both show at once
    // rather than after the first network call.
    setLoading(loadingState, true)
    setError(errorState, null)
    scope.launch {
        try {
            // The company id from this context feeds the departments, objects and subscription
            // calls below, so this call must come first.
            val ctx = api.getMe()
            // The context is stored straight away. It therefore stays set even when a later call
            // in this sequence fails.
            setMe(meState, ctx)
            // These calls run one after another, each waiting for the last. An exception from any
            // of them skips the remaining ones.
            setDepartments(departmentsState, api.listDepartments(ctx.companyId))
            setObjects(objectsState, api.listObjects(ctx.companyId))
            setAllowPhotos(allowPhotosState, api.getSubscription(ctx.companyId).allowRequestPhotos)
            // The request is fetched last. If any earlier call throws, the detail keeps its
            // previous value, which is null on the first load.
            setDetail(detailState, api.getRequest(requestId))
        } catch (e: Exception) {
            // The message of an exception can be null. In that case the error stays cleared, and
            // only the loading flag going false shows that the load ended.
            setError(errorState, e.message)
        } finally {
            // This runs on success and on failure, so the loading flag never stays set once the
            // coroutine finishes.
            setLoading(loadingState, false)
        }
    }
}
