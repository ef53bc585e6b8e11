/*
 * Holds one immutable snapshot of the legacy TV screen for a product; the defaults describe an
 * idle, empty, online state before anything has been fetched.
 */
package dev.calvelor.nzb720.features.legacytv

import dev.calvelor.nzb720.service.legacytv.LegacyTvCapabilities
import dev.calvelor.nzb720.service.legacytv.LegacyTvProduct

data class LegacyTvUiState(
    val product: LegacyTvProduct,
    val capabilities: LegacyTvCapabilities? = null,
    val series: List<LegacyTvSeriesRow> = emptyList(),
    val loading: Boolean = false,
    val offline: Boolean = false,
    val error: String? = null,
    val refreshState: LegacyTvRefreshState = LegacyTvRefreshState.IDLE,
    val queuedNotice: String? = null,
)
