package dev.calvelor.nzb720

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.features.legacytv.LegacyTvLibraryScreen
import dev.calvelor.nzb720.features.legacytv.LegacyTvSeriesRow
import dev.calvelor.nzb720.features.legacytv.LegacyTvUiState
import dev.calvelor.nzb720.service.legacytv.LegacyTvCapabilities
import dev.calvelor.nzb720.service.legacytv.LegacyTvProduct

/**
 * Shows the legacy TV library either loaded or failed, chosen by the error flag.
 */
internal class DesignThemeTestHostActivityLegacyTvFixture1(
    private val capabilities: LegacyTvCapabilities,
    private val error: Boolean,
) {
    @Composable
    operator fun invoke(safeModifier: Modifier) {
        // In the error state, capabilities are null, the series list is empty and the message is set.
        // Otherwise there is one row and no message, so the two states never mix.
        LegacyTvLibraryScreen(
            state = LegacyTvUiState(
                product = LegacyTvProduct.SICKRAGE,
                capabilities = capabilities.takeUnless { error },
                series = if (error) {
                    emptyList()
                } else {
                    listOf(
                        LegacyTvSeriesRow(
                            id = RemoteId("720"),
                            title = "Fixture legacy series",
                            paused = false,
                        ),
                    )
                },
                error = "Fixture legacy service failed safely".takeIf { error },
            ),
            onEvent = {},
            modifier = safeModifier,
        )
    }
}
