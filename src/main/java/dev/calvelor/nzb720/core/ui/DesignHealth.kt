/*
 * Turns status tones into display data: a single status paired with its icon, and a health summary
 * across services with both visible and accessibility text. Both rely on the tone-to-icon mapping
 * at the end.
 */
package dev.calvelor.nzb720.core.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The icon is always derived from tone, so a caller cannot pair a tone with a different icon.
 */
fun nzbStatusPresentation(
    tone: NzbStatusTone,
    visibleLabel: String,
    metric: String? = null,
    stateDescription: String,
): NzbStatusPresentation =
    NzbStatusPresentation(
        tone = tone,
        visibleLabel = visibleLabel,
        metric = metric,
        stateDescription = stateDescription,
        icon = tone.statusIcon(),
    )

fun buildNzbHealthSummary(
    segments: List<NzbHealthSegment>,
): NzbHealthSummary {
    val healthy = segments.count { it.tone == NzbStatusTone.HEALTHY }
    // Only NEUTRAL counts as unknown. OFFLINE, WARNING and ERROR segments count toward the total
    // but are neither healthy nor unknown.
    val unknown = segments.count { it.tone == NzbStatusTone.NEUTRAL }
    val total = segments.size
    val visibleLabel =
        when {
            total == 0 -> "No services configured"
            unknown == total -> "Service health is unknown"
            else -> "$healthy of $total services online"
        }
    val stateDescription =
        when {
            total == 0 -> "No service health has been measured."
            // Example: two HEALTHY segments and one NEUTRAL segment give "2 of 3 services online.
            // 1 service has unknown status."
            unknown > 0 -> "$visibleLabel. $unknown ${if (unknown == 1) "service has" else "services have"} unknown status."
            else -> visibleLabel
        }
    return NzbHealthSummary(
        healthy = healthy,
        total = total,
        unknown = unknown,
        visibleSummary = visibleLabel,
        stateDescription = stateDescription,
        segments = segments,
    )
}

/**
 * Some tones share an icon (INFORMATION with CACHED, NEUTRAL with OFFLINE), so the icon alone
 * cannot tell them apart.
 */
fun NzbStatusTone.statusIcon(): ImageVector =
    when (this) {
        NzbStatusTone.HEALTHY -> SignalDeckIcons.statusHealthy
        NzbStatusTone.WARNING -> SignalDeckIcons.statusWarning
        NzbStatusTone.ERROR -> SignalDeckIcons.statusError
        NzbStatusTone.INFORMATION, NzbStatusTone.CACHED -> SignalDeckIcons.statusInformation
        NzbStatusTone.NEUTRAL, NzbStatusTone.OFFLINE -> SignalDeckIcons.statusOffline
    }
