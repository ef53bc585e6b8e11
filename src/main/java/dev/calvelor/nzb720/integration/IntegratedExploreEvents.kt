/*
 * Turns explore screen events into state changes and background loads: TMDB browse choices, title
 * details, Trakt watching-now actions and the Radarr or Sonarr add dialog. handleExploreEvent
 * writes the screen's holders directly and launches loads on the given scope, while
 * prepareWatchingAdd and ArrDiscoveryAdapter build the add form the dialog shows. The pendingAdd,
 * selectedTarget, preparation and addError holders make up one dialog session, and each new add
 * resets them together. ArrDiscoveryRepository later submits the dialog's choices, preparing the
 * form once more so that an item already present is opened instead of added.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.features.explore.ExploreUiEvent
import dev.calvelor.nzb720.features.explore.ExploreUiState
import dev.calvelor.nzb720.features.settings.ConfiguredService
import dev.calvelor.nzb720.service.discovery.ArrAddForm
import dev.calvelor.nzb720.service.discovery.ArrAddPreparation
import dev.calvelor.nzb720.service.discovery.ArrAddRequest
import dev.calvelor.nzb720.service.discovery.ArrDiscoveryGateway
import dev.calvelor.nzb720.service.discovery.RadarrMovieAddDraft
import dev.calvelor.nzb720.service.discovery.SonarrSeriesAddDraft
import dev.calvelor.nzb720.service.discovery.TmdbBrowseSection
import dev.calvelor.nzb720.service.discovery.TmdbDetailBundle
import dev.calvelor.nzb720.service.discovery.TmdbDiscoveryRepository
import dev.calvelor.nzb720.service.discovery.TmdbLoadResult
import dev.calvelor.nzb720.service.discovery.TmdbMedia
import dev.calvelor.nzb720.service.discovery.TmdbMediaType
import dev.calvelor.nzb720.service.discovery.TmdbServiceAdapter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Applies one explore event. Choice changes only update the state and reset the page; loads start
 * from RefreshDiscovery, LoadDiscoveryPage and RefreshWatchingNow. The services are read when the
 * event arrives, not when the screen was composed.
 */
internal fun handleExploreEvent(
    scope: CoroutineScope,
    onOpenItem: (ItemRef) -> Unit,
    services: State<List<ConfiguredService>>,
    graph: AppGraph,
    state: MutableState<ExploreUiState>,
    pendingDetail: MutableState<TmdbMedia?>,
    detailBundle: MutableState<TmdbDetailBundle?>,
    detailMessage: MutableState<String?>,
    pendingAdd: MutableState<TmdbMedia?>,
    selectedTarget: MutableState<ServiceId?>,
    preparation: MutableState<ArrAddPreparation?>,
    addError: MutableState<String?>,
    event: ExploreUiEvent,
) {
    // Every branch either updates state at once or launches work on the scope. None of them
    // suspends, so the caller never waits on a load.
    when (event) {
        // LoadDiscoveryPage passes its own page with append set, which the plain refresh call does
        // not.
        ExploreUiEvent.RefreshDiscovery -> refreshDiscovery(scope, services.value, graph, state)
        is ExploreUiEvent.LoadDiscoveryPage ->
            refreshDiscovery(scope, services.value, graph, state, event.page, append = true)
        is ExploreUiEvent.DiscoveryQueryChanged ->
            state.value = state.value.copy(discoveryQuery = event.query, discoveryPage = 1, message = null)
        is ExploreUiEvent.DiscoverySectionChanged ->
            state.value = state.value.copy(discoverySection = event.section, discoveryPage = 1, message = null)
        // Now playing and upcoming are movie sections and airing today a TV one; switching to a
        // type that lacks the current section falls back to popular.
        is ExploreUiEvent.DiscoveryMediaTypeChanged -> state.value = state.value.copy(
            discoveryMediaType = event.mediaType,
            discoverySection = when {
                // Example: with NOW_PLAYING selected, switching to TV sets the section to POPULAR
                // and the page back to 1.
                event.mediaType == TmdbMediaType.TV && state.value.discoverySection in
                    listOf(TmdbBrowseSection.NOW_PLAYING, TmdbBrowseSection.UPCOMING) -> TmdbBrowseSection.POPULAR
                // Any non-TV type turns AIRING_TODAY into POPULAR. All other sections stay as they
                // were.
                event.mediaType != TmdbMediaType.TV &&
                    state.value.discoverySection == TmdbBrowseSection.AIRING_TODAY -> TmdbBrowseSection.POPULAR
                else -> state.value.discoverySection
            },
            discoveryPage = 1,
            message = null,
        )
        is ExploreUiEvent.OpenTmdbDetail -> {
            // The previous title's bundle is dropped first, so it never shows under the new one.
            pendingDetail.value = event.item
            detailBundle.value = null
            // The loading text stays until the launched load ends. It is then cleared on success
            // or replaced by the failure's safe message.
            detailMessage.value = "Loading TMDB detail…"
            // The client comes from the first configured service, in list order, for which the
            // registry has a TMDB adapter.
            val adapter = services.value.firstNotNullOfOrNull { graph.registry.tmdbAdapter(it.serviceId) }
            // With no adapter nothing is launched. The pending detail stays set and shows the
            // settings hint as its message.
            if (adapter == null) {
                detailMessage.value = "Configure TMDB in Settings to enable discovery."
                return
            }
            // Watch providers are listed for the device's country, when it names one.
            val providerRegion = Locale.getDefault().country.takeIf { it.length == 2 }
            scope.launch {
                // A repository is built for each load, over the graph's shared discovery cache and
                // cache keys.
                val repository = TmdbDiscoveryRepository(adapter.client, graph.discoveryCache, graph.discoveryCacheKeys)
                // Available stores the bundle and clears the message. Unavailable leaves the
                // bundle null and shows the failure's safe message.
                when (val result = repository.detailBundle(event.item.mediaType, event.item.id, providerRegion)) {
                    is TmdbLoadResult.Available -> {
                        detailBundle.value = result.value
                        detailMessage.value = null
                    }
                    is TmdbLoadResult.Unavailable -> detailMessage.value = result.failure.safeMessage
                }
            }
        }
        is ExploreUiEvent.AddToLibrary -> {
            // A new add starts from no target, preparation or error.
            pendingAdd.value = event.item
            // Nothing is prepared here. The watching-now adds below differ: they choose a target
            // and start preparing at once.
            selectedTarget.value = null
            preparation.value = null
            addError.value = null
        }
        // RefreshWatchingNow hands the scope to refreshWatching, while TraktSync runs its update
        // in a coroutine launched here.
        ExploreUiEvent.RefreshWatchingNow -> refreshWatching(scope, state, services.value, graph)
        is ExploreUiEvent.TraktSync -> scope.launch { integratedExploreTraktSyncUpdater(graph, event, state) }
        is ExploreUiEvent.OpenLibrary -> when (val action = event.match.action) {
            is WatchingNowAction.OpenLibrary -> onOpenItem(action.target)
            is WatchingNowAction.AddToRadarr -> prepareWatchingAdd(
                scope, graph, pendingAdd, selectedTarget, preparation, addError,
                media = watchingMedia(action.tmdbId, TmdbMediaType.MOVIE, event.watching.title),
                target = action.targetServiceId,
            ) { it.prepareRadarrMovie(action.tmdbId) }
            // Sonarr adds go by the TVDB id Trakt reports; the TMDB id, when known, only names
            // the title in the dialog.
            is WatchingNowAction.AddToSonarr -> prepareWatchingAdd(
                scope, graph, pendingAdd, selectedTarget, preparation, addError,
                media = watchingMedia(
                    event.watching.tmdbId ?: action.tvdbId,
                    TmdbMediaType.TV,
                    event.watching.seriesTitle ?: event.watching.title,
                ),
                target = action.targetServiceId,
            ) { it.prepareSonarrSeries(action.tvdbId) }
            // A match without an action does nothing.
            null -> Unit
        }
    }
}

/**
 * Builds a media value from only an id, a type and a title. Every other field is null or an empty
 * list; it serves as the add dialog's pending title.
 */
private fun watchingMedia(id: Long, mediaType: TmdbMediaType, title: String) =
    TmdbMedia(id, mediaType, title, null, null, null, null, null, null, null, emptyList())

/**
 * Opens the add dialog on a Trakt title with its target already chosen. A result for a target the
 * user has changed meanwhile is dropped.
 */
private fun prepareWatchingAdd(
    scope: CoroutineScope,
    graph: AppGraph,
    pendingAdd: MutableState<TmdbMedia?>,
    selectedTarget: MutableState<ServiceId?>,
    preparation: MutableState<ArrAddPreparation?>,
    addError: MutableState<String?>,
    media: TmdbMedia,
    target: ServiceId,
    prepare: suspend (ArrDiscoveryGateway) -> ArrAddPreparation,
) {
    // The dialog opens at once with its target already set, before any preparation arrives.
    pendingAdd.value = media
    selectedTarget.value = target
    preparation.value = null
    addError.value = null
    scope.launch {
        // Any failure, including a target that is not Radarr or Sonarr, sets the error text and
        // yields a null result.
        val prepared = runCatching { prepare(graph.registry.requireArrDiscoveryAdapter(target).gateway) }
            .onFailure { addError.value = "Could not prepare target options." }
            .getOrNull()
        // Example: the form was prepared for target A but the user switched to B. The result is
        // then discarded, and B's preparation stays as the dialog left it.
        if (selectedTarget.value == target) preparation.value = prepared
    }
}

/** Closes the add dialog and opens the added (or already present) item. */
internal fun openItemFromDialog(
    onOpenItem: (ItemRef) -> Unit,
    pendingAdd: MutableState<TmdbMedia?>,
    ref: ItemRef,
) {
    // Clearing pendingAdd closes the dialog before onOpenItem navigates.
    pendingAdd.value = null
    onOpenItem(ref)
}

/**
 * A Radarr or Sonarr target for TMDB titles: movies go by their TMDB id, series by the TVDB id
 * that TMDB lists for them, since Sonarr looks series up by TVDB id.
 */
internal class ArrDiscoveryAdapter(
    val gateway: ArrDiscoveryGateway,
    private val tmdb: TmdbServiceAdapter?,
) {
    /**
     * Dispatches on media type: TV goes through the TVDB lookup, and every other type goes to
     * Radarr by its TMDB id.
     */
    suspend fun prepareAdd(media: TmdbMedia): ArrAddPreparation = when (media.mediaType) {
        TmdbMediaType.TV -> {
            // This is null when no TMDB adapter is configured or TMDB returns no TVDB id. Either
            // way requireNotNull throws with the message below, and Sonarr is never called.
            val tvdbId = tmdb?.client?.externalIds(TmdbMediaType.TV, media.id)?.tvdbId
            gateway.prepareSonarrSeries(requireNotNull(tvdbId) { "TMDB lists no TVDB id for this series" })
        }
        else -> gateway.prepareRadarrMovie(media.id)
    }
}

/** The Radarr or Sonarr target behind [serviceId]; fails for any other service. */
internal fun ServiceRegistry.requireArrDiscoveryAdapter(serviceId: ServiceId): ArrDiscoveryAdapter =
    ArrDiscoveryAdapter(
        gateway = requireNotNull(arrDiscoveryGateway(serviceId)) { "The target is not a Radarr or Sonarr service" },
        tmdb = adapters().filterIsInstance<TmdbServiceAdapter>().firstOrNull(),
    )

/** The looked-up title's id in the Arr product's own catalogue: TMDB for Radarr, TVDB for Sonarr. */
internal val ArrAddForm.productItemId: RemoteId
    get() = RemoteId(lookup.foreignId.toString())

/** Adds looked-up titles to the Arr services of the registry. */
internal class ArrDiscoveryRepository(private val registry: ServiceRegistry) {
    /**
     * Sends the dialog's choices as a Radarr movie or a Sonarr series. The form is prepared again
     * from the lookup's id, so an item added meanwhile opens instead of being added twice.
     */
    suspend fun addToGenericArr(serviceId: ServiceId, request: ArrAddRequest): ItemRef {
        // Throws before any request when serviceId is not a Radarr or Sonarr service.
        val gateway = registry.requireArrDiscoveryAdapter(serviceId).gateway
        // The product ref's kind alone chooses the API: SERIES goes to Sonarr, and every other
        // kind goes to Radarr.
        val series = request.productRef.kind == ItemKind.SERIES
        val foreignId = request.lookup.foreignId
        val prepared = if (series) gateway.prepareSonarrSeries(foreignId) else gateway.prepareRadarrMovie(foreignId)
        // AlreadyInLibrary returns its target without adding anything, so the caller opens the
        // existing item.
        val form = when (prepared) {
            is ArrAddPreparation.AlreadyInLibrary -> return prepared.target
            is ArrAddPreparation.Ready -> prepared.form
        }
        // Missing dialog values are sent as defaults: a null root folder or minimum availability
        // as an empty string, and a null quality profile as 0.
        val rootFolderPath = request.rootFolderPath.orEmpty()
        val qualityProfileId = request.qualityProfileId ?: 0L
        // Tag ids are collapsed into a set, so a tag chosen twice is sent once.
        val submission = if (series) {
            gateway.addSeries(
                form,
                SonarrSeriesAddDraft(
                    rootFolderPath = rootFolderPath,
                    qualityProfileId = qualityProfileId,
                    languageProfileId = request.languageProfileId,
                    tags = request.tagIds.toSet(),
                    monitored = request.monitored,
                    searchOnAdd = request.searchOnAdd,
                ),
            )
        } else {
            gateway.addMovie(
                form,
                RadarrMovieAddDraft(
                    rootFolderPath = rootFolderPath,
                    qualityProfileId = qualityProfileId,
                    minimumAvailability = request.minimumAvailability.orEmpty(),
                    tags = request.tagIds.toSet(),
                    monitored = request.monitored,
                    searchOnAdd = request.searchOnAdd,
                ),
            )
        }
        // The submission's target names the added item for the caller to open.
        return submission.target
    }
}

/** The Arr add repository over the graph's registry. */
internal val AppGraph.discoveryRepository: ArrDiscoveryRepository
    get() = ArrDiscoveryRepository(registry)
