package ru.zalvitor.requests.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.zalvitor.requests.data.AnnouncementItem
import ru.zalvitor.requests.data.Api
import ru.zalvitor.requests.util.formatDateTimeRu

@Composable
fun AnnouncementsScreen(
    api: Api,
    onBack: () -> Unit,
    showBack: Boolean = true,
) {
    var loading by remember { mutableStateOf(true) }
    var acting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var items by remember { mutableStateOf<List<AnnouncementItem>>(emptyList()) }
    var unreadCount by remember { mutableStateOf(0) }
    var selected by remember { mutableStateOf<AnnouncementItem?>(null) }
    val scope = rememberCoroutineScope()

    fun refresh() {
        loading = true
        error = null
        scope.launch {
            try {
                val inbox = api.listAnnouncementsInbox()
                items = inbox.announcements
                unreadCount = inbox.unreadCount
            } catch (e: Exception) {
                error = e.message
            } finally {
                loading = false
            }
        }
    }

    LaunchedEffect(Unit) { refresh() }

    ApplyProSubScreen(
        title = "Объявления",
        onBack = onBack,
        enabled = !acting,
        showBack = showBack,
    ) { innerPadding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            if (unreadCount > 0) {
                ApplyProMutedText("Непрочитанных: $unreadCount")
            }
            when {
                loading -> ApplyProScreenLoading()
                error != null && items.isEmpty() ->
                    ApplyProScreenError(error!!)
                items.isEmpty() -> ApplyProMutedText("Нет объявлений", Modifier.padding(top = 16.dp))
                else -> LazyColumn(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(items, key = { it.id }) { announcement ->
                        val unread = announcement.readAt == null
                        Card(
                            Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !acting) {
                                    selected = announcement
                                    // Already read items are only expanded, not marked again
                                    if (announcement.readAt == null) {
                                        acting = true
                                        scope.launch {
                                            try {
                                                api.markCompanyAnnouncementRead(announcement.id)
                                                refresh()
                                            } catch (e: Exception) {
                                                error = e.message
                                            } finally {
                                                acting = false
                                            }
                                        }
                                    }
                                },
                            colors = CardDefaults.cardColors(
                                containerColor = if (unread) Color(0xFFF8FAFC) else MaterialTheme.colorScheme.surface,
                            ),
                        ) {
                            Column(Modifier.padding(12.dp)) {
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    Text(
                                        announcement.title,
                                        fontWeight = if (unread) FontWeight.SemiBold else FontWeight.Medium,
                                    )
                                    if (announcement.urgency == "urgent") {
                                        Text(
                                            "СРОЧНО",
                                            color = Color(0xFFB91C1C),
                                            style = MaterialTheme.typography.labelSmall,
                                        )
                                    }
                                }
                                Text(
                                    announcement.body,
                                    maxLines = if (selected?.id == announcement.id) Int.MAX_VALUE else 3,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                Text(
                                    "${formatDateTimeRu(announcement.createdAt)} · ${announcement.authorName}",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.padding(top = 4.dp),
                                )
                            }
                        }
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
