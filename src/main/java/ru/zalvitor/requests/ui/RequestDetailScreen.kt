package ru.zalvitor.requests.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.Instant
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
import ru.zalvitor.requests.data.RequestDetail
import ru.zalvitor.requests.data.StatusLabels
import ru.zalvitor.requests.ui.theme.ApplyProColors

/**
 * Detail screen for one request. One `acting` flag is shared by cancel, repeat, moderation, status
 * changes, uploads and comment posting, and while it is set every such button is disabled.
 * Attachment and comment deletions use their own flags instead.
 */
@Composable
fun RequestDetailScreen(
    requestId: String,
    api: Api,
    onBack: () -> Unit,
    onUpdated: () -> Unit,
) {
    val loading = remember { mutableStateOf(true) }
    val acting = remember { mutableStateOf(false) }
    val deletingCommentId = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val detail = remember { mutableStateOf<RequestDetail?>(null) }
    val me = remember { mutableStateOf<MeContext?>(null) }
    val departments = remember { mutableStateOf<List<DepartmentRef>>(emptyList()) }
    val objects = remember { mutableStateOf<List<CompanyObjectRef>>(emptyList()) }
    val allowPhotos = remember { mutableStateOf(false) }
    // The comment draft is reset whenever another request is opened.
    val commentDraft = remember(requestId) { mutableStateOf("") }
    val deletingAttachment = remember { mutableStateOf(false) }
    val repeatDepartmentId = remember { mutableStateOf<String?>(null) }
    val repeatComment = remember { mutableStateOf("") }
    val showRejectModeration = remember { mutableStateOf(false) }
    val rejectReason = remember { mutableStateOf("") }
    val showEdit = remember { mutableStateOf(false) }
    val showCancelDialog = remember { mutableStateOf(false) }
    val cancelReason = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Loads again whenever another request id is passed in. The same `load` call is reused for
    // retry and after an edit.
    LaunchedEffect(requestId) {
        load(scope, loading, error, api, requestId, me, departments, objects, allowPhotos, detail)
    }

    // Keyed on the id and the comment count, so a comment being added or removed marks the request
    // as seen again. The last comment in the list is taken as the newest. With no comments, the
    // current time as an ISO-8601 string becomes the seen marker.
    LaunchedEffect(detail.value?.id, detail.value?.comments?.size) {
        val d = detail.value ?: return@LaunchedEffect
        val latestSeen = d.comments.lastOrNull()?.createdAt ?: Instant.now().toString()
        CommentsSeenStore(context).markSeen(d.id, latestSeen)
    }

    // The edit screen replaces this whole screen, but only once both the user context and the
    // detail have loaded.
    me.value?.let { ctx ->
        detail.value?.let { d ->
            if (showEdit.value) {
                EditRequestScreen(
                    request = d,
                    me = ctx,
                    objects = objects.value,
                    departments = departments.value,
                    api = api,
                    onBack = { showEdit.value = false },
                    onUpdated = {
                        onUpdated()
                        showEdit.value = false
                        load(scope, loading, error, api, requestId, me, departments, objects, allowPhotos, detail)
                    },
                )
                // Returning early here skips the dialogs and the main content while editing, so
                // none of them compose underneath the edit screen.
                return
            }
        }
    }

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
                    // Dismissing is ignored while a call is running, so the dialog and its reason
                    // stay until the cancel finishes.
                    showCancelDialog.value = false
                    cancelReason.value = ""
                }
            },
        )
    }

    // The repeat dialog is shown for as long as a department id is held. That id is captured as
    // `depId` and used for the call.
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
                acting.value = true
                error.value = null
                scope.launch {
                    // The dialog closes and the draft clears only on success. On failure the
                    // dialog stays open with the typed comment kept, and the message goes to
                    // `error`.
                    runCatching {
                        // With no loaded detail this leaves the block without calling the API, and
                        // `acting` is still reset below.
                        val old = detail.value ?: return@runCatching
                        api.repeatRequest(
                            old,
                            depId,
                            repeatComment.value.trim(),
                        )
                        // Fetched again after the repeat so the badges and department rows show
                        // the server's new state.
                        detail.value = api.getRequest(requestId)
                        onUpdated()
                        repeatDepartmentId.value = null
                        repeatComment.value = ""
                    }.onFailure { error.value = it.message }
                    // Placed outside `runCatching` so the flag is cleared whether the call
                    // succeeded or failed.
                    acting.value = false
                }
            },
        )
    }

    ApplyProSubScreen(
        title = detail.value?.let { "Заявка №${it.number}" } ?: "Заявка",
        onBack = onBack,
        enabled = !acting.value,
    ) { paddingValues ->
        when {
            // Loading takes priority over everything else. The full-screen error appears only when
            // nothing has loaded yet. Once a detail exists, errors are shown inline at the bottom
            // instead.
            loading.value -> ApplyProScreenLoading(Modifier.padding(paddingValues))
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
            detail.value != null -> {
                val req = detail.value!!
                val ctx = me.value
                // Maps department id to name. Rows whose id is missing from the list fall back to
                // showing the raw id.
                val departmentNames = departments.value.associate { it.id to it.name }
                // Null when the request has no object or the object is not in the loaded list. The
                // card then shows empty text. The address is appended only when it is not blank,
                // e.g. "Name (Address)".
                val objectLabel = req.objectId?.let { id ->
                    objects.value.find { it.id == id }?.let { o ->
                        if (o.address.isNotBlank()) "${o.name} (${o.address})" else o.name
                    }
                }
                val canComment = ctx != null &&
                    CommentRules.canComment(req, ctx)

                // `imePadding` on the outer column keeps the comment bar above the soft keyboard.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues)
                        .imePadding(),
                ) {
                    // `weight(1f)` gives the scrolling part all the height the comment bar does
                    // not use, so the bar stays fixed at the bottom.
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
                            // The urgent badge is hidden on cancelled requests.
                            RequestRepeatBadges(
                                hasActiveRepeat = RepeatRules.hasActiveRepeat(
                                    req.departments,
                                    req.cancelled,
                                ),
                                showWasRepeat = RepeatRules.showWasRepeat(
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
                        // These two are exclusive: an active repeat shows the card, and otherwise
                        // a past repeat shows muted text. The count is added only when it is above
                        // zero, e.g. "… — 2 раз".
                        if (RepeatRules.hasActiveRepeat(req.departments, req.cancelled)) {
                            ApplyProCard {
                                Text("Эту заявку уже отправляли повторно")
                            }
                        } else if (RepeatRules.showWasRepeat(req.departments, req.repeatCount, req.cancelled)) {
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
                        // The cancel reason is shown only for a cancelled request that actually
                        // has a reason.
                        if (req.cancelled && req.cancelReason != null) {
                            ApplyProMutedText("Причина отмены: ${req.cancelReason}")
                        }
                        // The generic rejection text appears only when no reject reason is set.
                        // When there is a reason, it is passed to the moderation section below.
                        val showCancelled = req.moderationStatus == "rejected" &&
                            req.moderationRejectReason == null
                        if (showCancelled) {
                            Text(
                                "Отклонена модерацией",
                                color = MaterialTheme.colorScheme.error,
                            )
                        }

                        // The row is composed only when at least one button will be in it. Each
                        // button takes an equal share of the width.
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
                        // moderation is pending and the user passes `canModerate`.
                        ctx?.let { meCtx ->
                            RequestModerationSection(
                                canModerate = req.moderationStatus == "pending_admin" &&
                                    ModerationRules.canModerate(meCtx),
                                acting = acting.value,
                                rejectReason = rejectReason.value,
                                showRejectInput = showRejectModeration.value,
                                onRejectReasonChange = { rejectReason.value = it },
                                onShowReject = {
                                    rejectReason.value = ""
                                    showRejectModeration.value = true
                                },
                                onHideReject = {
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
                                onReject = {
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
                                rejectReasonText = req.moderationRejectReason,
                            )
                        }

                        ApplyProCard {
                            Text(objectLabel ?: "")
                        }

                        ApplyProSectionTitle("Отделы")
                        req.departments.forEach { row ->
                            val deptName = departmentNames[row.departmentId] ?: row.departmentId
                            // Executors see a label that depends on their status mode. Everyone
                            // else sees `nextStatus`.
                            val primaryStatus = if (ctx?.role == "executor") {
                                StatusLabels.executorPrimaryNextStatus(
                                    ctx.executorStatusMode,
                                    row.status,
                                )
                            } else {
                                StatusLabels.nextStatus(row.status)
                            }
                            // False until the user context loads. Otherwise it depends on role,
                            // the user's departments, this row's department, the moderation status
                            // and cancellation.
                            val canChange = ctx != null &&
                                StatusLabels.canChangeStatus(
                                    ctx.role,
                                    ctx.departmentIds,
                                    row.departmentId,
                                    req.moderationStatus,
                                    req.cancelled,
                                )
                            ApplyProCard {
                                Text("$deptName ${primaryStatus}")
                                if (canChange) {
                                    Spacer(Modifier.height(8.dp))
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        val actions =
                                            if (ctx?.role == "executor") {
                                                StatusLabels.executorStatusActions(
                                                    ctx.executorStatusMode,
                                                    row.status,
                                                )
                                            } else {
                                                // Non-executors get one action whose target status
                                                // and button label are both `nextStatus`.
                                                listOf(
                                                    StatusLabels.nextStatus(row.status) to StatusLabels.nextStatus(row.status),
                                                )
                                            }
                                        actions.forEach { (nextStatus, buttonLabel) ->
                                            Button(
                                                onClick = {
                                                    scope.launch {
                                                        acting.value = true
                                                        error.value = null
                                                        runCatching {
                                                            api.patchStatus(requestId, nextStatus)
                                                            // The request is reloaded after the patch so every
                                                            // row and badge reflects the new status.
                                                            detail.value = api.getRequest(requestId)
                                                            onUpdated()
                                                        }.onFailure { error.value = it.message }
                                                        // Cleared after both success and failure, which
                                                        // enables the buttons again.
                                                        acting.value = false
                                                    }
                                                },
                                                enabled = !acting.value,
                                            ) {
                                                Text(buttonLabel)
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Adding is disabled on cancelled requests. Deleting uses its own flag, so
                        // it does not block the other actions.
                        RequestAttachmentsSection(
                            api = api,
                            attachments = req.attachments,
                            allowPhotos = allowPhotos.value,
                            canAdd = !req.cancelled,
                            acting = acting.value,
                            me = ctx,
                            deleting = deletingAttachment.value,
                            onUpload = { files ->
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
                            onDelete = { attachmentId ->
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

                        RequestCommentsSection(
                            request = req,
                            canDeleteComment = { comment ->
                                ctx != null &&
                                    CommentRules.canDeleteComment(comment, ctx)
                            },
                            deletingCommentId = deletingCommentId.value,
                            onDeleteComment = { commentId ->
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

                        // Errors raised after the detail has loaded appear here and do not replace
                        // the content.
                        error.value?.let {
                            Text(it, color = MaterialTheme.colorScheme.error)
                        }
                    }

                    // The bar is outside the scrolling column so it stays visible while the list
                    // scrolls.
                    if (canComment) {
                        CommentComposerBar(
                            draft = commentDraft.value,
                            onDraftChange = { commentDraft.value = it },
                            acting = acting.value,
                            onSend = {
                                val text = commentDraft.value.trim()
                                if (text.isEmpty()) return@CommentComposerBar
                                postComment(scope, acting, error, api, requestId, detail, text)
                                commentDraft.value = ""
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
