package dev.calvelor.nzb720

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.ui.NzbDialog
import dev.calvelor.nzb720.core.ui.NzbSheet
import dev.calvelor.nzb720.features.library.ArrLibraryScreen
import dev.calvelor.nzb720.features.library.ArrLibraryUiState
import dev.calvelor.nzb720.features.library.LibraryPoster

class DesignThemeTestHostActivity : ComponentActivity() {
    /**
     * These flags live on the activity rather than in remember, so they outlast recomposition of
     * the fixture and the overlays stay open once the refresh callback sets them.
     */
    private val retentionSheetOpen: MutableState<Boolean> = mutableStateOf(false)
    private val retentionDialogOpen: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Library screen inside a scaffold, with the retention sheet and dialog layered over it.
     */
    @Composable
    private fun StateRetentionFixture() {
        // A single fixture entry feeds both the poster and the library screen, so both show the
        // same service and item.
        val entry = libraryFixtureEntry()
        FixtureScaffold { modifier ->
            Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Refreshing the poster marks the refresh as requested before opening both
                    // overlays, so the refresh state is set whether or not the sheet and dialog
                    // appear.
                    LibraryPoster(
                        entry = entry,
                        nowSeconds = 720,
                        onRefresh = { operation ->
                            operation.markRefreshRequested()
                            retentionSheetOpen.value = true
                            retentionDialogOpen.value = true
                        },
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    )
                    // Every callback is a no-op, so only the poster's refresh changes state. The
                    // screen takes the remaining height through weight(1f) below the poster.
                    ArrLibraryScreen(
                        state = ArrLibraryUiState(
                            services = listOf(entry.ref.serviceId),
                            serviceLabels = mapOf(entry.ref.serviceId to entry.sourceLabel),
                            serviceActions = mapOf(
                                entry.ref.serviceId to setOf(ActionType.SEARCH, ActionType.EDIT),
                            ),
                            entries = listOf(entry),
                            loading = false,
                            nowSeconds = 720,
                        ),
                        onSelectSurface = {},
                        onUpdateFilters = {},
                        onOpenItem = {},
                        onToggleLibrarySourceFilter = { _, _ -> },
                        onOpenEntry = {},
                        onSearchEntry = {},
                        onLibrarySearchQueryChange = {},
                        onApplySavedFilter = {},
                        onDeleteSavedFilter = {},
                        onLibraryProfileSortChange = {},
                        onClearLibrarySourceFilters = {},
                        onOpenSettings = {},
                        onSaveFilter = {},
                        onCommand = {},
                        management = noOpManagementActions(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        loadPoster = { null },
                    )
                }
                // The sheet is drawn after the Column inside the same Box, so it paints over the
                // library content and is pinned to the bottom edge.
                if (retentionSheetOpen.value) {
                    NzbSheet(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth(),
                    ) {
                        androidx.compose.material3.Text("Sheet retained while MediaRefresh runs")
                    }
                }
            }
            // The dialog sits outside the Box and is not aligned, so it stays outside the sheet's
            // bottom-center layering and both overlays can be shown together.
            if (retentionDialogOpen.value) {
                // The empty onDismissRequest means tapping outside or pressing back never clears
                // retentionDialogOpen, so the dialog stays up.
                NzbDialog(
                    onDismissRequest = {},
                    title = {
                        androidx.compose.material3.Text(
                            "Dialog retained while MediaRefresh runs",
                        )
                    },
                    text = {
                        androidx.compose.material3.Text("The refresh keeps running behind this dialog")
                    },
                    confirmButton = {
                        androidx.compose.material3.Text("Keep")
                    },
                    dismissButton = {
                        androidx.compose.material3.Text("Close")
                    },
                )
            }
        }
    }

}
