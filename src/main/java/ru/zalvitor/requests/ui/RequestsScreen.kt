package ru.zalvitor.requests.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import ru.zalvitor.requests.data.Api
import ru.zalvitor.requests.data.CompanyObjectRef
import ru.zalvitor.requests.data.DepartmentRef
import ru.zalvitor.requests.data.ListSortLabels
import ru.zalvitor.requests.data.MeContext
import ru.zalvitor.requests.data.MemberRef
import ru.zalvitor.requests.data.ModerationRules
import ru.zalvitor.requests.data.RequestListFilters
import ru.zalvitor.requests.data.RequestRow

/** The company's requests: filters, sort and paging over Api.listRequests. */
@Composable
fun RequestsScreen(api: Api, onOpenRequest: (String) -> Unit, onCreate: () -> Unit) {
    var me by remember { mutableStateOf<MeContext?>(null) }
    var departments by remember { mutableStateOf<List<DepartmentRef>>(emptyList()) }
    var objects by remember { mutableStateOf<List<CompanyObjectRef>>(emptyList()) }
    var members by remember { mutableStateOf<List<MemberRef>>(emptyList()) }
    var filters by remember { mutableStateOf(RequestListFilters()) }
    var rows by remember { mutableStateOf<List<RequestRow>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var retryTick by remember { mutableIntStateOf(0) }

    // The screen leaves composition while a request is open, so coming back runs this again and
    // shows the list as the server now has it. A filter change restarts it with the new filters.
    LaunchedEffect(filters, retryTick) {
        rows = null
        error = null
        try {
            val ctx = me ?: api.getMe().also { ctx ->
                departments = api.listDepartments(ctx.companyId)
                objects = api.listObjects(ctx.companyId)
                members = api.listMembers(ctx.companyId)
                me = ctx
            }
            rows = api.listRequests(filters)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: "Не удалось загрузить заявки"
        }
    }

    val ctx = me
    ApplyProSubScreen(
        title = "Заявки",
        onBack = {},
        showBack = false,
        endAction = if (ctx?.canCreateRequest() == true) {
            { TextButton(onClick = onCreate) { Text("Создать") } }
        } else {
            null
        },
    ) { innerPadding ->
        val retry: () -> Unit = { retryTick++ }
        when {
            ctx == null && error != null -> ApplyProScreenError(error!!, retry, modifier = Modifier.padding(innerPadding))
            ctx == null -> ApplyProScreenLoading(Modifier.padding(innerPadding))
            else -> LazyColumn(
                Modifier.fillMaxSize().padding(innerPadding),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    RequestListFilterPanel(ctx, departments, objects, members, filters) { filters = it }
                }
                val loaded = rows
                when {
                    error != null -> item { ApplyProScreenError(error!!, retry) }
                    loaded == null -> item { ApplyProScreenLoading() }
                    loaded.isEmpty() -> item { ApplyProMutedText("Заявок нет", Modifier.padding(top = 16.dp)) }
                    else -> items(loaded, key = { it.id }) { row ->
                        RequestListCard(
                            row = row,
                            departments = departments,
                            viewerMemberId = ctx.memberId,
                            onClick = { onOpenRequest(row.id) },
                        )
                    }
                }
            }
        }
    }
}

/** Quick chips, period and status, sort, department, object and customer, and the reset. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RequestListFilterPanel(
    me: MeContext,
    departments: List<DepartmentRef>,
    objects: List<CompanyObjectRef>,
    members: List<MemberRef>,
    filters: RequestListFilters,
    onChange: (RequestListFilters) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            QuickFilterChipsContent(
                // Every request carries an urgency, so every viewer may narrow to urgent ones.
                showUrgentChip = true,
                // "Mine" means created by or for the viewer: only those who can create requests.
                showMineChip = me.canCreateRequest(),
                filters = filters,
                onChange = onChange,
                showModerationChip = ModerationRules.canModerate(me) || me.headRequestNeedsModeration(),
            )
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterDropdownRowContent(showPeriodFilter = true, filters = filters, onChange = onChange)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OptionsDropdown(
                ListSortLabels.label(filters.sort),
                ListSortLabels.options,
                { onChange(filters.copy(sort = it)) },
                Modifier.weight(1f),
            )
            OptionsDropdown(
                departments.firstOrNull { it.id == filters.departmentId }?.name ?: "Все отделы",
                listOf<Pair<String?, String>>(null to "Все отделы") + departments.map { it.id to it.name },
                { onChange(filters.copy(departmentId = it)) },
                Modifier.weight(1f),
            )
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OptionsDropdown(
                objects.firstOrNull { it.id == filters.objectId }?.let { objectDisplayLabel(it) } ?: "Все объекты",
                listOf<Pair<String?, String>>(null to "Все объекты") + objects.map { it.id to objectDisplayLabel(it) },
                { onChange(filters.copy(objectId = it)) },
                Modifier.weight(1f),
            )
            OptionsDropdown(
                members.firstOrNull { it.id == filters.customerMemberId }?.name ?: "Все заказчики",
                listOf<Pair<String?, String>>(null to "Все заказчики") + members.map { it.id to it.name },
                { onChange(filters.copy(customerMemberId = it)) },
                Modifier.weight(1f),
            )
        }
        if (!filters.isDefault) {
            TextButton(onClick = { onChange(RequestListFilters()) }) { Text("Сбросить") }
        }
    }
}
