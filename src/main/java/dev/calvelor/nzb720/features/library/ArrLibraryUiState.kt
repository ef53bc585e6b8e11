/*
 * Holds one immutable snapshot of the library screen: the active surface and filter, per-service
 * labels and allowed actions, loaded entries, calendar and queue, interactive-search results, load
 * and sync flags, and a one-off message. releaseWasGrabbed builds keys as "generation:releaseId"
 * (e.g. "3:abc"), so a grab recorded under generation 2 no longer counts once
 * interactiveSearchGeneration becomes 3.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ServiceId

/**
 * The defaults describe the state before any load: isLoading is true, isLibraryOnline is null
 * rather than false, and every list, set and map is empty.
 */
data class ArrLibraryUiState(
    val surface: ArrSurface = ArrSurface.LIBRARY,
    val filter: ArrLibraryFilter = ArrLibraryFilter(),
    val availableServices: List<ServiceId> = emptyList(),
    val serviceLabels: Map<ServiceId, String> = emptyMap(),
    val availableActions: Map<ServiceId, Set<ActionType>> = emptyMap(),
    val availableQueueActions: Map<ServiceId, Set<ActionType>> = emptyMap(),
    val addableKinds: Map<ServiceId, ItemKind> = emptyMap(),
    val entries: List<ArrLibraryEntry> = emptyList(),
    val calendar: List<ArrCalendarEntry> = emptyList(),
    val queue: List<ArrQueueEntry> = emptyList(),
    val interactiveTarget: ArrLibraryEntry? = null,
    val releases: List<ArrInteractiveRelease> = emptyList(),
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isBackgroundSyncing: Boolean = false,
    val isLibraryOnline: Boolean? = null,
    val refreshFailure: String? = null,
    val editor: ArrEditorState? = null,
    val management: ArrManagementUiState = ArrManagementUiState(),
    val interactiveSearchGeneration: Long = 0,
    val artworkEpoch: Long = 0,
    val grabbedReleaseKeys: Set<String> = emptySet(),
    val selectedReleaseQualities: Set<String> = emptySet(),
    val savedFilters: List<ArrSavedFilter> = emptyList(),
    val message: String? = null,
) {
    /** Whether the release was grabbed in the current interactive search generation. */
    fun releaseWasGrabbed(releaseId: String): Boolean =
        "$interactiveSearchGeneration:$releaseId" in grabbedReleaseKeys
}
