/*
 * Builds the state for an Arr library screen from one repository and a set of services, and
 * publishes it as a single StateFlow. Surface or filter changes go through update(), which writes
 * the state and also pushes the filter into activeFilter and a sync scope into requestedScope. The
 * init pipeline re-observes the repository whenever that scope changes and turns each snapshot
 * list, together with the filter, into entries, calendar and queue through toStateData.
 * Revalidation, artwork, preferences and server management are each enabled only when the
 * repository implements the matching interface. Management changes run one at a time through
 * mutateManagement, which checks the capability, runs the change, then reloads.
 */
package dev.calvelor.nzb720.features.library

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.calvelor.nzb720.core.adapter.LibraryRepository
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.core.network.ArtworkCandidates
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch

class ArrLibraryViewModel(
    private val repository: LibraryRepository,
    private val serviceIds: Set<ServiceId>,
    serviceActions: Map<ServiceId, Set<ActionType>> = emptyMap(),
    serviceLabels: Map<ServiceId, String> = emptyMap(),
    queueActions: Map<ServiceId, Set<ActionType>> = emptyMap(),
    addableKinds: Map<ServiceId, ItemKind> = emptyMap(),
    private val managementServiceIds: Set<ServiceId> = serviceIds,
    private val managementRepository: ArrManagementRepository? = repository as? ArrManagementRepository,
    private val preferenceRepository: ArrLibraryPreferenceRepository? = repository as? ArrLibraryPreferenceRepository,
    private val now: () -> Instant = { Instant.now() },
    private val coroutineScope: CoroutineScope? = null,
) : ViewModel() {
    // A scope passed to the constructor takes priority over viewModelScope. The getter resolves
    // the scope again on every access.
    private val scope: CoroutineScope get() = coroutineScope ?: viewModelScope
    private val serviceActions = serviceActions
    // toStateData reads these labels for every snapshot, so a service without a label falls back
    // to the mapper's unlabelled entry.
    private val serviceLabels = serviceLabels
    private val queueActions = queueActions
    private val addableKinds = addableKinds
    // Chooses which item kinds repository.observe watches. It is seeded from a default state
    // because mutableState is not built yet. As a StateFlow it skips a value equal to the current
    // one, so only a real scope change restarts observation.
    private val requestedScope = MutableStateFlow<SyncScope>(
        scopeFor(ArrLibraryUiState().surface, ArrLibraryUiState().filter),
    )
    // Each map is cut down to keys in serviceIds, so actions or labels for other services never
    // reach the UI. Services are sorted by their value. Management gets its own service list.
    private val mutableState = MutableStateFlow(
        ArrLibraryUiState(
            availableServices = serviceIds.sortedBy { it.value },
            serviceLabels = serviceLabels.filterKeys(serviceIds::contains),
            availableActions = serviceActions.filterKeys(serviceIds::contains),
            availableQueueActions = queueActions.filterKeys(serviceIds::contains),
            addableKinds = addableKinds.filterKeys(serviceIds::contains),
            management = ArrManagementUiState(
                serviceIds = managementServiceIds.sortedBy { it.value },
            ),
        ),
    )
    // Kept as a separate flow so the combine in init recomputes only when the filter changes, not
    // on every unrelated state write. Only update() keeps it in step with state.filter.
    private val activeFilter = MutableStateFlow(mutableState.value.filter)
    val state: StateFlow<ArrLibraryUiState> = mutableState.asStateFlow()

    init {
        // A repository that can revalidate, with at least one service, gets an awaited, non-forced
        // library revalidation wrapped in the background-sync flag. With an empty service set it
        // only receives the fire-and-forget call.
        val revalidator = repository as? ArrLibraryRevalidator
        if (revalidator != null && serviceIds.isNotEmpty()) {
            scope.launch {
                mutableState.value = mutableState.value.copy(isBackgroundSyncing = true)
                val result = revalidator.awaitLibraryRevalidation(
                    serviceIds,
                    ArrRefreshTarget.LIBRARY,
                    force = false,
                )
                // On success the message becomes null, which also clears any earlier message.
                mutableState.value = mutableState.value.copy(
                    isBackgroundSyncing = false,
                    message = result.exceptionOrNull()?.message,
                )
            }
        } else revalidator?.revalidateLibrary(serviceIds)
        (repository as? ArrLibraryArtworkRepository)?.let { artworkRepository ->
            scope.launch { artworkRepository.observeArtworkConnectivity().collect { online ->
                mutableState.value = mutableState.value.copy(isLibraryOnline = online)
                // Each time connectivity reports true, the artwork retry starts in its own
                // coroutine so collection keeps running. False or null only updates the flag.
                if (online == true) scope.launch { artworkRepository.retryArtwork() }
            } }
        }
        scope.launch {
            // Without a preference repository, the defaults from the initial state stay in place.
            val repository = preferenceRepository ?: return@launch
            repository.loadArrLibraryPreferences()?.let { preferences ->
                update {
                    it.copy(
                        filter = it.filter.copy(
                            layout = preferences.layout,
                            grouping = preferences.grouping,
                            sort = preferences.sort,
                            compactGroups = preferences.compactGroups,
                        ),
                        savedFilters = preferences.savedFilters,
                    )
                }
            }
        }
        scope.launch {
            // flatMapLatest cancels the previous observe whenever requestedScope changes. combine
            // then pairs the newest snapshots with the newest filter. Every emission clears
            // isLoading and refreshFailure.
            combine(
                requestedScope.flatMapLatest { syncScope -> repository.observe(serviceIds, syncScope) },
                activeFilter,
                { snapshots, filter -> toStateData(snapshots, filter) },
            ).collectLatest { data ->
                mutableState.value = mutableState.value.copy(
                    isLoading = false,
                    entries = data.entries,
                    calendar = data.calendar,
                    queue = data.queue,
                    refreshFailure = null,
                )
            }
        }
    }

    // Returns null when the entry has no artwork candidates or the repository cannot load artwork.
    suspend fun loadArtwork(entry: ArrLibraryEntry): ByteArray? {
        val artwork: ArtworkCandidates = entry.artwork ?: return null
        return (repository as? ArrLibraryArtworkRepository)
            ?.loadArtwork(entry.ref.serviceId, artwork, entry.ref.remoteId)
    }

    // update() recomputes the sync scope for the new surface. For example, QUEUE observes
    // Kinds({DOWNLOAD}) and triggers a non-forced QUEUE revalidation. MANAGEMENT loads server
    // resources instead.
    fun selectSurface(surface: ArrSurface) {
        update { it.copy(surface = surface, refreshFailure = null, message = null) }
        if (surface == ArrSurface.MANAGEMENT) loadManagement()
        else refreshTarget(surface)?.let { target ->
            (repository as? ArrLibraryRevalidator)?.revalidateLibrary(serviceIds, target, force = false)
        }
    }

    // Ids outside managementServiceIds are ignored. The old snapshot is cleared before loading so
    // the previous server's data is never shown under the new selection. This writes the state
    // directly, so the sync scope is not touched.
    fun selectManagementService(serviceId: ServiceId) {
        if (serviceId !in managementServiceIds) return
        mutableState.value = mutableState.value.copy(
            management = mutableState.value.management.copy(
                selectedServiceId = serviceId,
                snapshot = null,
                message = null,
                refreshFailure = null,
            ),
        )
        loadManagement()
    }

    // manualRequest decides whether refreshFailure is set or cleared. An automatic load leaves any
    // earlier refreshFailure as it was. With no repository or no selected service, the
    // configuration message is set right away and nothing is launched.
    fun loadManagement(manualRequest: Boolean = false) {
        val repository = managementRepository
        val serviceId = mutableState.value.management.selectedServiceId
        if (repository == null || serviceId == null) {
            val failure = "Configure an Arr service to manage server resources."
            mutableState.value = mutableState.value.copy(
                management = mutableState.value.management.copy(
                    isLoading = false,
                    message = failure,
                    refreshFailure = if (manualRequest) failure else mutableState.value.management.refreshFailure,
                ),
            )
            return
        }
        scope.launch {
            updateManagement {
                it.copy(
                    isLoading = true,
                    message = null,
                    refreshFailure = if (manualRequest) null else it.refreshFailure,
                )
            }
            // A result for a service that is no longer selected is dropped. isLoading is then left
            // to the load that belongs to the current selection.
            repository.loadArrManagement(serviceId).fold(
                onSuccess = { snapshot ->
                    // Ignore results for a service that is no longer selected.
                    if (mutableState.value.management.selectedServiceId == serviceId) {
                        updateManagement {
                            it.copy(
                                isLoading = false,
                                snapshot = snapshot,
                                message = null,
                                refreshFailure = if (manualRequest) null else it.refreshFailure,
                            )
                        }
                    }
                },
                onFailure = {
                    if (mutableState.value.management.selectedServiceId == serviceId) {
                        // The failure cause is not shown. The user always sees this fixed text.
                        val failure = "Could not load Arr management resources."
                        updateManagement {
                            it.copy(
                                isLoading = false,
                                message = failure,
                                refreshFailure = if (manualRequest) failure else it.refreshFailure,
                            )
                        }
                    }
                },
            )
        }
    }

    // All three tag operations share the "tags" capability. That string must match what the
    // snapshot's supports() accepts, or the call stops at the capability check.
    fun createTag(label: String) = mutateManagement(capability = "tags") { repository, serviceId ->
        repository.createArrTag(serviceId, label)
    }

    fun renameTag(id: Long, label: String) = mutateManagement(capability = "tags") { repository, serviceId ->
        repository.renameArrTag(serviceId, id, label)
    }

    fun deleteTag(id: Long) = mutateManagement(capability = "tags") { repository, serviceId ->
        repository.deleteArrTag(serviceId, id)
    }

    // Uses the same "tags" capability but calls a Radarr-specific bulk method. Both id sets are
    // passed through unchanged.
    fun bulkUpdateMovieTags(
        movieIds: Set<Long>,
        addTagIds: Set<Long>,
        removeTagIds: Set<Long>,
    ) = mutateManagement(capability = "tags") { repository, serviceId ->
        repository.bulkUpdateRadarrMovieTags(serviceId, movieIds, addTagIds, removeTagIds)
    }

    // A null upgradeAllowed is passed to the repository as it is.
    fun updateQualityProfile(id: Long, name: String, upgradeAllowed: Boolean?) =
        mutateManagement(capability = "quality-profiles") { repository, serviceId ->
            repository.updateArrQualityProfile(serviceId, id, name, upgradeAllowed)
        }

    fun updateMetadataProfile(id: Long, name: String) =
        mutateManagement(capability = "metadata-profiles") { repository, serviceId ->
            repository.updateArrMetadataProfile(serviceId, id, name)
        }

    fun updateLanguageProfile(id: Long, name: String, upgradeAllowed: Boolean?) =
        mutateManagement(capability = "language-profiles") { repository, serviceId ->
            repository.updateArrLanguageProfile(serviceId, id, name, upgradeAllowed)
        }

    // The custom-format, root-folder, blocklist and collection operations below follow the same
    // pattern, each gated by its own capability string.
    fun createCustomFormat(name: String) = mutateManagement(capability = "custom-formats") { repository, serviceId ->
        repository.createArrCustomFormat(serviceId, name)
    }

    fun renameCustomFormat(id: Long, name: String) = mutateManagement(capability = "custom-formats") { repository, serviceId ->
        repository.renameArrCustomFormat(serviceId, id, name)
    }

    fun deleteCustomFormat(id: Long) = mutateManagement(capability = "custom-formats") { repository, serviceId ->
        repository.deleteArrCustomFormat(serviceId, id)
    }

    fun createRootFolder(path: String) = mutateManagement(capability = "root-folders") { repository, serviceId ->
        repository.createArrRootFolder(serviceId, path)
    }

    fun updateRootFolder(id: Long, path: String) = mutateManagement(capability = "root-folders") { repository, serviceId ->
        repository.updateArrRootFolder(serviceId, id, path)
    }

    fun deleteRootFolder(id: Long) = mutateManagement(capability = "root-folders") { repository, serviceId ->
        repository.deleteArrRootFolder(serviceId, id)
    }

    fun deleteBlocklistItem(id: Long) = mutateManagement(capability = "blocklist") { repository, serviceId ->
        repository.deleteArrBlocklistItem(serviceId, id)
    }

    fun createCollection(title: String, monitored: Boolean) =
        mutateManagement(capability = "collections") { repository, serviceId ->
            repository.createArrCollection(serviceId, title, monitored)
        }

    fun setCollectionMonitored(id: Long, monitored: Boolean) =
        mutateManagement(capability = "collections") { repository, serviceId ->
            repository.setArrCollectionMonitored(serviceId, id, monitored)
        }

    fun deleteCollection(id: Long) = mutateManagement(capability = "collections") { repository, serviceId ->
        repository.deleteArrCollection(serviceId, id)
    }

    // Any change clears the message and goes through update(), so the library list is filtered
    // again. A save happens only when a presentation field differs. For example,
    // setSort(TITLE_DESC) saves preferences, while editing the query only filters again.
    fun updateFilter(transform: (ArrLibraryFilter) -> ArrLibraryFilter) {
        val previous = mutableState.value.filter
        update { it.copy(filter = transform(it.filter), message = null) }
        val updated = mutableState.value.filter
        // Only presentation settings are persisted.
        if (previous.layout != updated.layout ||
            previous.grouping != updated.grouping ||
            previous.sort != updated.sort ||
            previous.compactGroups != updated.compactGroups
        ) {
            persistPreferences()
        }
    }

    fun setLayout(layout: ArrLibraryLayout) {
        updateFilter { it.copy(layout = layout) }
    }

    // The default for compact is read at call time, so setGrouping(g) keeps the current
    // compactness.
    fun setGrouping(
        grouping: ArrLibraryGrouping,
        compact: Boolean = mutableState.value.filter.compactGroups,
    ) {
        updateFilter { it.copy(grouping = grouping, compactGroups = compact) }
    }

    fun setSort(sort: ArrLibrarySort) {
        updateFilter { it.copy(sort = sort) }
    }

    // The name is trimmed, and an existing filter whose name matches ignoring case is replaced and
    // moved to the end. takeLast(20) keeps the 20 newest, so saving a 21st distinct name drops the
    // oldest. Only section, availability and service are saved, not the query.
    fun saveActiveFilter(name: String) {
        val filter = mutableState.value.filter
        val saved = ArrSavedFilter(
            name = name.trim(),
            section = filter.section,
            availability = filter.availability,
            serviceId = filter.serviceId,
        )
        mutableState.value = mutableState.value.copy(
            savedFilters = (mutableState.value.savedFilters
                .filterNot { it.name.equals(saved.name, ignoreCase = true) } + saved)
                .takeLast(20),
        )
        persistPreferences()
    }

    // Whether this saves preferences depends on updateFilter's check of the presentation fields.
    fun applySavedFilter(saved: ArrSavedFilter) {
        updateFilter { saved.applyTo(it) }
    }

    // Matching here is exact and case-sensitive, unlike the case-insensitive replace in
    // saveActiveFilter. Preferences are saved even when no name matched.
    fun deleteSavedFilter(name: String) {
        mutableState.value = mutableState.value.copy(
            savedFilters = mutableState.value.savedFilters.filterNot { it.name == name },
        )
        persistPreferences()
    }

    fun toggleReleaseQuality(quality: String) {
        val current = mutableState.value.selectedReleaseQualities
        mutableState.value = mutableState.value.copy(
            selectedReleaseQualities = if (quality in current) current - quality else current + quality,
        )
    }

    // The key includes the search generation, so a grab from an earlier search never marks a
    // release in a later one. For example, generation 3 and id "abc" give "3:abc". Failed grabs
    // are ignored.
    fun releaseGrabFinished(releaseId: String, succeeded: Boolean) {
        if (!succeeded) return
        val key = "${mutableState.value.interactiveSearchGeneration}:$releaseId"
        mutableState.value = mutableState.value.copy(
            grabbedReleaseKeys = mutableState.value.grabbedReleaseKeys + key,
        )
    }

    // Late results for a target other than the one open now are dropped. Selected qualities are
    // reduced to those still present among the new releases, and releases without a quality add
    // none.
    fun setInteractiveResults(target: ItemRef, releases: List<ArrInteractiveRelease>) {
        val current = mutableState.value.interactiveTarget
        if (current?.ref != target) return
        mutableState.value = mutableState.value.copy(
            releases = releases,
            selectedReleaseQualities =
                mutableState.value.selectedReleaseQualities intersect
                releases.mapNotNull(ArrInteractiveRelease::quality).toSet(),
        )
    }

    // Bumping the generation makes all earlier grab keys stale. The Item scope is set directly,
    // not through update(), so any later update() call replaces it with the Kinds scope for the
    // current section.
    fun openInteractiveSearch(entry: ArrLibraryEntry) {
        mutableState.value = mutableState.value.copy(
            surface = ArrSurface.INTERACTIVE_SEARCH,
            interactiveTarget = entry,
            releases = emptyList(),
            interactiveSearchGeneration = mutableState.value.interactiveSearchGeneration + 1L,
            grabbedReleaseKeys = emptySet(),
            selectedReleaseQualities = emptySet(),
            message = null,
        )
        requestedScope.value = SyncScope.Item(entry.ref)
    }

    // Setting the filter's serviceId lets commandForEditor resolve a service for the add, because
    // target is null. Through update(), the library list is also narrowed to that service.
    fun openAdd(serviceId: ServiceId, kind: ItemKind) {
        update {
            it.copy(
                filter = it.filter.copy(serviceId = serviceId),
                editor = ArrEditorState(target = null, kind = kind, draft = ArrEditDraft()),
            )
        }
    }

    // An unknown monitored flag starts as true, and a missing quality starts as an empty string.
    fun openEdit(entry: ArrLibraryEntry) {
        mutableState.value = mutableState.value.copy(
            editor = ArrEditorState(
                target = entry.ref,
                kind = entry.ref.kind,
                draft = ArrEditDraft(
                    title = entry.title,
                    monitored = entry.monitored ?: true,
                    qualityProfile = entry.quality.orEmpty(),
                    tags = entry.tags,
                ),
            ),
        )
    }

    fun updateDraft(transform: (ArrEditDraft) -> ArrEditDraft) {
        val editor = mutableState.value.editor ?: return
        mutableState.value = mutableState.value.copy(editor = editor.copy(draft = transform(editor.draft)))
    }

    fun dismissEditor() {
        // The editor cannot be dismissed while a save is in progress.
        if (mutableState.value.editor?.isSaving == true) return
        mutableState.value = mutableState.value.copy(editor = null)
    }

    // Expected before running the command from commandForEditor. It marks the editor as saving and
    // clears the message.
    fun commandStarted() {
        val editor = mutableState.value.editor ?: return
        mutableState.value = mutableState.value.copy(editor = editor.copy(isSaving = true), message = null)
    }

    // On success the editor closes. On failure it stays open with isSaving reset. The message is
    // set even when no editor is open.
    fun commandFinished(succeeded: Boolean, safeMessage: String) {
        val editor = mutableState.value.editor
        mutableState.value = mutableState.value.copy(
            editor = if (succeeded) null else editor?.copy(isSaving = false),
            message = safeMessage,
        )
    }

    // An edit uses the target's own service. An add uses the filter's service. Returns null when
    // there is no editor or no service can be found.
    fun commandForEditor(): ArrUiCommand? {
        val editor = mutableState.value.editor ?: return null
        val serviceId = editor.target?.serviceId ?: mutableState.value.filter.serviceId ?: return null
        return editor.target?.let { ArrUiCommand.Edit(serviceId, it, editor.draft) }
            ?: ArrUiCommand.Add(serviceId, editor.kind, editor.draft)
    }

    // On the management surface this is a manual management load. Without services only a message
    // is set.
    fun refresh() {
        if (mutableState.value.surface == ArrSurface.MANAGEMENT) {
            loadManagement(manualRequest = true)
            return
        }
        if (serviceIds.isEmpty()) {
            mutableState.value = mutableState.value.copy(
                message = "Select a Radarr or Sonarr service to load this view.",
            )
            return
        }
        scope.launch {
            mutableState.value = mutableState.value.copy(isRefreshing = true, refreshFailure = null, message = null)
            (repository as? ArrLibraryArtworkRepository)?.retryArtwork()
            (repository as? ArrLibraryRevalidator)?.let { revalidator ->
                val target = requireNotNull(refreshTarget(mutableState.value.surface))
                // A forced revalidation for the current surface's target. Its failure message goes
                // into both refreshFailure and message, and the background-sync flag is cleared as
                // well.
                val result = revalidator.awaitLibraryRevalidation(serviceIds, target, force = true)
                val failure = result.exceptionOrNull()?.message
                mutableState.value = mutableState.value.copy(
                    isRefreshing = false,
                    isBackgroundSyncing = false,
                    refreshFailure = failure,
                    message = failure,
                )
                return@launch
            }
            // Used only when the repository cannot revalidate. Each service is refreshed in turn
            // with the current surface's scope, and all are attempted. For example, if A succeeds
            // and B and C fail, B's result is kept.
            val syncScope = scopeFor(mutableState.value.surface, mutableState.value.filter)
            val failure =
                try {
                    // Keeps the first failed result across all services.
                    serviceIds.fold<ServiceId, Result<Unit>?>(null) { firstFailure, serviceId ->
                        val current = repository.refresh(serviceId, syncScope)
                        firstFailure ?: current.takeIf { it.isFailure }
                    }
                } catch (cause: CancellationException) {
                    // Cancellation is rethrown so the coroutine still stops. Any other exception
                    // becomes a generic failure.
                    throw cause
                } catch (_: Exception) {
                    Result.failure(IllegalStateException("refresh failed"))
                }
            // Details of the failure are not shown. Any failure gives the same fixed text.
            val message =
                if (failure?.isFailure == true) "Could not refresh. Check the selected service and try again." else null
            mutableState.value = mutableState.value.copy(
                isRefreshing = false,
                refreshFailure = message,
                message = message,
            )
        }
    }

    // The state is captured before launching, so the save reflects the moment of the call. Each
    // call launches its own save, and this code does not order them.
    private fun persistPreferences() {
        val repository = preferenceRepository ?: return
        val state = mutableState.value
        scope.launch {
            repository.saveArrLibraryPreferences(
                ArrLibraryPreferences(
                    layout = state.filter.layout,
                    grouping = state.filter.grouping,
                    sort = state.filter.sort,
                    compactGroups = state.filter.compactGroups,
                    savedFilters = state.savedFilters,
                ),
            )
        }
    }

    // The only path that keeps activeFilter and requestedScope in step with the state. Direct
    // writes to mutableState leave both unchanged.
    private fun update(transform: (ArrLibraryUiState) -> ArrLibraryUiState) {
        val updated = transform(mutableState.value)
        mutableState.value = updated
        activeFilter.value = updated.filter
        requestedScope.value = scopeFor(updated.surface, updated.filter)
    }

    // MANAGEMENT has no revalidation target because its data comes from loadManagement.
    private fun refreshTarget(surface: ArrSurface): ArrRefreshTarget? =
        when (surface) {
            ArrSurface.LIBRARY, ArrSurface.INTERACTIVE_SEARCH -> ArrRefreshTarget.LIBRARY
            ArrSurface.QUEUE -> ArrRefreshTarget.QUEUE
            ArrSurface.CALENDAR -> ArrRefreshTarget.CALENDAR
            ArrSurface.MANAGEMENT -> null
        }

    // For example, a section whose itemKind is MOVIE gives Kinds({MOVIE}). The calendar watches
    // every media kind, but not downloads.
    private fun scopeFor(surface: ArrSurface, filter: ArrLibraryFilter): SyncScope =
        when (surface) {
            ArrSurface.LIBRARY, ArrSurface.INTERACTIVE_SEARCH -> SyncScope.Kinds(setOf(filter.section.itemKind))
            ArrSurface.QUEUE -> SyncScope.Kinds(setOf(ItemKind.DOWNLOAD))
            ArrSurface.CALENDAR -> SyncScope.Kinds(
                setOf(ItemKind.MOVIE, ItemKind.SERIES, ItemKind.EPISODE, ItemKind.ARTIST, ItemKind.ALBUM, ItemKind.AUTHOR, ItemKind.BOOK),
            )
            ArrSurface.MANAGEMENT -> SyncScope.Full
        }

    // Touches only the management sub-state, so the filter and sync scope are not recomputed.
    private fun updateManagement(transform: (ArrManagementUiState) -> ArrManagementUiState) {
        mutableState.value = mutableState.value.copy(
            management = transform(mutableState.value.management),
        )
    }

    // Returns silently without a repository or a selected service. A snapshot that is null, such
    // as one not loaded yet, counts as unsupported and shows the capability message. A change
    // already in progress makes new calls no-ops. Only Result failures are handled here.
    private fun mutateManagement(
        capability: String,
        operation: suspend (ArrManagementRepository, ServiceId) -> Result<Unit>,
    ) {
        val repository = managementRepository ?: return
        val state = mutableState.value.management
        val serviceId = state.selectedServiceId ?: return
        if (state.snapshot?.supports(capability) != true) {
            updateManagement {
                it.copy(message = "This server did not negotiate the required management capability.")
            }
            return
        }
        if (state.isMutating) return
        scope.launch {
            updateManagement { it.copy(isMutating = true, message = null) }
            val result = operation(repository, serviceId)
            // The change has ended even where another service is selected now, so the next one may run.
            updateManagement { it.copy(isMutating = false) }
            result.fold(
                onSuccess = {
                    if (mutableState.value.management.selectedServiceId == serviceId) {
                        updateManagement {
                            it.copy(message = "Server resource updated.")
                        }
                        loadManagement()
                    }
                },
                onFailure = {
                    if (mutableState.value.management.selectedServiceId == serviceId) {
                        updateManagement {
                            it.copy(message = "The Arr server rejected the management change.")
                        }
                    }
                },
            )
        }
    }

    // Downloads go only to the queue, and every other snapshot becomes an entry, labelled when its
    // service has a label. The library list is filtered and then sorted. The calendar is built
    // from all entries, ignoring the filter, and sorted by startsAt.
    private fun toStateData(snapshots: List<EntitySnapshot>, filter: ArrLibraryFilter): ArrStateData {
        val entries = snapshots
            .filterNot { it.ref.kind == ItemKind.DOWNLOAD }
            .map { snapshot ->
                serviceLabels[snapshot.ref.serviceId]?.let { ArrLibraryMapper.entry(snapshot, it) }
                    ?: ArrLibraryMapper.entry(snapshot)
            }
        val library = sortArrLibraryEntries(
            entries.filter { it.matches(filter, now()) },
            filter.sort,
        )
        val calendar = entries
            .mapNotNull(ArrLibraryMapper::calendar)
            .sortedBy { it.startsAt }
        return ArrStateData(
            entries = library,
            calendar = calendar,
            queue = snapshots
                .filter { it.ref.kind == ItemKind.DOWNLOAD }
                .map(ArrLibraryMapper::queue),
        )
    }
}

/**
 * Both date sorts put entries without a date last, because false sorts before true. With dates d1
 * < d2 and one missing, ascending gives d1, d2, missing and descending gives d2, d1, missing. Ties
 * keep their input order.
 */
fun sortArrLibraryEntries(entries: List<ArrLibraryEntry>, sort: ArrLibrarySort): List<ArrLibraryEntry> = when (sort) {
    ArrLibrarySort.TITLE_ASC -> entries.sortedWith { a, b -> String.CASE_INSENSITIVE_ORDER.compare(a.title, b.title) }
    ArrLibrarySort.TITLE_DESC -> entries.sortedByDescending { it.title.lowercase() }
    ArrLibrarySort.RELEASE_DATE_ASC -> entries.sortedWith(
        compareBy<ArrLibraryEntry> { it.airDate == null }
            .thenBy { it.airDate },
    )
    ArrLibrarySort.RELEASE_DATE_DESC -> entries.sortedWith(
        compareBy<ArrLibraryEntry> { it.airDate == null }
            .thenByDescending { it.airDate },
    )
}

/**
 * An entry passes only if the query, service and availability checks all pass. A blank query
 * matches everything. Otherwise title or subtitle must contain it, ignoring case. A null hasFile
 * fails both the missing and downloaded filters.
 */
private fun ArrLibraryEntry.matches(filter: ArrLibraryFilter, now: Instant): Boolean {
    val query = filter.query.isBlank() || listOfNotNull(title, subtitle).any { it.contains(filter.query, ignoreCase = true) }
    val service = filter.serviceId == null || ref.serviceId == filter.serviceId
    val scope = when (filter.availability) {
        ArrAvailabilityFilter.ALL -> true
        ArrAvailabilityFilter.MISSING -> hasFile == false
        // An entry without an air date counts as released, because a null isAfter is not true.
        // UPCOMING_MISSING therefore excludes it.
        ArrAvailabilityFilter.RELEASED_MISSING -> hasFile == false && airDate?.isAfter(now) != true
        ArrAvailabilityFilter.UPCOMING_MISSING -> hasFile == false && airDate?.isAfter(now) == true
        ArrAvailabilityFilter.DOWNLOADED -> hasFile == true
        ArrAvailabilityFilter.CUTOFF_UNMET -> cutoffUnmet
        ArrAvailabilityFilter.MONITORED -> monitored == true
        ArrAvailabilityFilter.UNMONITORED -> monitored == false
        ArrAvailabilityFilter.ALL_MISSING -> hasFile == false
    }
    return query && service && scope
}
