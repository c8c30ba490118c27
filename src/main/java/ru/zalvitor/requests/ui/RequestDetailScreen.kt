/*
 * Shows one request in full and runs every action on it: cancelling, editing, moderation,
 * per-department status changes and repeats, photo attachments and comments. The composable holds
 * all screen state in remembered MutableState holders and passes them into top-level helper
 * functions. Each helper launches a coroutine on the remembered scope, calls Api, writes the
 * returned or reloaded RequestDetail back into the holder and resets its busy flag in a finally
 * block. Most actions share the single `acting` flag, which disables buttons and blocks dialog
 * dismissal while a call runs. Comment and attachment deletion use their own flags instead.
 */
package ru.zalvitor.requests.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.zalvitor.requests.data.Api
import ru.zalvitor.requests.data.CancelRules
import ru.zalvitor.requests.data.CommentRules
import ru.zalvitor.requests.data.CommentsSeenStore
import ru.zalvitor.requests.data.CompanyObjectRef
import ru.zalvitor.requests.data.DepartmentRef
import ru.zalvitor.requests.data.EditRequestRules
import ru.zalvitor.requests.data.MeContext
import ru.zalvitor.requests.data.ModerationRules
import ru.zalvitor.requests.data.RepeatRules
import ru.zalvitor.requests.data.RequestDepartmentRow
import ru.zalvitor.requests.data.RequestDetail
import ru.zalvitor.requests.data.StatusLabels
import ru.zalvitor.requests.data.StatusRules
import ru.zalvitor.requests.ui.theme.ApplyProColors
import ru.zalvitor.requests.util.dialPhone
import ru.zalvitor.requests.util.uploadPhotosForRequest

/**
 * Entry point for the screen. `onUpdated` runs after the successful mutations shown below so the
 * caller can refresh its own data; comment posting and comment deletion do not call it.
 */
@Composable
fun RequestDetailScreen(
    requestId: String,
    api: Api,
    onBack: () -> Unit,
    onUpdated: () -> Unit,
) {
    // Starts as true so the first frame shows the loading indicator before `load` has run.
    val loading = remember { mutableStateOf(true) }
    // Shared busy flag for cancel, repeat, moderation, status changes, photo upload and comment
    // posting. While it is true, action buttons are disabled and dialog dismiss requests are
    // ignored.
    val acting = remember { mutableStateOf(false) }
    // Holds the id of the comment whose deletion is in flight, or null. It is kept apart from
    // `acting`, so deleting a comment does not disable the other actions.
    val deletingCommentId = remember { mutableStateOf<String?>(null) }
    // Holds the last failure message. It replaces the whole content only while no detail is
    // loaded; once a detail exists it is shown inline under the comments.
    val error = remember { mutableStateOf<String?>(null) }
    // The following holders are filled by `load`: the current user, the company's departments and
    // objects, and the photo permission taken from the subscription.
    val detail = remember { mutableStateOf<RequestDetail?>(null) }
    val me = remember { mutableStateOf<MeContext?>(null) }
    val departments = remember { mutableStateOf<List<DepartmentRef>>(emptyList()) }
    val objects = remember { mutableStateOf<List<CompanyObjectRef>>(emptyList()) }
    val allowPhotos = remember { mutableStateOf(false) }
    // The comment draft is reset whenever another request is opened.
    val commentDraft = remember(requestId) { mutableStateOf("") }
    // Busy flag for attachment deletion only; `uploadPhotos` uses `acting` instead.
    val deletingAttachment = remember { mutableStateOf(false) }
    // A non-null value opens the repeat dialog for that department id, and setting it back to null
    // closes the dialog.
    val repeatDepartmentId = remember { mutableStateOf<String?>(null) }
    val repeatComment = remember { mutableStateOf("") }
    // These two holders drive the moderation reject dialog and its reason text, and the next three
    // do the same for editing and cancelling.
    val showRejectModeration = remember { mutableStateOf(false) }
    val rejectReason = remember { mutableStateOf("") }
    val showEdit = remember { mutableStateOf(false) }
    val showCancelDialog = remember { mutableStateOf(false) }
    val cancelReason = remember { mutableStateOf("") }
    // Tied to this composition, so in-flight helper coroutines are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Runs once per requestId. `load` launches into `scope` rather than suspending here, so the
    // effect itself ends immediately.
    LaunchedEffect(requestId) {
        load(scope, loading, error, api, requestId, me, departments, objects, allowPhotos, detail)
    }

    // Keyed on the request id and the comment count, so it runs again after a post or deletion
    // changes the number of comments. For example, posting a fourth comment changes the key from 3
    // to 4 and marks the new comment as seen.
    LaunchedEffect(detail.value?.id, detail.value?.comments?.size) {
        val req = detail.value ?: return@LaunchedEffect
        // With no comments, the current time is stored as the seen mark.
        val latestSeen = req.comments.lastOrNull()?.createdAt ?: Instant.now().toString()
        CommentsSeenStore(context).markSeen(req.id, latestSeen)
    }

    // The edit screen needs both the user and the detail. While `showEdit` is true it replaces the
    // whole screen, including any open dialogs.
    me.value?.let { ctx ->
        detail.value?.let { req ->
            if (showEdit.value) {
                EditRequestScreen(
                    detail = req,
                    me = ctx,
                    objects = objects.value,
                    departments = departments.value,
                    api = api,
                    onBack = { showEdit.value = false },
                    onSaved = {
                        onEditSaved(onUpdated, showEdit, scope, loading, error, api, requestId, me, departments, objects, allowPhotos, detail)
                    },
                )
                // Returning here skips composing the dialogs and the detail layout below.
                return
            }
        }
    }

    // The dialog stays open until `cancelRequest` succeeds or the user dismisses it while no call
    // is running.
    if (showCancelDialog.value) {
        CancelRequestDialog(
            cancelReason = cancelReason.value,
            onCancelReasonChange = { cancelReason.value = it },
            acting = acting.value,
            onConfirm = {
                cancelRequest(
                    scope,
                    cancelReason,
                    acting,
                    error,
                    api,
                    requestId,
                    onUpdated,
                    detail,
                    showCancelDialog,
                )
            },
            onDismiss = {
                if (!acting.value) {
                    showCancelDialog.value = false
                    cancelReason.value = ""
                }
            },
        )
    }

    // The department id is captured in `depId` here, so the confirm handler repeats exactly the
    // department that opened the dialog.
    repeatDepartmentId.value?.let { depId ->
        RepeatRequestDialog(
            comment = repeatComment.value,
            onCommentChange = { repeatComment.value = it },
            acting = acting.value,
            onDismiss = {
                if (!acting.value) {
                    repeatDepartmentId.value = null
                    repeatComment.value = ""
                }
            },
            onConfirm = {
                repeatDepartment(depId, repeatComment, scope, acting, error, api, requestId, onUpdated, detail, repeatDepartmentId)
            },
        )
    }

    // The title shows the request number once a detail is loaded. Back is disabled while an action
    // runs.
    ApplyProSubScreen(
        title = detail.value?.let { "Заявка №${it.number}" } ?: "Заявка",
        onBack = onBack,
        enabled = !acting.value,
    ) { paddingValues ->
        when {
            // Loading wins over everything, so a reload after an edit shows the loading view even
            // though an older detail exists.
            loading.value -> ApplyProScreenLoading(Modifier.padding(paddingValues))
            // The full error screen is used only when nothing has been loaded. The `!!` relies on
            // the null check in this same condition.
            error.value != null && detail.value == null -> {
                ApplyProScreenError(
                    message = error.value!!,
                    onRetry = {
                        load(scope, loading, error, api, requestId, me, departments, objects, allowPhotos, detail)
                    },
                    enabled = !acting.value,
                    modifier = Modifier.padding(paddingValues),
                )
            }
            // Reached whenever a detail exists, including after a failed action, when `error`
            // holds a message too.
            detail.value != null -> {
                val req = detail.value!!
                val ctx = me.value
                // Maps department id to name. Rows whose id is missing from this map fall back to
                // the raw id below.
                val departmentNames = departments.value.associate { it.id to it.name }
                // Builds the object label as name plus address in parentheses when the address is
                // not blank: name "A" with address "B" gives "A (B)". It is null when the request
                // has no objectId or the object is not in the loaded list.
                val objectLabel = req.objectId?.let { id ->
                    objects.value.find { it.id == id }?.let { o ->
                        if (o.address.isNotBlank()) "${o.name} (${o.address})" else o.name
                    }
                }
                // Comments need a loaded user; without one the composer bar is not shown.
                val canComment = ctx != null &&
                    CommentRules.canComment(req, ctx)

                // The outer column stacks the scrolling content above the composer bar, and
                // `imePadding` keeps both above the keyboard.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues)
                        .imePadding(),
                ) {
                    // `weight(1f)` gives the scroll area all height left after the composer bar,
                    // so the bar stays pinned at the bottom.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The urgent badge is hidden for cancelled requests even when urgency
                            // is "urgent".
                            RequestRepeatBadges(
                                activeRepeat = RepeatRules.hasActiveRepeat(
                                    req.departments,
                                    req.cancelled,
                                ),
                                wasRepeat = RepeatRules.showWasRepeat(
                                    req.departments,
                                    req.repeatCount,
                                    req.cancelled,
                                ),
                                showUrgent = req.urgency == "urgent" && !req.cancelled,
                            )
                        }
                        if (req.cancelled) {
                            CancelledBadge()
                        }
                        if (req.moderationStatus == "pending_admin") {
                            ModerationPendingBadge()
                        }
                        if (req.moderationStatus == "rejected") {
                            ModerationRejectedBadge()
                        }
                        // The active-repeat note and the was-repeat text are exclusive; the second
                        // is shown only when there is no active repeat.
                        if (RepeatRules.hasActiveRepeat(req.departments, req.cancelled)) {
                            ApplyProCard {
                                RequestDetailRepeatNote(req)(this)
                            }
                        } else if (RepeatRules.showWasRepeat(req.departments, req.repeatCount, req.cancelled)) {
                            // The count is added only when repeatCount is positive, so a count of
                            // 0 shows the text without a number.
                            Text(
                                if (req.repeatCount > 0) {
                                    "Эту заявку уже отправляли повторно (ПОВТОРНО) — ${req.repeatCount} раз"
                                } else {
                                    "Эту заявку уже отправляли повторно (ПОВТОРНО)"
                                },
                                style = MaterialTheme.typography.bodySmall,
                                color = ApplyProColors.textMuted,
                            )
                        }
                        if (req.cancelled && req.cancelReason != null) {
                            ApplyProMutedText("Причина отмены: ${req.cancelReason}")
                        }
                        // This generic line appears only when rejected with no reason. A reason,
                        // when present, is passed to the moderation section as
                        // `rejectReasonDisplay`.
                        val showRejectedWithoutReason = req.moderationStatus == "rejected" &&
                            req.moderationRejectReason == null
                        if (showRejectedWithoutReason) {
                            Text(
                                "Отклонена модерацией",
                                color = MaterialTheme.colorScheme.error,
                            )
                        }

                        // The row appears only when at least one of the two rules passes, and each
                        // button checks its own rule again.
                        if (ctx != null &&
                            (
                                CancelRules.canCancel(req, ctx) ||
                                    EditRequestRules.canEdit(req, ctx)
                                )
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                if (CancelRules.canCancel(req, ctx)) {
                                    // The reason is cleared before opening, so text from an
                                    // earlier dismissed dialog does not reappear.
                                    OutlinedButton(
                                        onClick = {
                                            cancelReason.value = ""
                                            showCancelDialog.value = true
                                        },
                                        enabled = !acting.value,
                                        modifier = Modifier.weight(1f),
                                    ) {
                                        Text("Отменить")
                                    }
                                }
                                if (EditRequestRules.canEdit(req, ctx)) {
                                    OutlinedButton(
                                        onClick = { showEdit.value = true },
                                        enabled = !acting.value,
                                        modifier = Modifier.weight(1f),
                                    ) {
                                        Text("Изменить")
                                    }
                                }
                            }
                        }

                        // Composed for any loaded user. Approve and reject are offered only while
                        // moderation is pending, the request is not cancelled and the user passes
                        // `canModerate`.
                        ctx?.let { meCtx ->
                            RequestModerationSection(
                                showActions = !req.cancelled && req.moderationStatus == "pending_admin" &&
                                    ModerationRules.canModerate(meCtx),
                                acting = acting.value,
                                rejectReason = rejectReason.value,
                                showRejectDialog = showRejectModeration.value,
                                onRejectReasonChange = { rejectReason.value = it },
                                onShowRejectDialog = {
                                    rejectReason.value = ""
                                    showRejectModeration.value = true
                                },
                                onDismissRejectDialog = {
                                    if (!acting.value) {
                                        showRejectModeration.value = false
                                        rejectReason.value = ""
                                    }
                                },
                                onApprove = {
                                    approveModeration(
                                        scope,
                                        acting,
                                        error,
                                        api,
                                        requestId,
                                        onUpdated,
                                        detail,
                                    )
                                },
                                onRejectConfirm = {
                                    rejectModeration(
                                        scope,
                                        rejectReason,
                                        acting,
                                        error,
                                        api,
                                        requestId,
                                        onUpdated,
                                        detail,
                                        showRejectModeration,
                                    )
                                },
                                rejectReasonDisplay = req.moderationRejectReason,
                            )
                        }

                        // Receives the object label computed above, which may be null.
                        ApplyProCard {
                            RequestDetailCardFields(objectLabel, req)(this)
                        }

                        ApplyProSectionTitle("Отделы")
                        // One card per department row of the request, in the order the detail
                        // lists them.
                        req.departments.forEach { row ->
                            val deptName = departmentNames[row.departmentId] ?: row.departmentId
                            // Executors get their next status from their `executorStatusMode` and
                            // the row's status; every other role uses the generic next status.
                            val primaryStatus = if (ctx?.role == "executor") {
                                StatusLabels.executorPrimaryNextStatus(
                                    ctx.executorStatusMode,
                                    row.status,
                                )
                            } else {
                                StatusLabels.nextStatus(row.status)
                            }
                            // Without a loaded user, no row can change status. Otherwise the rule
                            // weighs role, the user's departments, this row's department,
                            // moderation state and cancellation.
                            val canChange = ctx != null &&
                                StatusLabels.canChangeStatus(
                                    ctx.role,
                                    ctx.departmentIds,
                                    row.departmentId,
                                    req.moderationStatus,
                                    req.cancelled,
                                )
                            ApplyProCard {
                                // Receives the shared state holders along with the row, so actions
                                // taken inside the card update this screen's state.
                                RequestDetailAdvanceActions(
                                    row, canChange, primaryStatus, ctx, scope, api, requestId, onUpdated, req, deptName,
                                    acting, error, detail, repeatDepartmentId, repeatComment,
                                )(this)
                            }
                        }

                        // Uploads are offered only for requests that are not cancelled;
                        // `uploading` mirrors the shared `acting` flag.
                        RequestAttachmentsSection(
                            api = api,
                            attachments = req.attachments,
                            allowPhotos = allowPhotos.value,
                            canUpload = !req.cancelled,
                            uploading = acting.value,
                            me = ctx,
                            deletingAttachment = deletingAttachment.value,
                            onUploadUris = { files ->
                                uploadPhotos(
                                    scope,
                                    detail,
                                    acting,
                                    error,
                                    api,
                                    context,
                                    requestId,
                                    onUpdated,
                                    files,
                                )
                            },
                            onDeleteAttachment = { attachmentId ->
                                deleteAttachment(
                                    scope,
                                    detail,
                                    deletingAttachment,
                                    error,
                                    api,
                                    requestId,
                                    onUpdated,
                                    attachmentId,
                                )
                            },
                        )

                        // Delete permission is checked per comment, and is false for every comment
                        // while no user is loaded.
                        RequestCommentsSection(
                            detail = req,
                            canDelete = { comment ->
                                ctx != null &&
                                    CommentRules.canDeleteComment(comment, ctx)
                            },
                            deletingId = deletingCommentId.value,
                            onDelete = { commentId ->
                                deleteComment(
                                    scope,
                                    deletingCommentId,
                                    error,
                                    api,
                                    requestId,
                                    detail,
                                    commentId,
                                )
                            },
                        )

                        // Shows errors from failed actions while the loaded detail stays visible.
                        error.value?.let {
                            Text(it, color = MaterialTheme.colorScheme.error)
                        }
                    }

                    // The bar sits outside the scroll area, so it stays visible while the content
                    // scrolls.
                    if (canComment) {
                        // On send, the draft is trimmed, and a blank result is ignored without any
                        // call. The trimmed text is posted, while the draft itself is cleared only
                        // by `postComment` on success.
                        CommentComposerBar(
                            draft = commentDraft.value,
                            onDraftChange = { commentDraft.value = it },
                            posting = acting.value,
                            onSend = {
                                val text = commentDraft.value.trim()
                                if (text.isEmpty()) return@CommentComposerBar
                                postComment(scope, acting, error, api, requestId, detail, text, commentDraft)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(ApplyProColors.background)
                                .navigationBarsPadding()
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Fetches in a fixed order: the user first, because its companyId is needed for departments,
 * objects and the subscription, and the request last. An exception stops the chain, so values
 * fetched before it stay set while later ones keep their old values. For example, a failing
 * `listObjects` leaves the new user and departments in place and the previous detail unchanged. On
 * a first load that detail is still null, so the error screen with retry appears.
 */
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
    // Both are set before launching, so the loading view appears at once and a retry clears the
    // error screen immediately.
    loadingState.value = true
    errorState.value = null
    scope.launch {
        try {
            val ctx = api.getMe()
            meState.value = ctx
            departmentsState.value = api.listDepartments(ctx.companyId)
            objectsState.value = api.listObjects(ctx.companyId)
            allowPhotosState.value = api.getSubscription(ctx.companyId).allowRequestPhotos
            detailState.value = api.getRequest(requestId)
        } catch (e: Exception) {
            errorState.value = e.message
        } finally {
            // Cleared on success and on failure alike, which lets the `when` fall through to the
            // detail or error branch.
            loadingState.value = false
        }
    }
}

/**
 * Does nothing when no detail is loaded. It deletes using the loaded detail's id but reloads by
 * `requestId`, and uses its own busy flag rather than `acting`.
 */
private fun deleteAttachment(
    scope: CoroutineScope,
    detail: MutableState<RequestDetail?>,
    deletingAttachment: MutableState<Boolean>,
    error: MutableState<String?>,
    api: Api,
    requestId: String,
    onUpdated: () -> Unit,
    attachmentId: String,
) {
    val req = detail.value ?: return
    deletingAttachment.value = true
    error.value = null
    scope.launch {
        try {
            api.deleteAttachment(req.id, attachmentId)
            // The delete call returns nothing used here, so the request is fetched again to drop
            // the attachment from the list.
            detail.value = api.getRequest(requestId)
            onUpdated()
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            deletingAttachment.value = false
        }
    }
}

/**
 * Shares the `acting` flag, so the send button and other actions are disabled while the comment
 * posts.
 */
private fun postComment(
    scope: CoroutineScope,
    acting: MutableState<Boolean>,
    error: MutableState<String?>,
    api: Api,
    requestId: String,
    detail: MutableState<RequestDetail?>,
    body: String,
    commentDraft: MutableState<String>,
) {
    acting.value = true
    error.value = null
    scope.launch {
        try {
            api.addComment(requestId, body)
            // Cleared only once the comment is posted, so a failed post keeps the typed text.
            commentDraft.value = ""
            // The reload can change the comment count, which reruns the seen-marking effect in the
            // screen.
            detail.value = api.getRequest(requestId)
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            acting.value = false
        }
    }
}

/**
 * The approve call returns the updated detail, so no separate reload is needed before notifying
 * the caller.
 */
private fun approveModeration(
    scope: CoroutineScope,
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
            detail.value = api.approveModeration(requestId)
            onUpdated()
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            acting.value = false
        }
    }
}

/**
 * A reason that is blank after trimming returns before any call, leaving the dialog open. The
 * dialog is closed and the reason cleared only on success; a failure keeps both so the user can
 * retry.
 */
private fun rejectModeration(scope: CoroutineScope, rejectReason: MutableState<String>, acting: MutableState<Boolean>, error: MutableState<String?>, api: Api, requestId: String, onUpdated: () -> Unit, detail: MutableState<RequestDetail?>, showRejectModeration: MutableState<Boolean>) {
    val reason = rejectReason.value.trim()
    if (reason.isEmpty()) return
    acting.value = true
    error.value = null
    scope.launch {
        try {
            detail.value = api.rejectModeration(requestId, reason)
            showRejectModeration.value = false
            rejectReason.value = ""
            onUpdated()
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            acting.value = false
        }
    }
}

/**
 * Follows the same pattern as moderation rejection: a blank trimmed reason makes no call, and the
 * dialog closes and its text clears only after the API returns the updated detail.
 */
private fun cancelRequest(scope: CoroutineScope, cancelReason: MutableState<String>, acting: MutableState<Boolean>, error: MutableState<String?>, api: Api, requestId: String, onUpdated: () -> Unit, detail: MutableState<RequestDetail?>, showCancelDialog: MutableState<Boolean>) {
    val reason = cancelReason.value.trim()
    if (reason.isEmpty()) return
    acting.value = true
    error.value = null
    scope.launch {
        try {
            detail.value = api.cancelRequest(requestId, reason)
            showCancelDialog.value = false
            cancelReason.value = ""
            onUpdated()
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            acting.value = false
        }
    }
}

/**
 * The marked id is reset in finally on both outcomes. Unlike the other mutations here, this one
 * does not call `onUpdated`.
 */
private fun deleteComment(scope: CoroutineScope, deletingCommentId: MutableState<String?>, error: MutableState<String?>, api: Api, requestId: String, detail: MutableState<RequestDetail?>, commentId: String) {
    deletingCommentId.value = commentId
    error.value = null
    scope.launch {
        try {
            api.deleteComment(requestId, commentId)
            // Reload the request so the shown comments reflect the deletion.
            detail.value = api.getRequest(requestId)
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            deletingCommentId.value = null
        }
    }
}

// Closes the edit sheet after a save, reloads the request and notifies the caller.
private fun onEditSaved(onUpdated: () -> Unit, showEdit: MutableState<Boolean>, scope: CoroutineScope, loading: MutableState<Boolean>, error: MutableState<String?>, api: Api, requestId: String, me: MutableState<MeContext?>, departments: MutableState<List<DepartmentRef>>, objects: MutableState<List<CompanyObjectRef>>, allowPhotos: MutableState<Boolean>, detail: MutableState<RequestDetail?>) {
    // Closing first returns the screen to the detail layout, which then shows the loading view
    // because `load` sets the loading flag at once.
    showEdit.value = false
    load(scope, loading, error, api, requestId, me, departments, objects, allowPhotos, detail)
    onUpdated()
}

// Moves the department back to "new", passing the trimmed repeat comment.
private fun repeatDepartment(
    deptId: String,
    repeatComment: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    api: Api,
    requestId: String,
    onUpdated: () -> Unit,
    detail: MutableState<RequestDetail?>,
    repeatDepartmentId: MutableState<String?>,
) {
    // Passes no `undoDone` value, so the default false is sent along with the target status "new".
    advance(
        scope,
        busy,
        error,
        api,
        requestId,
        onUpdated,
        detail,
        repeatDepartmentId,
        repeatComment,
        deptId,
        "new",
        comment = repeatComment.value.trim(),
    )
}

/**
 * Works out three visibility flags from StatusRules and emits nothing when all are false. Undoing
 * acceptance is never offered in "simple" executor mode. Each undo label includes the remaining
 * minutes when `undoMinutesLeft` returns a value, and omits them when it returns null.
 */
@Composable
internal fun DepartmentUndoRepeatActions(
    request: RequestDetail,
    row: RequestDepartmentRow,
    actorMe: MeContext,
    busy: Boolean,
    onUndoDone: () -> Unit,
    onUndoAccepted: () -> Unit,
    onRepeat: () -> Unit,
) {
    val showUndoDone = StatusRules.canUndoDone(request, row, actorMe)
    val showUndoAccepted = actorMe.executorStatusMode != "simple" && StatusRules.canUndoAccepted(request, row, actorMe)
    val showRepeat = StatusRules.canRepeatFromDone(request, row, actorMe)
    if (!showUndoDone && !showUndoAccepted && !showRepeat) return
    Column(modifier = Modifier.padding(top = 8.dp)) {
        if (showUndoDone) {
            // Counted from `doneAt`, while the accepted button below counts from `acceptedAt`.
            val m = StatusRules.undoMinutesLeft(row.doneAt)
            OutlinedButton(onClick = onUndoDone, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text(if (m != null) "Отменить выполнение ($m мин)" else "Отменить выполнение")
            }
        }
        if (showUndoAccepted) {
            val m = StatusRules.undoMinutesLeft(row.acceptedAt)
            OutlinedButton(onClick = onUndoAccepted, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text(if (m != null) "Отменить принятие ($m мин)" else "Отменить принятие")
            }
        }
        if (showRepeat) {
            ApplyProPrimaryButton(
                text = "ПОВТОРНО",
                onClick = onRepeat,
                enabled = !busy,
            )
        }
    }
}

// Shows the phone number as an underlined link; tapping it opens the dialer.
@Composable
internal fun PhoneField(phone: String) {
    // A blank number renders nothing, not even the label.
    if (phone.isBlank()) return
    // Read during composition because a CompositionLocal cannot be read inside the click lambda.
    val ctx = LocalContext.current
    Column {
        Text("Телефон", color = ApplyProColors.textMuted, style = MaterialTheme.typography.labelMedium)
        Text(
            phone,
            color = ApplyProColors.primary,
            style = MaterialTheme.typography.bodyMedium,
            textDecoration = TextDecoration.Underline,
            modifier = Modifier.clickable { dialPhone(ctx, phone) },
        )
    }
}

/** Sets a department's status; on success the repeat draft is cleared. */
internal fun advance(
    scope: CoroutineScope,
    acting: MutableState<Boolean>,
    error: MutableState<String?>,
    api: Api,
    requestId: String,
    onUpdated: () -> Unit,
    detail: MutableState<RequestDetail?>,
    repeatDepartmentId: MutableState<String?>,
    repeatComment: MutableState<String>,
    departmentId: String,
    next: String,
    undoDone: Boolean = false,
    comment: String? = null,
) {
    // Sends the target status, the undo flag and the optional comment, and stores the detail the
    // API returns. On success it also closes the repeat dialog and clears its draft, whichever
    // action called it. On failure the dialog and draft stay as they were and the message goes to
    // `error`.
    acting.value = true
    error.value = null
    scope.launch {
        try {
            val updated = api.updateDepartmentStatus(requestId, departmentId, next, undoDone, comment)
            detail.value = updated
            // Setting the id to null is what closes the repeat dialog, since the dialog is shown
            // only while this holder has a value.
            repeatDepartmentId.value = null
            repeatComment.value = ""
            onUpdated()
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            acting.value = false
        }
    }
}

// Uploads the picked photos, then reloads the request to show them.
private fun uploadPhotos(
    scope: CoroutineScope,
    detail: MutableState<RequestDetail?>,
    acting: MutableState<Boolean>,
    error: MutableState<String?>,
    api: Api,
    context: Context,
    requestId: String,
    onUpdated: () -> Unit,
    uris: List<Uri>,
) {
    // Does nothing when no detail is loaded or the picker returned no files. The upload uses the
    // loaded detail's id, while the reload uses `requestId`.
    val req = detail.value ?: return
    if (uris.isEmpty()) return
    acting.value = true
    error.value = null
    scope.launch {
        try {
            uploadPhotosForRequest(api, context, req.id, uris)
            // Fetched again after uploading so the new attachments appear in the list.
            val refreshed = api.getRequest(requestId)
            detail.value = refreshed
            onUpdated()
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            acting.value = false
        }
    }
}
