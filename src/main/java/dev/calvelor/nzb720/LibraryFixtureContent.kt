/*
 * Hosts the library screen for a theme test activity, with a fixed set of callbacks. State is read
 * from a shared MutableState. Choosing a surface is the only callback that writes back to it,
 * which makes the screen recompose with that surface. Every other callback ignores its arguments.
 * Artwork loading and management actions come from the host activity.
 */
package dev.calvelor.nzb720

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.features.library.ArrEditDraft
import dev.calvelor.nzb720.features.library.ArrLibraryEntry
import dev.calvelor.nzb720.features.library.ArrLibraryFilter
import dev.calvelor.nzb720.features.library.ArrLibraryScreen
import dev.calvelor.nzb720.features.library.ArrLibraryUiState
import dev.calvelor.nzb720.features.library.ArrSavedFilter
import dev.calvelor.nzb720.features.library.ArrSurface
import dev.calvelor.nzb720.features.library.ArrUiCommand

internal class LibraryFixtureContent(
    private val libraryStateDelegate: MutableState<ArrLibraryUiState>,
    private val activity: DesignThemeTestHostActivity
) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(
        safeModifier: Modifier
    ) {
        // Reading value during composition subscribes this function, so a write through
        // onSurfaceSelected recomposes it with the new state.
        val state = libraryStateDelegate.value
        // Keyed on the holder so that a different MutableState gets a new lambda; copy changes
        // only the surface and leaves every other field of the state as it was.
        val onSurfaceSelected = remember(libraryStateDelegate) {
            { surface: ArrSurface ->
                libraryStateDelegate.value =
                    libraryStateDelegate.value.copy(surface = surface)
            }
        }
        // The no-op callbacks are remembered without keys, so each stays one instance across
        // recompositions and the screen receives stable parameters.
        val onApplyFilters = remember { { _: (ArrLibraryFilter) -> ArrLibraryFilter -> } }
        val onBlocklistRemove = remember { { _: ServiceId, _: ItemKind -> } }
        val onMovieClick = remember { { _: ArrLibraryEntry -> } }
        val onMovieLongClick = remember { { _: ArrLibraryEntry -> } }
        val onSearchQueryChange = remember { { _: String -> } }
        val onClearFilters = remember { { _: ArrSavedFilter -> } }
        val onSaveFilterName = remember { { _: String -> } }
        val onUpdateSavedFilter = remember { { _: (ArrEditDraft) -> ArrEditDraft -> } }
        val onRefreshSurface = remember { { } }
        val onClearError = remember { { } }
        val onClearNotice = remember { { _: String -> } }
        val onCommand = remember { { _: ArrUiCommand -> } }
        // Not remembered, so it is fetched from the activity again on every composition.
        val management = activity.noOpManagementActions()
        // Rebuilt only when the activity changes, so the posters' loader stays the same instance
        // and their loads are not restarted on each recomposition.
        val refreshEffect = remember(activity) {
            LibraryFixtureEffect(activity)
        }
        // onMovieClick is passed as both onOpenItem and onOpenEdit, so those two parameters share
        // one no-op instance.
        ArrLibraryScreen(
            state = state,
            onSelectSurface = onSurfaceSelected,
            onFilterChanged = onApplyFilters,
            onSaveFilter = onSaveFilterName,
            onApplySavedFilter = onClearFilters,
            onDeleteSavedFilter = onClearNotice,
            onOpenItem = onMovieClick,
            onOpenInteractiveSearch = onMovieLongClick,
            onOpenEdit = onMovieClick,
            onOpenAdd = onBlocklistRemove,
            onDraftChanged = onUpdateSavedFilter,
            onDismissEditor = onRefreshSurface,
            onSubmitEditor = onClearError,
            onToggleReleaseQuality = onSearchQueryChange,
            onCommand = onCommand,
            loadArtwork = refreshEffect,
            management = management,
            modifier = safeModifier,
        )
    }
}
