/*
 * Builds a two-section Compose hub: a requests section over Seerr services and cached request
 * entities, and a playback section that charts Tautulli insights. ServiceParityHubScreen keeps the
 * chosen section and composes only that section's surface. The requests surface remembers its
 * state as MutableState holders and hands the holders to a list builder and to
 * seerrRequestsSurfaceChooseMedia, which reach them through small read/write helpers, so every
 * writer changes the same state the surface renders. A media pick clears the old choices, loads
 * options and seasons in a coroutine, and drops the result if a newer pick replaced the media
 * first. Approve and decline go through a confirmation dialog before runRequestAction runs. Shared
 * helpers draw bar charts, choice rows, cards and status banners, and turn action outcomes into
 * messages.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.model.ActionOutcome
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.EntityValue
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.ui.AppDensitySemantics
import dev.calvelor.nzb720.core.ui.Nzb720Design
import dev.calvelor.nzb720.core.ui.NzbActionGroup
import dev.calvelor.nzb720.core.ui.NzbAlertDialog
import dev.calvelor.nzb720.core.ui.NzbBanner
import dev.calvelor.nzb720.core.ui.NzbCard
import dev.calvelor.nzb720.core.ui.NzbFeedbackKind
import dev.calvelor.nzb720.core.ui.NzbLinearProgressIndicator
import dev.calvelor.nzb720.core.ui.NzbOutlinedTextField
import dev.calvelor.nzb720.core.ui.NzbRegisterHeading
import dev.calvelor.nzb720.core.ui.NzbStatePanel
import dev.calvelor.nzb720.core.ui.NzbTextButton
import dev.calvelor.nzb720.features.monitoring.TautulliInsights
import dev.calvelor.nzb720.features.monitoring.homeStatBarDescription
import dev.calvelor.nzb720.features.monitoring.playbackBarDescription
import dev.calvelor.nzb720.features.settings.ConfiguredService
import dev.calvelor.nzb720.service.media.SeerrMedia
import dev.calvelor.nzb720.service.media.SeerrMediaType
import dev.calvelor.nzb720.service.media.SeerrProfileOption
import dev.calvelor.nzb720.service.media.SeerrRequestOptions
import dev.calvelor.nzb720.service.media.SeerrSeason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Hub screen entry point: an optional section picker above the surface of the selected section.
@Composable
fun ServiceParityHubScreen(
    graph: AppGraph,
    entities: List<EntitySnapshot>,
    services: List<ConfiguredService>,
    onOpenItem: (ItemRef) -> Unit,
    modifier: Modifier = Modifier,
    initialSection: ServiceHubSection = ServiceHubSection.REQUESTS,
    showSectionPicker: Boolean = true,
) {
    // The remember key is initialSection, so a new initialSection from the caller resets the tab,
    // while taps on the tabs persist across recompositions with the same key.
    var section by remember(initialSection) { mutableStateOf(initialSection) }
    Column(modifier = modifier.fillMaxSize()) {
        // With the picker hidden, nothing else writes section, so the screen stays on
        // initialSection.
        if (showSectionPicker) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each tab gets the current section and writes a new one back through onChange.
            item {
                RequestsSectionTab(
                    section = section,
                    onChange = { section = it },
                )
            }
            item {
                PlaybackSectionTab(
                    section = section,
                    onChange = { section = it },
                )
            }
        }
        }

        // Only the chosen surface is composed, so switching away drops that surface's remembered
        // state and it starts fresh on return.
        when (section) {
            ServiceHubSection.REQUESTS -> SeerrRequestsSurface(graph, entities, services, onOpenItem)
            ServiceHubSection.PLAYBACK -> TautulliChartsSurface(graph, services)
        }
    }
}

/**
 * Collects the service registry, keeps only Seerr services and REQUEST entities, remembers every
 * piece of editing state, and renders the list plus a confirmation dialog for a pending approve or
 * decline.
 */
@Composable
private fun SeerrRequestsSurface(
    graph: AppGraph,
    entities: List<EntitySnapshot>,
    services: List<ConfiguredService>,
    onOpenItem: (ItemRef) -> Unit,
) {
    // Kept as the State holder, not a delegated value, so it can be passed to the list builder and
    // read there through readRegistered.
    val registered = graph.registry.services.collectAsState()
    val seerrServices = services.filter { it.kind == ServiceKind.SEERR }
    val requests = entities.filter { it.ref.kind == ItemKind.REQUEST }
    // Coroutines launched in this scope are cancelled when this surface leaves composition, for
    // example on a section switch.
    val scope = rememberCoroutineScope()
    // Plain remember keeps these values across recompositions but not across activity recreation.
    // The holders rather than delegated values go to the list builder, so it reads and writes the
    // same state this surface renders.
    val selectedServiceIdState = remember { mutableStateOf<ServiceId?>(null) }
    var selectedServiceId by selectedServiceIdState
    val query = remember { mutableStateOf("") }
    val results = remember { mutableStateOf<List<SeerrMedia>>(emptyList()) }
    val selectedMedia = remember { mutableStateOf<SeerrMedia?>(null) }
    val seasons = remember { mutableStateOf<List<SeerrSeason>>(emptyList()) }
    val selectedSeasons = remember { mutableStateOf(setOf<Int>()) }
    val options = remember { mutableStateOf<SeerrRequestOptions?>(null) }
    val selectedServerId = remember { mutableStateOf<Long?>(null) }
    val selectedProfileId = remember { mutableStateOf<Long?>(null) }
    val rootFolder = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    // A non-null pair holds the request and action awaiting confirmation, and its presence alone
    // shows the dialog below.
    val pendingState = remember { mutableStateOf<Pair<ItemRef, ActionType>?>(null) }
    var pending by pendingState

    // Keep the selection pointing at one of the configured Seerr services.
    LaunchedEffect(seerrServices.map { it.serviceId }) {
        // Example: with services A and B and nothing selected, A is chosen. If A is later removed,
        // the keys change, the effect reruns and B is chosen. If no Seerr service remains, the
        // selection becomes null.
        if (selectedServiceId !in seerrServices.map { it.serviceId }) {
            selectedServiceId = seerrServices.firstOrNull()?.serviceId
        }
    }
    val design = Nzb720Design.current
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag(AppDensitySemantics.root("explore-requests")),
        contentPadding = PaddingValues(design.pageHorizontalPadding, design.pageVerticalPadding),
        verticalArrangement = Arrangement.spacedBy(design.sectionSpacing),
    ) {
        // The arguments are positional and must match the parameter order of
        // seerrRequestsSurfaceItems. selectedServerId and selectedProfileId share a type, and so
        // do query and rootFolder, so swapping either pair would still compile but would wire the
        // wrong state.
        seerrRequestsSurfaceItems(
            this, seerrServices, requests, services, messageState, scope, graph, registered, pendingState, onOpenItem,
            selectedServiceIdState, selectedMedia, results, query, loading, seasons, selectedSeasons, options,
            selectedServerId, selectedProfileId, rootFolder,
        )
    }
    // The pair is destructured into the request ref and the action type that the dialog confirms.
    pending?.let { (ref, type) ->
        NzbAlertDialog(
            onDismissRequest = { pending = null },
            confirmButton = {
                NzbTextButton(onClick = {
                    pending = null
                    scope.launch {
                        // pending is cleared before the launch so the dialog closes at once. Any
                        // text the callback receives goes into message and shows at the top of the
                        // list on the next recomposition.
                        runRequestAction(graph, ref, type, { message = it })
                    }
                }) { Text("Confirm") }
            },
            dismissButton = {
                NzbTextButton(onClick = { pending = null }) { Text("Cancel") }
            },

            title = { Text("Confirm ${type.name.lowercase()}") },
            text = { Text("This changes request ${ref.remoteId} on the selected Seerr server.") },
        )
    }
}

/**
 * These accessors let plain, non-composable functions read and write the remembered holders. Reads
 * made during composition or inside item content are still snapshot reads, so writes made through
 * the writers trigger recomposition.
 */
fun readRegistered(registered: State<Map<ServiceId, RegisteredService>>): Map<ServiceId, RegisteredService> = registered.value

fun readSelectedServiceId(selectedServiceId: MutableState<ServiceId?>): ServiceId? = selectedServiceId.value
fun writeSelectedServiceId(selectedServiceId: MutableState<ServiceId?>, value: ServiceId?) { selectedServiceId.value = value }

fun readQuery(query: MutableState<String>): String = query.value
fun writeQuery(query: MutableState<String>, value: String) { query.value = value }

fun readResults(results: MutableState<List<SeerrMedia>>): List<SeerrMedia> = results.value
fun writeResults(results: MutableState<List<SeerrMedia>>, value: List<SeerrMedia>) { results.value = value }

fun readSelectedMedia(selectedMedia: MutableState<SeerrMedia?>): SeerrMedia? = selectedMedia.value
fun writeSelectedMedia(selectedMedia: MutableState<SeerrMedia?>, value: SeerrMedia?) { selectedMedia.value = value }

fun readSeasons(seasons: MutableState<List<SeerrSeason>>): List<SeerrSeason> = seasons.value
/**
 * Private to this file, so seasons are written only by code in this file.
 */
private fun writeSeasons(seasons: MutableState<List<SeerrSeason>>, value: List<SeerrSeason>) { seasons.value = value }

fun readSelectedSeasons(selectedSeasons: MutableState<Set<Int>>): Set<Int> = selectedSeasons.value
fun writeSelectedSeasons(selectedSeasons: MutableState<Set<Int>>, value: Set<Int>) { selectedSeasons.value = value }

fun readOptions(options: MutableState<SeerrRequestOptions?>): SeerrRequestOptions? = options.value
/**
 * Private to this file, so options are written only by code in this file.
 */
private fun writeOptions(options: MutableState<SeerrRequestOptions?>, value: SeerrRequestOptions?) { options.value = value }

fun readSelectedServerId(selectedServerId: MutableState<Long?>): Long? = selectedServerId.value
fun writeSelectedServerId(selectedServerId: MutableState<Long?>, value: Long?) { selectedServerId.value = value }

fun readSelectedProfileId(selectedProfileId: MutableState<Long?>): Long? = selectedProfileId.value
fun writeSelectedProfileId(selectedProfileId: MutableState<Long?>, value: Long?) { selectedProfileId.value = value }

fun readRootFolder(rootFolder: MutableState<String>): String = rootFolder.value
fun writeRootFolder(rootFolder: MutableState<String>, value: String) { rootFolder.value = value }

fun readLoading(loading: MutableState<Boolean>): Boolean = loading.value
fun writeLoading(loading: MutableState<Boolean>, value: Boolean) { loading.value = value }

private fun readMessage(message: MutableState<String?>): String? = message.value
fun writeMessage(message: MutableState<String?>, value: String?) { message.value = value }

private fun readPending(pending: MutableState<Pair<ItemRef, ActionType>?>): Pair<ItemRef, ActionType>? = pending.value
fun writePending(pending: MutableState<Pair<ItemRef, ActionType>?>, value: Pair<ItemRef, ActionType>?) { pending.value = value }

/**
 * Picks a media result and loads its request choices. This requires a selected Seerr service;
 * without one it returns before touching any state.
 */
fun seerrRequestsSurfaceChooseMedia(scope: CoroutineScope, selectedServiceId: MutableState<ServiceId?>, selectedMedia: MutableState<SeerrMedia?>, seasons: MutableState<List<SeerrSeason>>, selectedSeasons: MutableState<Set<Int>>, options: MutableState<SeerrRequestOptions?>, selectedServerId: MutableState<Long?>, selectedProfileId: MutableState<Long?>, rootFolder: MutableState<String>, loading: MutableState<Boolean>, graph: AppGraph, message: MutableState<String?>, media: SeerrMedia) {
            val id = readSelectedServiceId(selectedServiceId) ?: return
            // The previous pick's seasons, options, server, profile and folder are cleared before
            // loading, so the editor never shows stale choices for the new media while the loads
            // run.
            writeSelectedMedia(selectedMedia, media); writeSeasons(seasons, emptyList()); writeSelectedSeasons(selectedSeasons, emptySet()); writeOptions(options, null); writeSelectedServerId(selectedServerId, null); writeSelectedProfileId(selectedProfileId, null); writeRootFolder(rootFolder, ""); writeLoading(loading, true)
            scope.launch {
                // The two loads run one after the other in the same coroutine. Movies skip the
                // season call and use an empty success in its place.
                val optionsResult = graph.repositories.loadSeerrRequestOptions(id, media.mediaType)
                val seasonsResult = if (media.mediaType == SeerrMediaType.TV) graph.repositories.loadSeerrSeasons(id, media.id) else Result.success(emptyList())
                // A newer pick owns the state now, so this stale result is dropped.
                val current = readSelectedMedia(selectedMedia)
                // The check is by identity. If another media was picked meanwhile, that pick's own
                // coroutine owns loading and this one leaves it alone. If the selection was
                // cleared to null, no other load will end, so loading is turned off here.
                if (current !== media) { if (current == null) writeLoading(loading, false); return@launch }
                writeLoading(loading, false)
                // The server marked default is preferred, then the first server. The profile is
                // that server's first profile, and the folder is its rootFolder or empty. With no
                // servers, both ids are null and the folder is empty.
                optionsResult.onSuccess {  loaded -> writeOptions(options, loaded); val first = loaded.servers.firstOrNull { server -> server.isDefault } ?: loaded.servers.firstOrNull(); writeSelectedServerId(selectedServerId, first?.id); writeSelectedProfileId(selectedProfileId, first?.profiles?.firstOrNull()?.id); writeRootFolder(rootFolder, first?.rootFolder.orEmpty()) }.onFailure {  writeMessage(message, "Could not load Seerr server and profile choices.") }
                // Only seasons numbered above zero become selectable. If both loads fail, this
                // season error overwrites the options error, so only one message is shown.
                seasonsResult.onSuccess {  loaded -> writeSeasons(seasons, loaded.filter { it.seasonNumber > 0 }) }.onFailure {  writeMessage(message, "Could not load selectable TV seasons.") }
            }
        }

/**
 * Appends items in a fixed order: an optional message, then either the empty state or the service
 * row, the heading and the cached requests.
 */
private fun seerrRequestsSurfaceItems(lazyColumn: LazyListScope, seerrServices: List<ConfiguredService>, requests: List<EntitySnapshot>, services: List<ConfiguredService>, message: MutableState<String?>, scope: CoroutineScope, graph: AppGraph, registered: State<Map<ServiceId, RegisteredService>>, pending: MutableState<Pair<ItemRef, ActionType>?>, onOpenItem: (ItemRef) -> Unit, selectedServiceId: MutableState<ServiceId?>, selectedMedia: MutableState<SeerrMedia?>, results: MutableState<List<SeerrMedia>>, query: MutableState<String>, loading: MutableState<Boolean>, seasons: MutableState<List<SeerrSeason>>, selectedSeasons: MutableState<Set<Int>>, options: MutableState<SeerrRequestOptions?>, selectedServerId: MutableState<Long?>, selectedProfileId: MutableState<Long?>, rootFolder: MutableState<String>) {
    val currentMessage = readMessage(message)
    if (currentMessage != null) {
        lazyColumn.item { seerrMessageItem(currentMessage = currentMessage) }
    }
    // With no Seerr service, neither the request heading nor the cached requests are listed, even
    // if request entities exist.
    if (seerrServices.isEmpty()) {
        lazyColumn.item {
            SettingsEmptyState("Seerr", "Add a Seerr service in Settings → Integrations to browse and create requests.")
        }
    } else {
        lazyColumn.item {
            seerrServicesRow(seerrServices = seerrServices, scope = scope, graph = graph, selectedServiceId = selectedServiceId, selectedMedia = selectedMedia, results = results, registered = registered, query = query, loading = loading, message = message, seasons = seasons, selectedSeasons = selectedSeasons, options = options, selectedServerId = selectedServerId, selectedProfileId = selectedProfileId, rootFolder = rootFolder)
        }
        lazyColumn.item {
            Text("Requests")
        }
        // For an empty list this adds the empty state, and the itemsIndexed call below then adds
        // nothing.
        if (requests.isEmpty()) {
            lazyColumn.item {
                SettingsEmptyState("Local Seerr cache", "No Seerr requests cached")
            }
        }
        // Combining service id and remote id keeps equal remote ids from different Seerr servers
        // apart. Lazy list keys must be unique, so two snapshots with the same pair would break
        // the list.
        val keyOfList = { _: Int, request: EntitySnapshot -> "${request.ref.serviceId}:${request.ref.remoteId}" }
        // Only the index is used here. The item content receives the whole list together with that
        // index.
        lazyColumn.itemsIndexed(requests, key = keyOfList) { index, _ ->
            seerrRequestItem(requests = requests, services = services, onOpenItem = onOpenItem, scope = scope, graph = graph, registered = registered, message = message, pending = pending, index = index)
        }
    }
}

/**
 * Stateless editor that emits straight into the caller's layout scope without its own container.
 * Every change goes back up through the callbacks, and nothing is stored here.
 */
@Composable
fun SeerrSelectionEditor(
    media: SeerrMedia,
    seasons: List<SeerrSeason>,
    selectedSeasons: Set<Int>,
    onSeasonChanged: (Int, Boolean) -> Unit,
    options: SeerrRequestOptions?,
    selectedServerId: Long?,
    onServerSelected: (Long?) -> Unit,
    selectedProfileId: Long?,
    onProfileSelected: (Long?) -> Unit,
    rootFolder: String,
    onRootFolderChanged: (String) -> Unit,
) {
    Text(media.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    if (media.mediaType == SeerrMediaType.TV) {
        Text("TV seasons", fontWeight = FontWeight.SemiBold)
        // The message stands in for the chips, and the empty row below still takes its place.
        if (seasons.isEmpty()) {
            Text("No selectable seasons were returned.")
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(seasons, key = { it.seasonNumber }) { season ->
                FilterChip(
                    selected = season.seasonNumber in selectedSeasons,
                    onClick = {
                        onSeasonChanged(season.seasonNumber, season.seasonNumber !in selectedSeasons)
                    },
                    label = {
                        Text(
                            season.episodeCount?.let { "${season.name} • $it episodes" }
                                ?: season.name,
                        )
                    },
                )
            }
        }
    }
    Text("Arr server", fontWeight = FontWeight.SemiBold)
    // Servers become id-and-name pairs. While options is null, the row is empty.
    ChoiceRow(
        options?.servers?.map { it.id to it.name }.orEmpty(),
        selectedServerId,
        onServerSelected,
    )
    // Profiles come only from the server whose id equals the selection. If no server is selected
    // or the id matches none, the profile row is empty.
    val profiles = options?.servers?.firstOrNull { it.id == selectedServerId }?.profiles.orEmpty()
    Text("Quality profile", fontWeight = FontWeight.SemiBold)
    ProfileChoiceRow(profiles, selectedProfileId, onProfileSelected)
    NzbOutlinedTextField(
        value = rootFolder,
        onValueChange = onRootFolderChanged,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Root folder") },
        singleLine = true,
    )
}

/**
 * Card for one cached request. It reads title, mediaType and arrId from the snapshot payload,
 * links to matching Sonarr or Radarr services, and offers approve and decline only when canMutate
 * is true.
 */
@Composable
internal fun ExistingRequestCard(
    register: Int,
    request: EntitySnapshot,
    services: List<ConfiguredService>,
    canMutate: Boolean,
    onOpenItem: (ItemRef) -> Unit,
    onAction: (ActionType) -> Unit,
) {
    // Without a text title, the card falls back to "Request" followed by the remote id.
    val title = (request.payload["title"] as? EntityValue.Text)?.value
        ?: "Request ${request.ref.remoteId.value}"
    val mediaType = (request.payload["mediaType"] as? EntityValue.Text)?.value
    val arrRemoteId = (request.payload["arrId"] as? EntityValue.Number)?.value?.toLong()
    // Any mediaType other than the TV wire value, including a missing one, is treated as Radarr.
    val arrKind = if (mediaType == SeerrMediaType.TV.wireValue) ServiceKind.SONARR else ServiceKind.RADARR
    NzbCard(onClick = { onOpenItem(request.ref) }, modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(Nzb720Design.current.cardPadding),
        ) {
            NzbRegisterHeading(register, title)
            Text(request.coarseState, color = MaterialTheme.colorScheme.secondary)
            // Offer a link to the matching Sonarr/Radarr item when the request carries an arr id.
            if (arrRemoteId != null) {
                // One button per configured service of the matching kind, each opening a series
                // (Sonarr) or movie (Radarr) ref whose remote id is the arr id as text. There are
                // no buttons when no such service is configured.
                services.filter { it.kind == arrKind }.forEach { service ->
                    NzbTextButton(
                        onClick = {
                            onOpenItem(
                                ItemRef(
                                    service.serviceId,
                                    if (arrKind == ServiceKind.SONARR) ItemKind.SERIES else ItemKind.MOVIE,
                                    RemoteId(arrRemoteId.toString()),
                                ),
                            )
                        },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) {
                        Text(service.presentationName())
                    }
                }
            }
            // The card only reports the chosen action through onAction and does not act on it
            // itself.
            if (canMutate) {
                NzbActionGroup {
                    NzbTextButton(onClick = { onAction(ActionType.APPROVE) }) { Text("Approve") }
                    NzbTextButton(onClick = { onAction(ActionType.DECLINE) }) { Text("Decline") }
                }
            }
        }
    }
}

// The Tautulli charts surface, which loads insights for the chosen service and lays
// them out in a lazy list.
@Composable
private fun TautulliChartsSurface(
    graph: AppGraph,
    services: List<ConfiguredService>,
) {
    // Loads insights for the chosen Tautulli service and range, and lays out a picker, the range
    // control, status and charts in a lazy list.
    val registered by graph.registry.services.collectAsState()
    val tautulli = services.filter { it.kind == ServiceKind.TAUTULLI }
    var selectedServiceId by remember { mutableStateOf<ServiceId?>(null) }
    // The chart range starts at 30 days and is changed only through the days control.
    var days by remember { mutableIntStateOf(30) }
    var insights by remember { mutableStateOf<TautulliInsights?>(null) }
    var loading by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(tautulli.map { it.serviceId }) {
        if (selectedServiceId !in tautulli.map { it.serviceId }) {
            selectedServiceId = tautulli.firstOrNull()?.serviceId
        }
    }
    // The effect restarts when the service, the range or that service's capabilities change, and a
    // restart cancels any load still in progress.
    LaunchedEffect(selectedServiceId, days, registered[selectedServiceId]?.capabilities) {
        val id = selectedServiceId ?: return@LaunchedEffect
        val capabilities = registered[id]?.capabilities.orEmpty()
        val available = capabilities.filter { it.available }.map { it.key }
        // Both capabilities must be available. A connection that offers only plays-by-date gets
        // the unavailable message and no load is made.
        val canChart = available.containsAll(setOf("plays-by-date", "home-stats"))
        if (!canChart) {
            insights = null
            message = "Tautulli chart support is unavailable for this connection."
            return@LaunchedEffect
        }
        loading = true
        // On success the insights replace the old ones and the message is cleared. On failure the
        // old insights are removed.
        graph.repositories.loadTautulliInsights(id, days)
            .onSuccess {
                insights = it
                message = null
            }
            .onFailure {
                insights = null
                message = "Could not load Tautulli charts."
            }
        loading = false
    }

    val design = Nzb720Design.current
    // With no Tautulli service, the selection is null, so the effect above returns without loading
    // and only the empty state is drawn.
    if (tautulli.isEmpty()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag(AppDensitySemantics.root("explore-playback")),
            contentPadding = PaddingValues(design.pageHorizontalPadding, design.pageVerticalPadding),
            verticalArrangement = Arrangement.spacedBy(design.sectionSpacing),
        ) {
            item { ServiceEmptyState("Connect Tautulli", "Playback charts need a configured Tautulli service.", Modifier.testTag("explore-playback-state")) }
        }
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag(AppDensitySemantics.root("explore-playback")),
        contentPadding = PaddingValues(design.pageHorizontalPadding, design.pageVerticalPadding),
        verticalArrangement = Arrangement.spacedBy(design.sectionSpacing),
    ) {
        item { TautulliServicePicker(services = tautulli, selectedServiceId = selectedServiceId, onSelect = { selectedServiceId = it }) }
        item { TautulliDaysControl(days = days, onDaysChange = { days = it }) }
        // The old insights are not cleared when a load starts, so the loading item appears above
        // the previous charts until the new result arrives.
        if (loading) item { LoadingState() }
        message?.let { item { TautulliMessage(it) } }
        insights?.let { value ->
            item { TautulliInsightsSummary(value) }
            item { TautulliInsightsDetail(value) }
        }
    }
}

/**
 * Draws one labelled bar per day, with each bar's length relative to the busiest day.
 */
@Composable
internal fun PlaybackChart(data: TautulliInsights) {
    // Largest value scales the bars; never below 1 so the division stays defined.
    val max = data.plays.maxOfOrNull { it.totalPlays }?.coerceAtLeast(1L) ?: 1L
    CapabilityCard(title = "Daily plays · ${data.days} days") {
        if (data.plays.isEmpty()) Text("No playback points returned for this range.")
        data.plays.forEach { point ->
            val description = playbackBarDescription(point)
            Text(description)
            // The bar gets the same text as its visible label, so screen readers announce the
            // values.
            NzbLinearProgressIndicator(
                progress = { point.totalPlays.toFloat() / max },
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = description },
            )
        }
    }
}

/**
 * Draws one labelled bar per home statistic, scaled by its rowCount against the largest rowCount.
 */
@Composable
internal fun HomeStatsChart(data: TautulliInsights) {
    // Largest value scales the bars; never below 1 so the division stays defined.
    val max = data.homeStats.maxOfOrNull { it.rowCount }?.coerceAtLeast(1) ?: 1
    CapabilityCard(title = "Home statistics") {
        if (data.homeStats.isEmpty()) Text("No home statistics returned.")
        data.homeStats.forEach { stat ->
            val description = homeStatBarDescription(stat)
            Text(description)
            NzbLinearProgressIndicator(
                progress = { stat.rowCount.toFloat() / max },
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = description },
            )
        }
    }
}

/**
 * The button for the selected service is disabled, so only a different service can be picked. The
 * keys use serviceId values, which must be unique in the list.
 */
@Composable
internal fun ServiceChoices(
    services: List<ConfiguredService>,
    selected: ServiceId?,
    modifier: Modifier = Modifier,
    onSelected: (ServiceId) -> Unit,
) {
    LazyRow(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(services, key = { it.serviceId.value }) { service ->
            Button(
                onClick = { onSelected(service.serviceId) },
                enabled = service.serviceId != selected,
                modifier = Modifier.semantics {
                    contentDescription = "Select complementary service ${service.presentationName()}"
                },
            ) {
                Text(service.presentationName())
            }
        }
    }
}

/**
 * Each choice is plain clickable text, and the selected id is shown in bold. No choice is bold
 * when selected is null or matches no id. The ids are used as list keys, so they must be unique.
 */
@Composable
private fun ChoiceRow(
    choices: List<Pair<Long, String>>,
    selected: Long?,
    onSelected: (Long) -> Unit,
) {
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(choices, key = { it.first }) { (id, label) ->
            Text(
                text = label,
                fontWeight = if (id == selected) FontWeight.Bold else null,
                modifier = Modifier.clickable { onSelected(id) },
            )
        }
    }
}

/**
 * Reuses ChoiceRow for profiles by turning each profile into an id-and-name pair.
 */
@Composable
private fun ProfileChoiceRow(profiles: List<SeerrProfileOption>, selected: Long?, onSelected: (Long) -> Unit) =
    ChoiceRow(profiles.map { it.id to it.name }, selected, onSelected)

/**
 * Wraps content in a full-width padded card whose heading is always drawn at register 1.
 */
@Composable
internal fun CapabilityCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    NzbCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(Nzb720Design.current.cardPadding),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            NzbRegisterHeading(1, title)
            content()
        }
    }
}

/**
 * Chooses a feedback style from the message text alone, so the wording of each message decides how
 * it is shown.
 */
@Composable
internal fun HubMessage(message: String) {
    // Messages that mention an accepted, completed or submitted action count as success.
    val success = message.contains("accepted", ignoreCase = true) || message.contains("completed", ignoreCase = true) || message.contains("submitted", ignoreCase = true)
    // The "No " prefix is checked first. Example: "No Seerr requests cached" becomes an
    // empty-state panel, while "The request action completed." becomes a success banner and "The
    // request action failed." an error banner.
    if (message.startsWith("No ", ignoreCase = true)) {
        NzbStatePanel(kind = NzbFeedbackKind.EMPTY, title = "No results", message = message)
    } else {
        NzbBanner(
            kind = if (success) NzbFeedbackKind.SUCCESS else NzbFeedbackKind.ERROR,
            title = if (success) "Server operation complete" else "Server operation needs attention",
            message = message,
        )
    }
}

/**
 * Turns an action result into hub text. The accepted and completed wordings contain the words
 * HubMessage treats as success.
 */
internal fun ActionResult.hubActionMessage(): String = when (outcome) {
    ActionOutcome.ACCEPTED -> "The server accepted the request action."
    ActionOutcome.COMPLETED -> "The request action completed."
    // A failure's safeMessage is used when present, otherwise a generic failure sentence.
    ActionOutcome.REJECTED, ActionOutcome.FAILED, ActionOutcome.UNKNOWN -> failure?.safeMessage ?: "The request action failed."
}
