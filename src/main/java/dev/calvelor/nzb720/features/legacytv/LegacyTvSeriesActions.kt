/*
 * Shows a series card's disk-rescan and metadata-refresh buttons, each sending its event for the
 * series id, and only when the server's capabilities advertise that command.
 */
package dev.calvelor.nzb720.features.legacytv

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.calvelor.nzb720.core.ui.NzbOutlinedButton
import dev.calvelor.nzb720.service.legacytv.LegacyTvCapabilities

/**
 * The one-tap server commands of a series card. Like the card's pause and quality controls, each
 * appears only when the server advertises it, so null capabilities show none.
 */
@Composable
internal fun LegacyTvSeriesActions(
    capabilities: LegacyTvCapabilities?,
    onEvent: (LegacyTvUiEvent) -> Unit,
    series: LegacyTvSeriesRow,
    enabled: Boolean,
) {
    // `== true` turns a null capability set or a null flag into false, so nothing shows until
    // capabilities are known; `enabled` greys both buttons without hiding them.
    if (capabilities?.supportsDiskRefresh == true) {
        NzbOutlinedButton({ onEvent(LegacyTvUiEvent.ScanDisk(series.id)) }, enabled = enabled) {
            Text("Rescan disk")
        }
    }
    if (capabilities?.supportsMetadataRefresh == true) {
        NzbOutlinedButton({ onEvent(LegacyTvUiEvent.RefreshMetadata(series.id)) }, enabled = enabled) {
            Text("Refresh metadata")
        }
    }
}
