/*
 * Holds dashboard screen state as one immutable value; the defaults describe a screen with no
 * data, no refresh running and no notice.
 */
package dev.calvelor.nzb720.features.dashboard

data class DashboardUiState(
    val data: DashboardData? = null,
    val cardConfiguration: List<DashboardCardConfiguration> = emptyList(),
    val isRefreshing: Boolean = false,
    val actionInProgressId: String? = null,
    val pendingConfirmation: DashboardQuickAction? = null,
    val notice: DashboardNotice? = null,
)
