/*
 * Renders the background-sync settings card and turns each tap into a new BackgroundSyncSchedule
 * handed to the caller, without changing any state itself. AutomationControls reads the current
 * schedule and a consent flag, then shows an enable toggle, a warning banner when consent is
 * missing, and, only while sync is enabled, interval chips and a network toggle.
 * AutomationToggleRow is the shared checkbox-style row behind both toggles, and intervalLabel
 * formats the chip text. Each callback sends a copy of the schedule with one field changed, so the
 * card shows the new value only after the caller passes the updated schedule back in.
 */
package dev.calvelor.nzb720.features.automation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.ui.Nzb720Design
import dev.calvelor.nzb720.core.ui.NzbBanner
import dev.calvelor.nzb720.core.ui.NzbBinaryControlVisual
import dev.calvelor.nzb720.core.ui.NzbCard
import dev.calvelor.nzb720.core.ui.NzbCardVariant
import dev.calvelor.nzb720.core.ui.NzbChoiceChip
import dev.calvelor.nzb720.core.ui.NzbFeedbackKind
import dev.calvelor.nzb720.core.ui.NzbInteractive
import dev.calvelor.nzb720.core.ui.NzbRegisterHeading
import dev.calvelor.nzb720.core.ui.NzbSectionHeading
import dev.calvelor.nzb720.core.ui.NzbStatusTone

@Composable
fun AutomationControls(
    schedule: BackgroundSyncSchedule,
    pollingConsentGranted: Boolean,
    onScheduleRequested: (BackgroundSyncSchedule) -> Unit,
    modifier: Modifier = Modifier,
) {
    val design = Nzb720Design.current
    NzbCard(variant = NzbCardVariant.STANDARD, modifier = modifier.fillMaxWidth()) {
        Column(
            verticalArrangement = Arrangement.spacedBy(design.spacing.relatedRow),
            horizontalAlignment = Alignment.Start,
        ) {
            NzbRegisterHeading(
                index = 7,
                title = "Background sync",
                value = "Android’s inexact local JobScheduler polling, without cloud push or a relay.",
            )
            // The remembered lambda is keyed on the schedule as well as the callback, so it is
            // rebuilt whenever the schedule changes. Without that key it would copy an older
            // schedule and could overwrite fields that have since been changed.
            AutomationToggleRow(
                label = "Periodic local polling",
                detail = "Android may defer scheduled work during Doze.",
                checked = schedule.enabled,
                onCheckedChange = remember(onScheduleRequested, schedule) { { onScheduleRequested(schedule.copy(enabled = it)) } },
            )
            // The banner only informs the user. Nothing here disables or blocks the enable toggle
            // when consent has not been granted.
            if (!pollingConsentGranted) {
                NzbBanner(
                    kind = NzbFeedbackKind.PARTIAL,
                    title = "Polling consent required",
                    message = "Enable the unattended-polling privacy option before turning on background sync.",
                )
            }
            // Interval and network settings are hidden while sync is off, but copy() keeps their
            // values in the schedule, so they come back when sync is turned on again.
            if (schedule.enabled) {
                NzbSectionHeading(
                    title = "Polling interval",
                    text = "Choose how often Android may attempt a local refresh.",
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A chip is selected only when the stored interval equals one of the suggested
                    // values exactly. An interval outside that list leaves every chip unselected.
                    BackgroundSyncSchedule.suggestedIntervals.forEach { minutes ->
                        NzbChoiceChip(
                            label = intervalLabel(minutes),
                            selected = schedule.intervalMinutes == minutes,
                            onClick = { onScheduleRequested(schedule.copy(intervalMinutes = minutes)) },
                        )
                    }
                }
                AutomationToggleRow(
                    label = "Unmetered network only",
                    detail = "Wait for Wi-Fi or another unmetered connection before polling.",
                    checked = schedule.networkRequirement == SyncNetworkRequirement.UNMETERED_NETWORK,
                    onCheckedChange = remember(onScheduleRequested, schedule) {
                        {
                            // On maps to UNMETERED_NETWORK and off to ANY_CONNECTED_NETWORK. The
                            // checked state above is on only for UNMETERED_NETWORK, so any other
                            // requirement shows as off.
                            onScheduleRequested(schedule.copy(
                                networkRequirement = if (it) SyncNetworkRequirement.UNMETERED_NETWORK
                                    else SyncNetworkRequirement.ANY_CONNECTED_NETWORK,
                            ))
                        }
                    },
                )
            }
        }
    }
}

/**
 * Draws a card-wide clickable row that acts as a checkbox. The card is tinted with the information
 * tone while checked, and the whole row, not just the switch visual, reports the click.
 */
@Composable
private fun AutomationToggleRow(
    label: String,
    detail: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    val design = Nzb720Design.current
    val shape = MaterialTheme.shapes.small
    NzbCard(
        variant = NzbCardVariant.INSET,
        tone = if (checked) NzbStatusTone.INFORMATION else null,
        contentPadding = PaddingValues(0.dp),
    ) {
        // Keying on checked makes each click send the opposite of the current state. With a stale
        // key the row would keep sending the same value.
        val onToggle = remember(onCheckedChange, checked) { { onCheckedChange(!checked) } }
        NzbInteractive(
            onClick = onToggle,
            role = Role.Checkbox,
            modifier = Modifier
                .fillMaxWidth()
                .semantics(mergeDescendants = true) {},
            selected = checked,
            stateDescription = if (checked) "On" else "Off",
            shape = shape,
            contentAlignment = Alignment.CenterStart,
        ) {
            // The minimum height keeps the row at least the interactive touch size.
            Row(
                modifier = Modifier
                    .defaultMinSize(minHeight = design.spacing.minimumTouchTarget)
                    .padding(horizontal = design.spacing.cardInset, vertical = design.spacing.relatedRow),
                horizontalArrangement = Arrangement.spacedBy(design.spacing.relatedRow),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted column takes the width left over, so the switch visual stays at the
                // row's end. Long labels and details are cut off with an ellipsis instead of
                // pushing it aside.
                Column(modifier = Modifier.weight(1f)) {
                    Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurface, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text(detail, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 3, overflow = TextOverflow.Ellipsis)
                }
                NzbBinaryControlVisual(checked = checked)
            }
        }
    }
}

/**
 * Formats whole minutes as a chip label, for example 45 gives "45m", 120 gives "2h" and 90 gives
 * "1h 30m". Zero and negative values fall into the first branch, so 0 gives "0m".
 */
internal fun intervalLabel(minutes: Int): String = when {
    minutes < 60 -> "${minutes}m"
    minutes % 60 == 0 -> "${minutes / 60}h"
    else -> "${minutes / 60}h ${minutes % 60}m"
}
