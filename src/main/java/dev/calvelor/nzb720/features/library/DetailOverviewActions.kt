/*
 * Shows a "Server actions" column with one full-width button per callback that is not null, so a
 * caller hides an action by passing null. The buttons come in a fixed order: search, move, monitor
 * toggle, import, rename, then delete. The monitor button's label and the value it sends both come
 * from entry.monitored.
 */
package dev.calvelor.nzb720.features.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import dev.calvelor.nzb720.core.ui.NzbButton
import dev.calvelor.nzb720.core.ui.NzbButtonKind
import dev.calvelor.nzb720.core.ui.NzbThemeProfile

/**
 * Each callback is optional, and a null one leaves out its button entirely instead of disabling
 * it; entry is read only to decide the monitor button's state.
 */
internal class DetailOverviewActions(
    private val design: NzbThemeProfile,
    private val onAutomaticSearch: (() -> Unit)?,
    private val onMove: (() -> Unit)?,
    private val onMonitor: ((Boolean) -> Unit)?,
    private val onImport: (() -> Unit)?,
    private val onRename: (() -> Unit)?,
    private val onDelete: (() -> Unit)?,
    private val entry: ArrLibraryEntry,
) {
    @Composable
    internal fun Content(scope: LazyItemScope) {
        // The buttons stack top to bottom with the theme's relatedRow gap and are aligned to the
        // start edge.
        Column(
            verticalArrangement = Arrangement.spacedBy(design.spacing.relatedRow),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Server actions",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Automatic search is the only button here without an explicit kind, so it takes
            // NzbButton's default styling while the others are SECONDARY or DESTRUCTIVE.
            onAutomaticSearch?.let { run ->
                NzbButton("Run automatic search", run, Modifier.fillMaxWidth())
            }
            onMove?.let { move ->
                NzbButton("Move to root folder", move, Modifier.fillMaxWidth(), kind = NzbButtonKind.SECONDARY)
            }
            onMonitor?.let { monitor ->
                val monitored = entry.monitored == true
                // Toggles monitoring to the opposite of the current state.
                NzbButton(
                    text = if (monitored) "Stop monitoring" else "Start monitoring",
                    onClick = { monitor(!monitored) },
                    modifier = Modifier.fillMaxWidth(),
                    kind = NzbButtonKind.SECONDARY,
                )
            }
            onImport?.let { importAction ->
                NzbButton("Import downloaded files", importAction, Modifier.fillMaxWidth(), kind = NzbButtonKind.SECONDARY)
            }
            onRename?.let { rename ->
                NzbButton("Rename files", rename, Modifier.fillMaxWidth(), kind = NzbButtonKind.SECONDARY)
            }
            // Delete is the only button given the DESTRUCTIVE kind, and its callback is passed
            // straight to NzbButton.
            onDelete?.let { delete ->
                NzbButton("Delete item", delete, Modifier.fillMaxWidth(), kind = NzbButtonKind.DESTRUCTIVE)
            }
        }
    }
}
