/*
 * Draws the Seerr request card: a service picker, a title search, a list of found media, and an
 * editor for requesting the chosen item. seerrServicesRow opens a card, builds a
 * SeerrRequestsSurfaceContent from state holders the caller owns, and calls its invoke. invoke
 * reads those holders to decide what to show, and hands the same holders to SelectServiceAction,
 * SearchRequestJob, seerrRequestsSurfaceChooseMedia and RequestMediaJob. The steps run in order:
 * choose a service, search, pick a result, set servers, profiles and seasons, then request.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.ui.NzbCard
import dev.calvelor.nzb720.core.ui.NzbOutlinedButton
import dev.calvelor.nzb720.core.ui.NzbOutlinedTextField
import dev.calvelor.nzb720.core.ui.NzbPrimaryButton
import dev.calvelor.nzb720.features.settings.ConfiguredService
import dev.calvelor.nzb720.service.media.SeerrMedia
import dev.calvelor.nzb720.service.media.SeerrMediaType
import dev.calvelor.nzb720.service.media.SeerrRequestOptions
import dev.calvelor.nzb720.service.media.SeerrSeason

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the request screen's state for the card body that [invoke] draws. Every field is shared
 * state, so the action objects read and write the same values the UI shows.
 */
private class SeerrRequestsSurfaceContent(
    private val seerrServices: List<ConfiguredService>,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val selectedServiceId: MutableState<ServiceId?>,
    private val selectedMedia: MutableState<SeerrMedia?>,
    private val results: MutableState<List<SeerrMedia>>,
    private val registered: State<Map<ServiceId, RegisteredService>>,
    private val query: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val seasons: MutableState<List<SeerrSeason>>,
    private val selectedSeasons: MutableState<Set<Int>>,
    private val options: MutableState<SeerrRequestOptions?>,
    private val selectedServerId: MutableState<Long?>,
    private val selectedProfileId: MutableState<Long?>,
    private val rootFolder: MutableState<String>,
) {
    /**
     * Runs inside the card's content, so each .value read here subscribes this composition to that
     * holder and redraws it when the value changes.
     */
    @Composable
    fun invoke(
        cardScope: ColumnScope,
    ) {
        ServiceChoices(
            services = seerrServices,
            selected = selectedServiceId.value,
            onSelected =
                remember {
                    // Created once with no remember keys and kept across recompositions, so
                    // ServiceChoices gets a stable callback; it keeps the holders themselves, not
                    // their current values.
                    SelectServiceAction(selectedServiceId, selectedMedia, results)
                },
        )
        // Null when no service is selected or the selected id has no registered entry; orEmpty
        // then yields no capabilities.
        val provider = registered.value[selectedServiceId.value]
        // Needs a capability keyed "request-selection" that is marked available. Otherwise the
        // early return hides the search, the results and the editor, and only the notice is shown.
        if (provider?.capabilities.orEmpty().none { it.key == "request-selection" && it.available }) {
            Text("Request-selection support is unavailable for this connected service.")
            return
        }
        // Input is cut to 200 characters, so pasting 250 characters keeps the first 200.
        NzbOutlinedTextField(
            value = query.value,
            onValueChange = remember { { query.value = it.take(200) } },
            label = { Text("Title") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        NzbPrimaryButton(
            content = { Text("Search") },
            onClick =
                remember(scope, graph) {
                    // The labelled lambda lets return@search leave only this click handler when no
                    // service is chosen.
                    search@{
                        val id = selectedServiceId.value ?: return@search
                        // Set before the job launches, so the button's enabled check (!loading)
                        // turns it off at once and a second tap cannot start a parallel search.
                        loading.value = true
                        SearchRequestJob(
                            graph = graph,
                            serviceId = id,
                            query = query,
                            results = results,
                            message = message,
                            loading = loading,
                        ).launchIn(scope)
                    }
                },
            modifier = Modifier.heightIn(min = 48.dp),
            enabled = query.value.isNotBlank() &&!loading.value,
        )
        // One button per search result. remember is keyed by item, so each button's handler stays
        // bound to its own media when the list changes.
        results.value.forEach { item ->
            NzbOutlinedButton(
                onClick =
                    remember(scope, graph, item) {
                        {
                            // Takes the holders by name and the clicked item last, positionally.
                            seerrRequestsSurfaceChooseMedia(
                                scope = scope,
                                selectedServiceId = selectedServiceId,
                                selectedMedia = selectedMedia,
                                seasons = seasons,
                                selectedSeasons = selectedSeasons,
                                options = options,
                                selectedServerId = selectedServerId,
                                selectedProfileId = selectedProfileId,
                                rootFolder = rootFolder,
                                loading = loading,
                                graph = graph,
                                message = message,
                                item,
                            )
                        }
                    },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                content = { MediaLabel(item) },
            )
        }
        // The editor and the request button appear only while a media item is selected.
        selectedMedia.value?.let { media ->
            SeerrSelectionEditor(
                media = media,
                seasons = seasons.value,
                selectedSeasons = selectedSeasons.value,
                onSeasonChanged =
                    remember { { season, selected -> selectedSeasons.value = if (selected) selectedSeasons.value + season else selectedSeasons.value - season } },
                options = options.value,
                selectedServerId = selectedServerId.value,
                onServerSelected =
                    remember { { id ->
                        selectedServerId.value = id
                        // Finds the chosen server in the loaded options. The result is null if
                        // options are not loaded or the id is not among the servers.
                        val server = options.value?.servers?.firstOrNull { it.id == id }
                        // Resets the profile to the new server's first one, or null if it has
                        // none. A null profile keeps the request button disabled.
                        selectedProfileId.value = server?.profiles?.firstOrNull()?.id
                        // Replaces the root folder with the server's own value, or an empty string
                        // when there is no server or folder.
                        rootFolder.value = server?.rootFolder.orEmpty()
                    } },
                selectedProfileId = selectedProfileId.value,
                onProfileSelected = remember { { selectedProfileId.value = it } },
                rootFolder = rootFolder.value,
                onRootFolderChanged = remember { { rootFolder.value = it.take(1024) } },
            )
            // Enabled only when nothing is loading and both a server and a profile are chosen. TV
            // also needs at least one season: a TV item with an empty season set stays disabled,
            // while a movie with no seasons is enabled.
            NzbPrimaryButton(
                content = { Text("Request selection") },
                onClick =
                    remember(scope, graph, media) {
                        // As with search, return@request leaves only this handler when no service
                        // is selected.
                        request@{
                            val id = selectedServiceId.value ?: return@request
                            // Disables the button before the job starts, so the same request
                            // cannot be sent twice.
                            loading.value = true
                            // media comes from the enclosing let and is a remember key, so the
                            // handler always requests the item the editor currently shows.
                            RequestMediaJob(
                                graph = graph,
                                serviceId = id,
                                media = media,
                                selectedSeasons = selectedSeasons,
                                selectedServerId = selectedServerId,
                                selectedProfileId = selectedProfileId,
                                rootFolder = rootFolder,
                                message = message,
                                selectedMedia = selectedMedia,
                                loading = loading,
                            ).launchIn(scope)
                        }
                    },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled =!loading.value && selectedServerId.value != null && selectedProfileId.value != null && (media.mediaType != SeerrMediaType.TV || selectedSeasons.value.isNotEmpty()),
            )
        }
    }
}

/** The Seerr card of the requests list: service choice, search, and the request editor. */
@Composable
internal fun seerrServicesRow(
    seerrServices: List<ConfiguredService>,
    scope: CoroutineScope,
    graph: AppGraph,
    selectedServiceId: MutableState<ServiceId?>,
    selectedMedia: MutableState<SeerrMedia?>,
    results: MutableState<List<SeerrMedia>>,
    registered: State<Map<ServiceId, RegisteredService>>,
    query: MutableState<String>,
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    seasons: MutableState<List<SeerrSeason>>,
    selectedSeasons: MutableState<Set<Int>>,
    options: MutableState<SeerrRequestOptions?>,
    selectedServerId: MutableState<Long?>,
    selectedProfileId: MutableState<Long?>,
    rootFolder: MutableState<String>,
) {
    // NzbCard's content lambda supplies the ColumnScope as this, which is passed on to invoke.
    NzbCard(modifier = Modifier.fillMaxWidth()) {
        // A new content object is made on each recomposition. It holds only references, so all
        // state lives in the holders passed in and survives the rebuild.
        SeerrRequestsSurfaceContent(
            seerrServices, scope, graph, selectedServiceId, selectedMedia, results, registered, query, loading,
            message, seasons, selectedSeasons, options, selectedServerId, selectedProfileId, rootFolder,
        ).invoke(this)
    }
}
