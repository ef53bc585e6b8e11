package dev.calvelor.nzb720.features.dashboard

import java.time.Instant

/**
 * Everything the dashboard shows at once; lastSuccessfulRefresh is null when nothing has ever
 * been refreshed.
 */
data class DashboardData(
    val connectionState: DashboardConnectionState,
    val services: List<DashboardServiceHealth>,
    val queues: List<DashboardQueueSummary>,
    val calendarEntries: List<DashboardCalendarEntry>,
    val quickActions: List<DashboardQuickAction>,
    val lastSuccessfulRefresh: Instant?,
)
