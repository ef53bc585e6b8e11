/*
 * Emits the send actions for a release card. It always shows a general Send to… button, and it
 * adds Send via Prowlarr when the release's source kind is named PROWLARR.
 */
package dev.calvelor.nzb720.features.indexer

import androidx.compose.runtime.Composable

import dev.calvelor.nzb720.core.ui.NzbButton
import dev.calvelor.nzb720.core.ui.NzbButtonKind
import dev.calvelor.nzb720.core.ui.SignalDeckIcons
import dev.calvelor.nzb720.service.indexer.ReleaseCandidate

@Composable
internal fun ReleaseCardActions(
    onSend: () -> Unit,
    sending: Boolean,
    release: ReleaseCandidate,
    onSendViaProwlarr: () -> Unit,
) {
    // While sending is true, this button and the Prowlarr button are both disabled. A card
    // therefore cannot start another send until the caller clears the flag.
    NzbButton(
        text = "Send to…",
        onClick = onSend,
        enabled = !sending,
        kind = NzbButtonKind.QUIET,
        icon = SignalDeckIcons.arrowDown,
    )
    // Only Prowlarr-sourced releases get the Prowlarr send action.
    if (release.sourceKind.name == "PROWLARR") {
        NzbButton(
            text = "Send via Prowlarr",
            onClick = onSendViaProwlarr,
            enabled = !sending,
            kind = NzbButtonKind.QUIET,
        )
    }
}
