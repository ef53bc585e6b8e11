/*
 * Renders the library card for one grid position. It takes the entry from items by index and
 * numbers it from a starting offset. It draws the card's actions, artwork epoch and remote-status
 * flag from the shared UI state. The callbacks are passed straight through to the card.
 */
package dev.calvelor.nzb720.features.library

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import dev.calvelor.nzb720.core.ui.AppDensitySemantics

internal class IndexedItemContent(
    private val items: List<ArrLibraryEntry>,
    private val firstCatalogueNumber: Int,
    private val state: ArrLibraryUiState,
    private val onOpenItem: (ArrLibraryEntry) -> Unit,
    private val onOpenInteractiveSearch: (ArrLibraryEntry) -> Unit,
    private val onOpenEdit: (ArrLibraryEntry) -> Unit,
    private val onCommand: (ArrLibraryEntry) -> Unit,
    private val loadArtwork: suspend (ArrLibraryEntry) -> ByteArray,
    private val posterPresentation: LibraryPosterPresentation,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // Throws if index is outside items, so the grid's item count must equal items.size.
        val entry = items[index]
        // Numbering continues from the offset: a firstCatalogueNumber of 21 and an index of 4 give
        // card number 25.
        val catalogueNumber = firstCatalogueNumber + index
        // A service with no entry in availableActions gets an empty action list. Remote status
        // shows only when three things hold: no service filter is set, more than one service is
        // available, and grouping is not SOURCE.
        LibraryEntryCard(
            entry = entry,
            catalogueNumber = catalogueNumber,
            availableActions = state.availableActions[entry.ref.serviceId].orEmpty(),
            onOpenItem = onOpenItem,
            onOpenInteractiveSearch = onOpenInteractiveSearch,
            onOpenEdit = onOpenEdit,
            onCommand = onCommand,
            loadArtwork = loadArtwork,
            artworkEpoch = state.artworkEpoch,
            modifier =
                if (firstCatalogueNumber == 1 && index == 0) {
                    // Only the cell where firstCatalogueNumber is 1 and index is 0 gets this test
                    // tag.
                    Modifier.testTag(AppDensitySemantics.primaryContent("library-catalogue"))
                } else {
                    // Every other cell gets a plain Modifier.
                    Modifier
                },
            posterPresentation = posterPresentation,
            showRemoteStatus =
                state.filter.serviceId == null && state.availableServices.size > 1 &&
                    state.filter.grouping != ArrLibraryGrouping.SOURCE,
        )
    }
}
