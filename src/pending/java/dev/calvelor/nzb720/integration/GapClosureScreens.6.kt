/*
 * Drives the Explore screen from the app graph. refreshWatching turns each qualifying Trakt
 * service into a profile, marks the shared ExploreUiState RUNNING, then refreshes every profile in
 * a coroutine and folds the snapshots into the watching fields with an IDLE, PARTIAL or ERROR
 * verdict. IntegratedExploreRoute owns that state and the remembered holders behind the detail and
 * add sheets, restarts discovery and watching when the service list or the Watching Now preference
 * changes, and turns each ExploreUiEvent into a state edit or launched work. Detail loads, Trakt
 * actions and library adds all run on one remembered scope and write back into the same holders.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.features.explore.ExploreRefreshState
import dev.calvelor.nzb720.features.explore.ExploreUiEvent
import dev.calvelor.nzb720.features.explore.ExploreUiState
import dev.calvelor.nzb720.features.explore.WatchingNowUiProfile
import dev.calvelor.nzb720.features.settings.ConfiguredService
import dev.calvelor.nzb720.features.settings.ConfiguredServiceLinkRole
import dev.calvelor.nzb720.service.discovery.TmdbBrowseSection
import dev.calvelor.nzb720.service.discovery.TmdbMedia
import dev.calvelor.nzb720.service.discovery.TmdbMediaType
import dev.calvelor.nzb720.service.discovery.TraktWatchingLoadResult
import dev.calvelor.nzb720.service.discovery.TraktWatchingNowRepository
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Called from the effect, from the RefreshWatchingNow event and after a successful add. It returns
 * at once; the launched coroutine writes results into state later, so callers see no change before
 * it returns except RUNNING or the cleared fields.
 */
private fun refreshWatching(
    scope: CoroutineScope,
    state: MutableState<ExploreUiState>,
    services: List<ConfiguredService>,
    graph: AppGraph,
) {
    // Guards against overlapping refreshes. RUNNING is set below before the coroutine starts, so a
    // second call while one is in flight returns here. When no profiles qualify, the state never
    // becomes RUNNING.
    if (state.value.watchingRefreshState == ExploreRefreshState.RUNNING) return

    // Only TRAKT services qualify, and only if they have a registered adapter and a username
    // matching 1–80 of `[A-Za-z0-9._-]`.
    val profiles = services
        .filter { it.kind == ServiceKind.TRAKT }
        .mapNotNull { service ->
            val adapter = graph.registry.traktAdapter(service.serviceId) ?: return@mapNotNull null
            // Profiles whose username is not a plain Trakt slug are skipped.
            val userId = adapter.username?.takeIf { Regex("[A-Za-z0-9._-]{1,80}").matches(it) }
                ?: return@mapNotNull null
            // A new repository is built per profile on every refresh. All of them share the
            // graph's discovery cache and keys.
            val repository = TraktWatchingNowRepository(
                client = adapter.client,
                cache = graph.discoveryCache,
                keys = graph.discoveryCacheKeys,
            )
            // Only the first RADARR link and the first SONARR link of a service are used. Either
            // target is null when no such link exists.
            TraktWatchingProfile(
                profileId = service.serviceId,
                username = userId,
                repository = repository,
                arrRadarrTargetId = service.links
                    .firstOrNull { it.role == ConfiguredServiceLinkRole.RADARR }
                    ?.targetServiceId,
                arrSonarrTargetId = service.links
                    .firstOrNull { it.role == ConfiguredServiceLinkRole.SONARR }
                    ?.targetServiceId,
            )
        }

    // No usable Trakt profile is treated as "nothing to show" rather than an error. Any earlier
    // watching data is cleared.
    if (profiles.isEmpty()) {
        // Clearing all five watching fields together leaves no first-profile card or match behind
        // after the last usable Trakt service goes away.
        state.value = state.value.copy(
            watching = null,
            watchingMatch = null,
            watchingProfiles = emptyList(),
            watchingRefreshState = ExploreRefreshState.IDLE,
            watchingErrorMessage = null,
        )
        // No coroutine is launched on this path.
        return
    }

    // Must happen before launch so the RUNNING guard above sees it on a repeated call.
    state.value = state.value.copy(
        watchingRefreshState = ExploreRefreshState.RUNNING,
        watchingErrorMessage = null,
    )

    // Runs on the caller's scope, not the LaunchedEffect's. Restarting the effect therefore does
    // not cancel a refresh that is already in flight.
    scope.launch {
        // profiles was fixed before launch, so service edits made during this refresh do not
        // affect it.
        val snapshots = try {
            // A fresh discovery repository wraps the profiles for each refresh, with
            // graph.repositories as its library source.
            WatchingNowDiscoveryRepository(
                profiles = profiles,
                librarySource = graph.repositories,
            ).refresh()
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the coroutine stops when its scope is cancelled. Any
            // other exception becomes null and is reported as ERROR below.
            throw cancelled
        } catch (_: Exception) {
            // Any non-cancellation exception from refresh lands here; its message is never shown,
            // only the fixed text below.
            null
        }

        // Null only when refresh() threw.
        if (snapshots == null) {
            // Only the state and message change; watching, watchingMatch and watchingProfiles keep
            // their last values, so the screen can still show them beside the error.
            state.value = state.value.copy(
                watchingRefreshState = ExploreRefreshState.ERROR,
                watchingErrorMessage = "Watching Now could not be refreshed safely.",
            )
            // Ends this coroutine; refreshWatching itself returned before the refresh began.
            return@launch
        }

        // A failure while mapping the snapshots is reported the same way as a failed refresh.
        try {
            // Available and Unavailable both carry a value, so every snapshot yields a UI profile,
            // failed ones included; uiProfiles is therefore as long as snapshots and in the same
            // order, which the first-profile fields below rely on.
            val uiProfiles = snapshots.map { snapshot ->
                WatchingNowUiProfile(
                    profileId = snapshot.profileId,
                    result = when (val result = snapshot.result) {
                        is TraktWatchingLoadResult.Available -> result.value
                        is TraktWatchingLoadResult.Unavailable -> result.value
                    },
                    match = snapshot.match,
                )
            }
            // Counts an Available result with a refreshFailure as failed, and every Unavailable
            // result as failed. With 3 snapshots: 0 failed gives IDLE, 1 failed gives PARTIAL, and
            // 3 failed gives ERROR. An empty list hits `failed == 0` first and is IDLE.
            val failed = snapshots.count { snapshot ->
                when (val result = snapshot.result) {
                    is TraktWatchingLoadResult.Available -> result.refreshFailure != null
                    is TraktWatchingLoadResult.Unavailable -> true
                }
            }
            // The first profile's result and match fill the single-profile fields. The full list
            // goes to watchingProfiles.
            state.value = state.value.copy(
                watching = uiProfiles.firstOrNull()?.result,
                watchingMatch = uiProfiles.firstOrNull()?.match,
                watchingProfiles = uiProfiles,
                watchingRefreshState = when {
                    failed == 0 -> ExploreRefreshState.IDLE
                    // Compared with snapshots.size, so the verdict follows what refresh returned
                    // rather than how many profiles were built.
                    failed < snapshots.size -> ExploreRefreshState.PARTIAL
                    else -> ExploreRefreshState.ERROR
                },
                watchingErrorMessage = if (failed == snapshots.size && uiProfiles.isEmpty()) {
                    "The configured Trakt profile could not be reached."
                } else {
                    null
                },
            )
        } catch (cancelled: CancellationException) {
            // Cancellation here also stops the coroutine rather than showing ERROR.
            throw cancelled
        } catch (_: Exception) {
            // As with a failed refresh, the earlier watching data is kept and only the state and
            // message change.
            state.value = state.value.copy(
                watchingRefreshState = ExploreRefreshState.ERROR,
                watchingErrorMessage = "Watching Now could not be refreshed safely.",
            )
        }
    }
}

/** Explore screen wired to discovery refresh, TMDB detail, Trakt actions and library adds. */
@Composable
private fun IntegratedExploreRoute(
    onOpenItem: (ItemRef) -> Unit,
) {
    // The app graph supplies the registry, repositories, preferences and discovery cache used
    // throughout this route.
    val graph = LocalAppGraph.current
    // One remembered scope runs every launch in this route, including those started by
    // refreshWatching; it is cancelled when the route leaves composition, which stops work still
    // running.
    val scope = rememberCoroutineScope()
    // Starts empty, so the first effect run may see no services until the flow emits.
    val services by settingsServices(graph.repositories).collectAsState(initial = emptyList())
    // The stored flag is read through a map over the preferences flow; a missing key falls back to
    // the same default used as the initial value, so the first frame and an unset preference
    // agree. Collection pauses while the lifecycle is below STARTED.
    val watchingNowEnabled by graph.preferences.preferences
        .map { preferences ->
            preferences[PreferenceKeys.WATCHING_NOW_ENABLED] ?: PreferenceDefaults.WATCHING_NOW_ENABLED
        }
        .collectAsStateWithLifecycle(initialValue = PreferenceDefaults.WATCHING_NOW_ENABLED)
    // These are held with remember, so they reset when the route leaves composition.
    val state = remember { mutableStateOf(ExploreUiState()) }
    // The item whose detail sheet is open; while it is non-null, detailSheet is passed a
    // composable, otherwise null.
    val pendingDetail = remember { mutableStateOf<TmdbMedia?>(null) }
    // Set by a successful detail load and cleared on each new open or dismiss; gives the sheet its
    // detail and add action.
    val detailBundle = remember { mutableStateOf<TmdbDetailBundle?>(null) }
    // Loading text, an error text, or null once detail has loaded.
    val detailMessage = remember { mutableStateOf<String?>(null) }
    // The item the add sheet is for; while it is non-null, addSheet is passed a composable. The
    // AddToLibrary event, the detail sheet's add and Watching Now actions all set it.
    val pendingAdd = remember { mutableStateOf<TmdbMedia?>(null) }
    // The target picked in the add sheet or by a Watching Now action; every prepareArrAdd result
    // is compared with it before being kept, and dismissing the sheet resets it to null.
    val selectedTarget = remember { mutableStateOf<ServiceId?>(null) }
    // The add prepared for the selected target. While it is null, Confirm returns without doing
    // anything, and it is reset whenever the target changes, an add succeeds or the item is
    // already present.
    val preparation = remember { mutableStateOf<ArrAddPreparation?>(null) }
    // Reason from the last failed add; cleared when the sheet opens, when it is dismissed, and
    // before each new outcome is shown.
    val addError = remember { mutableStateOf<String?>(null) }

    // Restarts only when a service's id, kind or credentials change, or when the toggle flips.
    // Edits to other service fields, such as links, do not re-run the refresh.
    LaunchedEffect(
        services.map { Triple(it.serviceId, it.kind.name, it.credentials) },
        watchingNowEnabled,
    ) {
        // With the feature on, discovery and then watching are started from here; the effect body
        // itself does not wait for the Trakt results.
        if (watchingNowEnabled) {
            refreshDiscovery(scope, services, graph, state)
            refreshWatching(scope, state, services, graph)
        } else {
            // Turning the feature off clears discovery, watching and the local library match
            // together. The screen then shows no stale results.
            state.value = state.value.copy(
                discovery = null,
                discoveryState = ExploreRefreshState.IDLE,
                discoveryMessage = null,
                watching = null,
                watchingMatch = null,
                watchingProfiles = emptyList(),
                watchingRefreshState = ExploreRefreshState.IDLE,
                watchingErrorMessage = null,
                localLibraryMatch = null,
            )
        }
    }

    // Events are handled inline on each call. Handlers that only change inputs copy state;
    // handlers that load data post progress text first, then launch on scope and write results
    // back into state or the remembered holders.
    ExploreRoute(
        state = state.value,
        onEvent = { event ->
            when (event) {
                // Query, media type and section changes only reset the page and message; a refresh
                // is started by this event.
                ExploreUiEvent.RefreshDiscovery -> refreshDiscovery(scope, services, graph, state)
                is ExploreUiEvent.DiscoveryQueryChanged -> state.value = state.value.copy(
                    discoveryQuery = event.query,
                    discoveryPage = 1,
                    discoveryMessage = null,
                )
                is ExploreUiEvent.DiscoveryMediaTypeChanged -> state.value = state.value.copy(
                    discoveryMediaType = event.mediaType,
                    discoverySection = when {
                        // When switching to TV, the movie-only sections NOW_PLAYING and UPCOMING
                        // fall back to POPULAR. When switching to movies, AIRING_TODAY falls back
                        // to POPULAR. Any other section is kept.
                        event.mediaType == TmdbMediaType.TV && state.value.discoverySection in
                            listOf(TmdbBrowseSection.NOW_PLAYING, TmdbBrowseSection.UPCOMING) ->
                            TmdbBrowseSection.POPULAR
                        // The section is chosen in the same copy as the media type, so this event
                        // never leaves TV paired with a movie-only section.
                        event.mediaType == TmdbMediaType.MOVIE &&
                            state.value.discoverySection == TmdbBrowseSection.AIRING_TODAY ->
                            TmdbBrowseSection.POPULAR
                        else -> state.value.discoverySection
                    },
                    discoveryPage = 1,
                    discoveryMessage = null,
                )
                is ExploreUiEvent.DiscoverySectionChanged ->
                    state.value = state.value.copy(
                        discoverySection = event.section,
                        discoveryPage = 1,
                        discoveryMessage = null,
                    )
                is ExploreUiEvent.LoadDiscoveryPage ->
                    refreshDiscovery(scope, services, graph, state, event.page, append = true)
                is ExploreUiEvent.OpenTmdbDetail -> {
                    // The previous detail is dropped first, so an earlier item's bundle is never
                    // shown under the new one.
                    pendingDetail.value = event.item
                    detailBundle.value = null
                    // This text stays in the sheet until the launched load succeeds or fails; a
                    // failure replaces it with the error text rather than clearing it.
                    detailMessage.value = "Loading TMDB detail…"
                    // The adapter is looked up inside the coroutine from the services list this
                    // handler reads.
                    scope.launch {
                        // Uses the first TMDB service, and only if it has credentials. Otherwise
                        // the check below fails with the "not configured" message.
                        val adapter = services
                            .firstOrNull { it.kind == ServiceKind.TMDB }
                            ?.takeIf { it.credentials != null }
                            ?.serviceId
                            ?.let(graph.registry::tmdbAdapter)
                        // runCatching also catches the failed check and the missing-id error, so
                        // both reach the sheet as detailMessage text; the check message is shown
                        // exactly as written.
                        runCatching {
                            check(adapter != null) { "TMDB is not configured." }
                            // Library hints are fetched fresh on each open and passed with the
                            // TMDB id and media type; an item without a TMDB id fails through the
                            // error call before the hints are read.
                            resolveTmdbDetailWithAddAction(
                                discovery = adapter.discovery,
                                mediaId = event.item.tmdbId ?: error("Missing TMDB id."),
                                mediaType = event.item.mediaType,
                                libraries = graph.repositories.getLibraryHints(),
                            )
                        }.onSuccess {
                            // The bundle feeds both the sheet's detail and its addAction.
                            detailBundle.value = it
                            // Clearing the loading text leaves only the detail for the sheet.
                            detailMessage.value = null
                        }.onFailure {
                            // A failure without a message falls back to the generic text.
                            detailMessage.value = it.message ?: "Could not load TMDB detail."
                        }
                    }
                }
                // The same entry point as the effect, so the RUNNING guard also turns a repeated
                // tap into a no-op.
                ExploreUiEvent.RefreshWatchingNow -> refreshWatching(scope, state, services, graph)
                is ExploreUiEvent.TraktSync -> {
                    // This progress text stays until the launched coroutine writes the outcome
                    // over it, which happens on every path.
                    state.value = state.value.copy(
                        traktActionMessage = "Sending OAuth-authenticated Trakt action…",
                    )
                    // The lookup and the action both run in this coroutine, so the handler returns
                    // right after posting the progress text.
                    scope.launch {
                        // The adapter is looked up from the action's own service id, not from the
                        // list of configured services.
                        val adapter = graph.registry.traktAdapter(event.action.serviceId)
                        // A single copy replaces the progress text with either the missing-adapter
                        // text or the action's result message, so no intermediate state is shown.
                        state.value = state.value.copy(
                            traktActionMessage =
                                if (adapter == null) {
                                    "Configured Trakt OAuth tokens are unavailable."
                                } else {
                                    // A new sync adapter wraps the client for each action. Every
                                    // result kind maps to one message: Partial and Failure carry
                                    // it directly, the other four inside their value.
                                    when (
                                        val result = TraktSyncAdapter(adapter.client)
                                            .perform(event.action)
                                    ) {
                                        is TraktSyncPerformResult.Success -> result.value.message
                                        is TraktSyncPerformResult.Partial -> result.message
                                        is TraktSyncPerformResult.Unsupported -> result.value.message
                                        is TraktSyncPerformResult.AuthenticationRequired ->
                                            result.value.message
                                        is TraktSyncPerformResult.MappingRequired ->
                                            result.value.message
                                        is TraktSyncPerformResult.Failure -> result.message
                                    }
                                },
                        )
                    }
                }
                is ExploreUiEvent.AddToLibrary -> {
                    // Opening the add sheet resets the target, preparation and error from any
                    // earlier add.
                    pendingAdd.value = event.item
                    selectedTarget.value = null
                    preparation.value = null
                    addError.value = null
                }
                is ExploreUiEvent.OpenLibrary -> when (val action = event.match.action) {
                    is WatchingNowAction.OpenLibrary -> onOpenItem(action.target)
                    is WatchingNowAction.AddToRadarr -> {
                        // Only the id, type and title are known here. Every other positional field
                        // is null or empty.
                        pendingAdd.value = TmdbMedia(
                            action.tmdbId,
                            TmdbMediaType.MOVIE,
                            event.watching.title,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            emptyList(),
                        )
                        // Set before launching so the check after prepareArrAdd matches, unless
                        // the user picks another target meanwhile.
                        selectedTarget.value = action.targetServiceId
                        // Clears the previous target's preparation, so Confirm does nothing until
                        // the Radarr preparation for this target arrives.
                        preparation.value = null
                        // The launched preparation sends a Radarr request with this TMDB id,
                        // monitoring on, a search for the movie on add and no tags.
                        scope.launch {
                            val prepared = prepareArrAdd(
                                registry = graph.registry,
                                serviceId = action.targetServiceId,
                                requestJson = ArrDiscoveryRequestBuilder.radarrRequest(
                                    tmdbId = action.tmdbId,
                                    rootFolderPath = "",
                                    qualityProfileId = 0,
                                    monitored = true,
                                    searchForMovie = true,
                                    tags = emptyList(),
                                ),
                            )
                            // Results for a target the user has since changed are dropped.
                            if (selectedTarget.value == action.targetServiceId) {
                                preparation.value = prepared
                            }
                        }
                    }
                    is WatchingNowAction.AddToSonarr -> {
                        // When the watching item has no TMDB id, the TVDB id fills the id slot of
                        // this TmdbMedia.
                        pendingAdd.value = TmdbMedia(
                            event.watching.tmdbId?.toLong() ?: action.tvdbId,
                            TmdbMediaType.TV,
                            event.watching.seriesTitle ?: event.watching.title,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            emptyList(),
                        )
                        // Set before launching so the check after prepareArrAdd matches, unless
                        // the user picks another target meanwhile.
                        selectedTarget.value = action.targetServiceId
                        // Clears the previous target's preparation before the Sonarr one is built.
                        preparation.value = null
                        // The launched preparation sends a Sonarr request with the TVDB id, not
                        // the id placed in pendingAdd, plus the action's seasons, the STANDARD
                        // series type, monitoring and a missing-episode search.
                        scope.launch {
                            val prepared = prepareArrAdd(
                                registry = graph.registry,
                                serviceId = action.targetServiceId,
                                requestJson = ArrDiscoveryRequestBuilder.sonarrRequest(
                                    tvdbId = action.tvdbId,
                                    rootFolderPath = "",
                                    qualityProfileId = 0,
                                    monitored = true,
                                    searchForMissingEpisodes = true,
                                    tags = emptyList(),
                                    seriesType = ArrSeriesType.STANDARD,
                                    seasons = action.seasons,
                                ),
                            )
                            // Results for a target the user has since changed are dropped.
                            if (selectedTarget.value == action.targetServiceId) {
                                preparation.value = prepared
                            }
                        }
                    }
                    // A match without an action does nothing.
                    null -> Unit
                }
            }
        },
        detailSheet = pendingDetail.value?.let { selected ->
            {
                // onAdd sets pendingAdd to the same item, so the add sheet opens while
                // pendingDetail keeps the detail sheet set.
                TmdbDetailSheet(
                    item = selected,
                    detail = detailBundle.value?.detail,
                    message = detailMessage.value,
                    onDismiss = {
                        pendingDetail.value = null
                        detailBundle.value = null
                        detailMessage.value = null
                    },
                    addAction = detailBundle.value?.addAction,
                    onAdd = { pendingAdd.value = selected },
                )
            }
        },
        addSheet = pendingAdd.value?.let { selected ->
            {
                // The add sheet is composed only while pendingAdd is set. It reads target,
                // preparation and error from the remembered holders, so each write from a launched
                // coroutine recomposes it with the new values.
                AddToLibrarySheet(
                    item = selected,
                    preparation = preparation.value,
                    selectedTargetId = selectedTarget.value,
                    error = addError.value,
                    onTargetSelected = { targetId ->
                        selectedTarget.value = targetId
                        preparation.value = null
                        scope.launch {
                            // arrRequestFor builds the request from the selected item; the same
                            // launch-and-compare pattern as the Watching Now adds keeps only the
                            // latest target's result.
                            val prepared = prepareArrAdd(
                                registry = graph.registry,
                                serviceId = targetId,
                                requestJson = arrRequestFor(selected),
                            )
                            // Results for a target the user has since changed are dropped.
                            if (selectedTarget.value == targetId) {
                                preparation.value = prepared
                            }
                        }
                    },
                    onConfirm = {
                        val prepared = preparation.value ?: return@AddToLibrarySheet
                        scope.launch {
                            // The outcome is shown in addState whatever it is. Only Failed also
                            // sets addError.
                            val outcome = execute(graph.registry, prepared)
                            // Clears any earlier error before the new outcome is shown, so a
                            // success does not leave an old failure visible.
                            addError.value = null
                            // Added names Radarr or Sonarr and falls back to the enum name for any
                            // other kind, e.g. "Added to Radarr (service 12)."; AlreadyPresent
                            // uses the lowercase enum name instead, e.g. radarr.
                            state.value = state.value.copy(
                                addState = when (outcome) {
                                    is ArrAddOutcome.Added -> "Added to ${when (outcome.kind) {
                                        ServiceKind.RADARR -> "Radarr"
                                        ServiceKind.SONARR -> "Sonarr"
                                        else -> outcome.kind.name
                                    }} (service ${outcome.remoteId})."
                                    is ArrAddOutcome.AlreadyPresent ->
                                        "Already present in ${outcome.kind.name.lowercase()} as service ${outcome.remoteId}."
                                    is ArrAddOutcome.Failed -> outcome.reason
                                },
                            )
                            // Added closes the sheet, requests a provider sync and refreshes both
                            // lists so the new item shows up. AlreadyPresent clears the
                            // preparation, so Confirm does nothing until a target is chosen again.
                            // Failed keeps the sheet open with the reason shown.
                            when (outcome) {
                                is ArrAddOutcome.Added -> {
                                    // Closing the sheet first keeps a second Confirm from
                                    // re-sending the same preparation.
                                    pendingAdd.value = null
                                    // Clearing preparation too means a reopened sheet starts with
                                    // no prepared add.
                                    preparation.value = null
                                    // A provider sync is requested with null before the two lists
                                    // are refreshed.
                                    graph.requestProviderSync(null)
                                    // Both refreshes use the current services list, and the
                                    // RUNNING guard still applies to the watching one.
                                    refreshDiscovery(scope, services, graph, state)
                                    refreshWatching(scope, state, services, graph)
                                }
                                is ArrAddOutcome.AlreadyPresent -> preparation.value = null
                                is ArrAddOutcome.Failed -> addError.value = outcome.reason
                            }
                        }
                    },
                    onOpenItem = { item ->
                        pendingAdd.value = null
                        onOpenItem(item)
                    },
                    onDismiss = {
                        pendingAdd.value = null
                        selectedTarget.value = null
                        preparation.value = null
                        addError.value = null
                    },
                )
            }
        },
    )
}
