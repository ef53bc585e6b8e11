package dev.calvelor.nzb720.integration

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.service.media.SeerrMedia
import dev.calvelor.nzb720.service.media.SeerrMediaType
import dev.calvelor.nzb720.service.media.SeerrRequestOptions
import dev.calvelor.nzb720.service.media.SeerrSeason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
private fun writeSeasons(seasons: MutableState<List<SeerrSeason>>, value: List<SeerrSeason>) { seasons.value = value }

fun readSelectedSeasons(selectedSeasons: MutableState<Set<Int>>): Set<Int> = selectedSeasons.value
fun writeSelectedSeasons(selectedSeasons: MutableState<Set<Int>>, value: Set<Int>) { selectedSeasons.value = value }

fun readOptions(options: MutableState<SeerrRequestOptions?>): SeerrRequestOptions? = options.value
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
 * Selects media for a new request and loads its server/profile options and, for TV, its seasons
 * into the given state.
 */
fun seerrRequestsSurfaceChooseMedia(scope: CoroutineScope, selectedServiceId: MutableState<ServiceId?>, selectedMedia: MutableState<SeerrMedia?>, seasons: MutableState<List<SeerrSeason>>, selectedSeasons: MutableState<Set<Int>>, options: MutableState<SeerrRequestOptions?>, selectedServerId: MutableState<Long?>, selectedProfileId: MutableState<Long?>, rootFolder: MutableState<String>, loading: MutableState<Boolean>, graph: AppGraph, message: MutableState<String?>, media: SeerrMedia) {
            // With no service selected, nothing is reset and nothing is loaded.
            val id = readSelectedServiceId(selectedServiceId) ?: return
            // Clear everything tied to the previous media before loading, so its seasons, server,
            // profile or root folder never show against the new pick while the requests run.
            writeSelectedMedia(selectedMedia, media); writeSeasons(seasons, emptyList()); writeSelectedSeasons(selectedSeasons, emptySet()); writeOptions(options, null); writeSelectedServerId(selectedServerId, null); writeSelectedProfileId(selectedProfileId, null); writeRootFolder(rootFolder, ""); writeLoading(loading, true)
            scope.launch {
                val optionsResult = graph.repositories.loadSeerrRequestOptions(id, media.mediaType)
                // Only TV fetches seasons; other media types count as a successful empty season
                // list, so no season error appears for them.
                val seasonsResult = if (media.mediaType == SeerrMediaType.TV) graph.repositories.loadSeerrSeasons(id, media.id) else Result.success(emptyList())
                // Loading ends once both requests have returned, whatever their outcome. Failures
                // are reported through the message instead.
                writeLoading(loading, false)
                // Prefer the server flagged as default, else the first one. Its first profile and
                // its root folder become the initial choices. With no servers, both ids stay null
                // and the root folder stays "".
                optionsResult.onSuccess {  loaded -> writeOptions(options, loaded); val first = loaded.servers.firstOrNull { server -> server.isDefault } ?: loaded.servers.firstOrNull(); writeSelectedServerId(selectedServerId, first?.id); writeSelectedProfileId(selectedProfileId, first?.profiles?.firstOrNull()?.id); writeRootFolder(rootFolder, first?.rootFolder.orEmpty()) }.onFailure {  writeMessage(message, "Could not load Seerr server and profile choices.") }
                // Only seasons numbered above zero can be chosen; [0, 1, 2] becomes [1, 2]. Both
                // failure branches write the same message, so if both requests fail, this text
                // replaces the options error.
                seasonsResult.onSuccess {  loaded -> writeSeasons(seasons, loaded.filter { it.number > 0 }) }.onFailure {  writeMessage(message, "Could not load selectable TV seasons.") }
            }
        }

private fun seerrRequestsSurfaceItems(lazyColumn: LazyListScope, seerrServices: List<RegisteredService>, requests: List<EntitySnapshot>, services: List<RegisteredService>, message: MutableState<String?>, scope: CoroutineScope, graph: AppGraph, registered: State<Map<ServiceId, RegisteredService>>, pending: MutableState<Pair<ItemRef, ActionType>?>, onOpenItem: (ItemRef) -> Unit, selectedServiceId: MutableState<ServiceId?>, selectedMedia: MutableState<SeerrMedia?>, results: MutableState<List<SeerrMedia>>, query: MutableState<String>, loading: MutableState<Boolean>, seasons: MutableState<List<SeerrSeason>>, selectedSeasons: MutableState<Set<Int>>, options: MutableState<SeerrRequestOptions?>, selectedServerId: MutableState<Long?>, selectedProfileId: MutableState<Long?>, rootFolder: MutableState<String>) {
    // The message row comes first and appears even when no Seerr service is set up.
    val currentMessage = readMessage(message)
    if (currentMessage != null) {
        lazyColumn.item { seerrMessageItem(currentMessage = currentMessage) }
    }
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
        // The empty-state row is an extra; itemsIndexed below still runs and adds nothing for an
        // empty list.
        if (requests.isEmpty()) {
            lazyColumn.item {
                SettingsEmptyState("Local Seerr cache", "No Seerr requests cached")
            }
        }
        // Keys must be unique within the list. Adding the service id keeps equal remote ids from
        // two Seerr services apart, e.g. "a:42" and "b:42".
        val keyOfList = { _: Int, request: EntitySnapshot -> "${request.ref.serviceId}:${request.ref.remoteId}" }
        // The row gets the whole list plus its index and looks its request up from them; the item
        // passed here is ignored.
        lazyColumn.itemsIndexed(requests, key = keyOfList) { index, _ ->
            seerrRequestItem(requests = requests, services = services, onOpenItem = onOpenItem, scope = scope, graph = graph, registered = registered, message = message, pending = pending, index = index)
        }
    }
}
