package ru.zalvitor.requests.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.zalvitor.requests.data.RequestListFilters

/** Content of the dropdown row: optional period filter and the status filter, sharing the width equally. */
@Composable
internal fun RowScope.FilterDropdownRowContent(
    showPeriodFilter: Boolean,
    filters: RequestListFilters,
    onChange: (RequestListFilters) -> Unit,
) {
    // With the period dropdown hidden, the status dropdown holds the only weight, so it fills the
    // whole row instead of half.
    if (showPeriodFilter) {
        PeriodFilterDropdown(
            filters.period,
            { onChange(filters.copy(period = it)) },
            Modifier.weight(1f),
        )
    }
    StatusFilterDropdown(
        filters.status,
        { onChange(filters.copy(status = it)) },
        Modifier.weight(1f),
    )
}
