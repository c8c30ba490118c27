/*
 * Shows the signed-in user's notification inbox and lets them open entries, mark them read, and
 * accept or decline company invites. load() fills the remembered state from the API. openItem()
 * and the invite and "read all" handlers each run an API sequence in a coroutine and then either
 * navigate away or call load() again. All handlers share the acting flag, so every card and
 * toolbar action is disabled while any sequence is running. inviteTokenFromItem pulls the token
 * out of an invite entry, and InboxItemCard draws one entry with a layout and colour chosen by its
 * kind and read state.
 */
package ru.zalvitor.requests.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.net.URLDecoder
import kotlinx.coroutines.launch
import ru.zalvitor.requests.data.Api
import ru.zalvitor.requests.data.InboxItem
import ru.zalvitor.requests.ui.theme.ApplyProColors
import ru.zalvitor.requests.util.formatDateTimeRu

@Composable
fun NotificationsScreen(
    api: Api,
    onBack: () -> Unit,
    onOpenRequest: (requestId: String) -> Unit,
    onOpenAnnouncements: () -> Unit,
    onContextRefresh: () -> Unit,
    showBack: Boolean = true,
) {
    // Starts as true so the first frame shows the loading state before the LaunchedEffect below
    // has called load().
    var loading by remember { mutableStateOf(true) }
    // Shared busy flag set by every action handler and cleared in its finally block; the cards,
    // the toolbar and the retry button all read it to disable input.
    var acting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var items by remember { mutableStateOf<List<InboxItem>>(emptyList()) }
    // unreadCount is only shown as text, while companyUnreadCount alone decides whether the "read
    // all" button appears; the two can differ because both come from the server.
    var unreadCount by remember { mutableIntStateOf(0) }
    var companyUnreadCount by remember { mutableIntStateOf(0) }
    // Holds the id of the invite whose accept call is in flight, so only that card shows the
    // progress label.
    var acceptingId by remember { mutableStateOf<String?>(null) }
    // Company the user is currently working in; openItem compares an entry's company against it to
    // decide whether to switch. It stays null if the profile request fails.
    var activeCompanyId by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Reloads the profile and inbox. On failure it sets error but keeps the previous items, so an
    // error after a successful load shows as a line under the list instead of replacing it.
    fun load() {
        loading = true
        error = null
        scope.launch {
            try {
                // runCatching turns a failed profile request into null, so the inbox still loads;
                // with a null company, openItem never switches company.
                activeCompanyId = runCatching { api.getMe().companyId }.getOrNull()
                val inbox = api.getNotificationsInbox()
                items = inbox.items
                unreadCount = inbox.unreadCount
                companyUnreadCount = inbox.companyUnreadCount
            } catch (e: Exception) {
                error = e.message
            } finally {
                loading = false
            }
        }
    }

    // Marks an entry read where needed, switches company if the entry belongs to another one, then
    // navigates. Any failing call stops the rest of the sequence, so nothing is opened and the
    // error is shown.
    fun openItem(item: InboxItem) {
        acting = true
        error = null
        scope.launch {
            try {
                // Already-read entries and invites are not marked here; invites are marked read
                // only by the accept and decline handlers.
                if (item.readAt != null || item.kind == "member_invite") {
                    // уже прочитано / инвайт
                } else if (item.kind == "announcement") {
                    // An announcement is marked through its own endpoint and needs a company id.
                    // When companyId is null nothing is marked, and the announcement id falls back
                    // to the entry id.
                    item.companyId?.let { api.markAnnouncementRead(item.announcementId ?: item.id, it) }
                } else {
                    api.markNotificationRead(item.id)
                }
                val targetCompanyId = item.companyId
                // Switches only when both ids are known and differ. For example, active "A" and
                // entry company "B" calls switchCompany("B") and then onContextRefresh; if the
                // active id is null, nothing switches.
                if (targetCompanyId != null &&
                    item.kind != "member_invite" &&
                    activeCompanyId != null &&
                    targetCompanyId != activeCompanyId
                ) {
                    api.switchCompany(targetCompanyId)
                    onContextRefresh()
                }
                val requestId = item.requestId
                // A non-blank request id takes priority over the announcement case. When the entry
                // has no destination, the list is reloaded so the new read state shows.
                if (!requestId.isNullOrBlank()) {
                    onOpenRequest(requestId)
                } else if (item.kind == "announcement") {
                    onOpenAnnouncements()
                } else {
                    load()
                }
            } catch (e: Exception) {
                error = e.message
            } finally {
                acting = false
            }
        }
    }

    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    ApplyProSubScreen(
        title = "Уведомления",
        onBack = onBack,
        actionsEnabled = !acting,
        showBack = showBack,
        endAction = {
            if (companyUnreadCount > 0) {
                // Marks everything read, asks the caller to refresh its context, then reloads. If
                // the first call fails, the refresh and reload are skipped.
                OutlinedButton(
                    onClick = {
                        acting = true
                        scope.launch {
                            try {
                                api.markAllNotificationsRead()
                                onContextRefresh()
                                load()
                            } catch (e: Exception) {
                                error = e.message
                            } finally {
                                acting = false
                            }
                        }
                    },
                    enabled = !acting,
                ) {
                    Text("Прочитать все")
                }
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // Uses the count from the last successful load, so it stays visible during a reload.
            if (unreadCount > 0) {
                ApplyProMutedText("Непрочитанных: $unreadCount")
            }

            when {
                // Loading wins over everything else. The full-screen error appears only when there
                // is nothing to list; otherwise the error is shown inline further down.
                loading -> ApplyProScreenLoading()
                error != null && items.isEmpty() -> ApplyProScreenError(error!!, { load() }, !acting)
                items.isEmpty() -> ApplyProMutedText(
                    "Нет уведомлений",
                    modifier = Modifier.padding(top = 16.dp),
                )
                else -> LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The key combines kind, company and id so that entries sharing an id across
                    // kinds or companies stay distinct; a null companyId becomes the text "null"
                    // in the key.
                    items(items, key = { "${it.kind}-${it.companyId}-${it.id}" }) { item ->
                        InboxItemCard(
                            item = item,
                            acting = acting,
                            accepting = acceptingId == item.id,
                            onOpen = { openItem(item) },
                            onAccept = {
                                val token = inviteTokenFromItem(item) ?: return@InboxItemCard
                                acceptingId = item.id
                                acting = true
                                error = null
                                scope.launch {
                                    try {
                                        // Order is accept, mark read, switch to the invite's
                                        // company, refresh the context, reload. A failure at any
                                        // step skips the rest, and finally always clears the
                                        // per-card progress.
                                        api.acceptInviteLoggedIn(token)
                                        api.markNotificationRead(item.id)
                                        item.companyId?.let { api.switchCompany(it) }
                                        onContextRefresh()
                                        load()
                                    } catch (e: Exception) {
                                        error = e.message
                                    } finally {
                                        acceptingId = null
                                        acting = false
                                    }
                                }
                            },
                            onDecline = {
                                acting = true
                                error = null
                                scope.launch {
                                    try {
                                        // The invite is declined on the portal first; the
                                        // notification is marked read only after that succeeds.
                                        item.memberId?.let { api.declinePendingInvite(it) }
                                        api.markNotificationRead(item.id)
                                        load()
                                    } catch (e: Exception) {
                                        error = e.message
                                    } finally {
                                        acting = false
                                    }
                                }
                            },
                        )
                    }
                }
            }

            error?.let {
                if (items.isNotEmpty()) {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
        }
    }
}

/**
 * Prefers the explicit token and falls back to the URL only when the token is null or blank. It
 * takes the path segment after /invite-member/ up to the next /, ? or # and URL-decodes it. For
 * example, ".../invite-member/ab%2Bc?x=1" gives "ab+c". With no URL or no match it returns null.
 */
private fun inviteTokenFromItem(item: InboxItem): String? {
    if (!item.inviteToken.isNullOrBlank()) return item.inviteToken
    val url = item.inviteUrl ?: return null
    return Regex("""/invite-member/([^/?#]+)""").find(url)?.groupValues?.getOrNull(1)
        ?.let { URLDecoder.decode(it, "UTF-8") }
}

@Composable
private fun InboxItemCard(
    item: InboxItem,
    acting: Boolean,
    accepting: Boolean,
    onOpen: () -> Unit,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // An entry counts as unread exactly when it has no read time.
    val unread = item.readAt == null
    val invite = item.kind == "member_invite"
    // Checked in order: invites get their own colour whatever their read state, then unread
    // request comments and events, then other unread entries; read entries use the theme surface.
    val containerColor = when {
        invite -> Color(0xFFFFFBEB)
        unread && (item.kind == "request_comment" || item.kind == "request_event") -> Color(0xFFF0F9FF)
        unread -> Color(0xFFF8FAFC)
        else -> ApplyProColors.surface
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = containerColor),
        border = BorderStroke(1.dp, ApplyProColors.border),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        // Invite cards have no click handler on the body; only the accept and decline buttons act
        // on them, so openItem is never reached for invites.
        if (invite) {
            Column(modifier = Modifier.padding(16.dp)) {
                item.companyName?.let {
                    Text(it, color = ApplyProColors.textMuted, style = MaterialTheme.typography.labelSmall)
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = item.title,
                        fontWeight = FontWeight.SemiBold,
                        color = ApplyProColors.textPrimary,
                    )
                    Text(
                        "Приглашение",
                        style = MaterialTheme.typography.labelSmall,
                        color = Color(0xFFB45309),
                    )
                }
                Text(
                    text = item.body,
                    style = MaterialTheme.typography.bodySmall,
                    color = ApplyProColors.textSecondary,
                )
                Text(
                    formatDateTimeRu(item.createdAt),
                    modifier = Modifier.padding(top = 4.dp),
                    color = ApplyProColors.textMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Disabled during any action; accepting is checked as well, although the
                    // accept handler sets acting together with it.
                    Button(
                        onClick = onAccept,
                        enabled = !acting && !accepting,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ApplyProColors.primary,
                            contentColor = ApplyProColors.onPrimary,
                        ),
                    ) {
                        Text(if (accepting) "Добавляем..." else "Вступить")
                    }
                    OutlinedButton(onClick = onDecline, enabled = !acting) {
                        Text("Отклонить")
                    }
                }
            }
        } else {
            // clickable is applied before padding, so the padded area is part of the touch target.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !acting, onClick = onOpen)
                    .padding(16.dp),
            ) {
                item.companyName?.let {
                    Text(it, color = ApplyProColors.textMuted, style = MaterialTheme.typography.labelSmall)
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = item.title,
                        fontWeight = if (unread) FontWeight.SemiBold else FontWeight.Medium,
                        color = ApplyProColors.textPrimary,
                    )
                    if (item.kind == "request_comment" || item.kind == "request_event") {
                        Text(
                            "Заявка",
                            style = MaterialTheme.typography.labelSmall,
                            color = Color(0xFF0369A1),
                        )
                    }
                }
                // The body is capped at three lines here, while invite cards show it in full.
                Text(
                    text = item.body,
                    maxLines = 3,
                    style = MaterialTheme.typography.bodySmall,
                    color = ApplyProColors.textSecondary,
                )
                // Builds a line such as "date · author · №number", leaving out the author or
                // number when it is null.
                Text(
                    buildString {
                        append(formatDateTimeRu(item.createdAt))
                        item.authorName?.let { append(" · $it") }
                        item.requestNumber?.let { append(" · №$it") }
                    },
                    modifier = Modifier.padding(top = 4.dp),
                    color = ApplyProColors.textMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Announcement cards get a note pointing to the web cabinet, since this screen
                // hands them to onOpenAnnouncements only when there is no request id.
                if (item.kind == "announcement") {
                    ApplyProMutedText(
                        "Полный список объявлений — в веб-кабинете",
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        }
    }
}
