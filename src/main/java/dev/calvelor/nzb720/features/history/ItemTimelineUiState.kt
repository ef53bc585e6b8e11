/*
 * Holds the history timeline screen's state: its events, the active filter and the loading and
 * paging flags.
 */
package dev.calvelor.nzb720.features.history

import dev.calvelor.nzb720.core.model.TimelineEvent

/**
 * The defaults describe a first load in progress with no events yet.
 */
data class ItemTimelineUiState(
    val events: List<TimelineEvent> = emptyList(),
    val filter: TimelineFilter = TimelineFilter.ALL,
    val isInitialLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val message: String? = null,
)
