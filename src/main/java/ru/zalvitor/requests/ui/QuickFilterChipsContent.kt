/*
 * Draws the quick filter chips of a flow row: each chip shows one flag of the given filters and,
 * on click, hands onChange a copy with that flag inverted. The filters are never changed here, so
 * a chip only looks toggled after the caller passes the new filters back in.
 */
package ru.zalvitor.requests.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import ru.zalvitor.requests.data.RequestListFilters

/** Content of the quick filter flow row; each chip toggles one flag of the filters. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.QuickFilterChipsContent(
    showUrgentChip: Boolean,
    showMineChip: Boolean,
    filters: RequestListFilters,
    onChange: (RequestListFilters) -> Unit,
    showModerationChip: Boolean,
) {
    if (showUrgentChip) {
        QuickFilterChip(
            filters.urgent,
            "Срочные",
            { onChange(filters.copy(urgent = !filters.urgent)) },
        )
    }
    if (showMineChip) {
        QuickFilterChip(
            filters.mine,
            "Мои",
            { onChange(filters.copy(mine = !filters.mine)) },
        )
    }
    // The repeat and cancelled chips have no show flag, so they appear in every configuration.
    QuickFilterChip(
        filters.repeat,
        "ПОВТОРНО",
        { onChange(filters.copy(repeat = !filters.repeat)) },
    )
    QuickFilterChip(
        filters.cancelled,
        "Отменённые",
        { onChange(filters.copy(cancelled = !filters.cancelled)) },
    )
    if (showModerationChip) {
        QuickFilterChip(
            filters.pendingModeration,
            "На модерации",
            { onChange(filters.copy(pendingModeration = !filters.pendingModeration)) },
        )
    }
}
