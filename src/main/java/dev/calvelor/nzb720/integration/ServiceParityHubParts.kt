/*
 * Provides the small pieces the service hub composes: section tabs, the Seerr search and request
 * jobs, rows for cached requests with approve and decline, and the Tautulli controls. The Seerr
 * pieces share MutableState holders that the caller owns and passes in, so each one writes
 * straight into the hub's live state. SelectServiceAction clears the media and results.
 * SearchRequestJob fills results and message. RequestMediaJob clears selectedMedia once a submit
 * succeeds. Both jobs only ever set loading to false, as their last step. Approve and decline take
 * two steps: seerrRequestItem parks the item and action in pending, and runRequestAction later
 * sends that pair.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ServiceAction
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.ui.NzbChip
import dev.calvelor.nzb720.core.ui.NzbFeedbackKind
import dev.calvelor.nzb720.core.ui.NzbProgressIndicator
import dev.calvelor.nzb720.core.ui.NzbStatePanel
import dev.calvelor.nzb720.features.monitoring.TautulliInsights
import dev.calvelor.nzb720.features.settings.ConfiguredService
import dev.calvelor.nzb720.service.media.SeerrMedia
import dev.calvelor.nzb720.service.media.SeerrMediaType
import dev.calvelor.nzb720.service.media.SeerrRequestDraft
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The chip is selected only while section is REQUESTS; tapping it reports REQUESTS even when that
 * section is already showing.
 */
@Composable
internal fun RequestsSectionTab(section: ServiceHubSection, onChange: (ServiceHubSection) -> Unit) =
    NzbChip("Requests", section == ServiceHubSection.REQUESTS, { onChange(ServiceHubSection.REQUESTS) })

@Composable
internal fun PlaybackSectionTab(section: ServiceHubSection, onChange: (ServiceHubSection) -> Unit) =
    NzbChip("Playback", section == ServiceHubSection.PLAYBACK, { onChange(ServiceHubSection.PLAYBACK) })

/** Switching the Seerr service drops the media and results found on the previous one. */
internal class SelectServiceAction(
    private val selectedServiceId: MutableState<ServiceId?>,
    private val selectedMedia: MutableState<SeerrMedia?>,
    private val results: MutableState<List<SeerrMedia>>,
) : (ServiceId) -> Unit {
    // Implementing the function type lets an instance be passed wherever a plain (ServiceId) ->
    // Unit callback is expected.
    override fun invoke(serviceId: ServiceId) {
        selectedServiceId.value = serviceId
        selectedMedia.value = null
        results.value = emptyList()
    }
}

/** One Seerr title search; it ends loading whatever the outcome. */
internal class SearchRequestJob(
    private val graph: AppGraph,
    private val serviceId: ServiceId,
    private val query: MutableState<String>,
    private val results: MutableState<List<SeerrMedia>>,
    private val message: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) {
    fun launchIn(scope: CoroutineScope) = scope.launch {
        // The search result is a Result, so a failed call lands in onFailure instead of throwing
        // out of the coroutine.
        graph.repositories.searchSeerrMedia(serviceId, query.value)
            .onSuccess { found ->
                results.value = found
                // An empty list keeps the trimmed query in the message, so "  dune " becomes No
                // Seerr titles match "dune"; any hit clears the old message.
                message.value = if (found.isEmpty()) "No Seerr titles match \"${query.value.trim()}\"." else null
            }
            .onFailure { message.value = "Could not search Seerr." }
        // This runs after either branch because onSuccess and onFailure do not rethrow, so the
        // spinner stops whatever the outcome.
        loading.value = false
    }
}

/**
 * Submits the chosen title with its seasons (TV only), server, profile and root folder; a blank
 * root folder leaves the server's default. Success closes the editor.
 */
internal class RequestMediaJob(
    private val graph: AppGraph,
    private val serviceId: ServiceId,
    private val media: SeerrMedia,
    private val selectedSeasons: MutableState<Set<Int>>,
    private val selectedServerId: MutableState<Long?>,
    private val selectedProfileId: MutableState<Long?>,
    private val rootFolder: MutableState<String>,
    private val message: MutableState<String?>,
    private val selectedMedia: MutableState<SeerrMedia?>,
    private val loading: MutableState<Boolean>,
) {
    fun launchIn(scope: CoroutineScope) = scope.launch {
        // Building the draft inside runCatching turns any exception it throws into a failure; fold
        // then passes that failure through unchanged, so submitSeerrRequest never runs and the
        // user sees the same error message.
        runCatching {
            // Seasons count only for TV, so a movie is always sent with an empty set whatever is
            // checked. A root folder of "   " trims to blank and is sent as null.
            SeerrRequestDraft(
                mediaType = media.mediaType,
                mediaId = media.id,
                seasons = if (media.mediaType == SeerrMediaType.TV) selectedSeasons.value else emptySet(),
                serverId = selectedServerId.value,
                profileId = selectedProfileId.value,
                rootFolder = rootFolder.value.trim().ifBlank { null },
            )
        }.fold(
            onSuccess = { graph.repositories.submitSeerrRequest(serviceId, it) },
            onFailure = { Result.failure(it) },
        ).onSuccess {
            // The message names the submitted title, read from the media captured when the job was
            // built.
            message.value = "Request submitted for ${media.title}."
            selectedMedia.value = null
        }.onFailure { message.value = "Could not submit the Seerr request." }
        // Like the search job, this runs after both outcomes.
        loading.value = false
    }
}

/** A search result's button label: title, year and type. */
@Composable
internal fun MediaLabel(item: SeerrMedia) {
    // listOfNotNull drops a missing release date, and take(4) keeps the year. For example,
    // "Title", "2022-02-18" and TV give "Title · 2022 · tv".
    Text(
        listOfNotNull(item.title, item.releaseDate?.take(4), item.mediaType.name.lowercase()).joinToString(" · "),
    )
}

@Composable
internal fun SettingsEmptyState(title: String, message: String) =
    NzbStatePanel(kind = NzbFeedbackKind.EMPTY, title = title, message = message)

@Composable
internal fun ServiceEmptyState(title: String, message: String, modifier: Modifier = Modifier) {
    // The Box takes the caller's modifier, so size and padding apply around the panel, which
    // itself gets none.
    Box(modifier) { NzbStatePanel(kind = NzbFeedbackKind.EMPTY, title = title, message = message) }
}

@Composable
internal fun seerrMessageItem(currentMessage: String) = HubMessage(currentMessage)

/**
 * One cached request. Approve and Decline ask for confirmation through [pending] and are offered
 * only where the service negotiated request mutations.
 */
@Composable
internal fun seerrRequestItem(
    requests: List<EntitySnapshot>,
    services: List<ConfiguredService>,
    onOpenItem: (ItemRef) -> Unit,
    scope: CoroutineScope,
    graph: AppGraph,
    registered: State<Map<ServiceId, RegisteredService>>,
    message: MutableState<String?>,
    pending: MutableState<Pair<ItemRef, ActionType>?>,
    index: Int,
) {
    // index must be within requests. canMutate is false when the service is not registered,
    // because orEmpty gives no capabilities, and false when the capability exists but is not
    // available.
    val request = requests[index]
    val canMutate = registered.value[request.ref.serviceId]?.capabilities.orEmpty()
        .any { it.key == "request-mutations" && it.available }
    // register is the one-based position. An action tap only stores the item and type in pending;
    // nothing is sent until runRequestAction is called.
    ExistingRequestCard(
        register = index + 1,
        request = request,
        services = services,
        canMutate = canMutate,
        onOpenItem = onOpenItem,
        onAction = { type -> pending.value = request.ref to type },
    )
}

/** Sends a confirmed approve or decline and reports the outcome through [onMessage]. */
internal suspend fun runRequestAction(
    graph: AppGraph,
    ref: ItemRef,
    type: ActionType,
    onMessage: (String) -> Unit,
) {
    // Each call creates a fresh random ActionId, so two confirmations of the same item carry
    // different ids.
    val result = graph.repositories.execute(ref.serviceId, ServiceAction(type, ref), ActionId(UUID.randomUUID().toString()))
    // Every outcome, success or failure, is turned into a message by hubActionMessage and passed
    // to onMessage.
    onMessage(result.hubActionMessage())
}

@Composable
internal fun TautulliServicePicker(
    services: List<ConfiguredService>,
    selectedServiceId: ServiceId?,
    onSelect: (ServiceId) -> Unit,
) = ServiceChoices(services = services, selected = selectedServiceId, onSelected = onSelect)

/** The chart range in days. */
@Composable
internal fun TautulliDaysControl(days: Int, onDaysChange: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only 7, 30 and 90 are offered; if days holds any other value, no chip shows as selected.
        listOf(7, 30, 90).forEach { option ->
            NzbChip("$option days", days == option, { onDaysChange(option) })
        }
    }
}

@Composable
internal fun LoadingState() = NzbProgressIndicator(Modifier.fillMaxWidth().padding(16.dp))

@Composable
internal fun TautulliMessage(message: String) =
    Text(message, color = MaterialTheme.colorScheme.error)

/**
 * The summary shows the playback chart, and the detail view shows the home stats chart from the
 * same insights.
 */
@Composable
internal fun TautulliInsightsSummary(insights: TautulliInsights) = PlaybackChart(insights)

@Composable
internal fun TautulliInsightsDetail(insights: TautulliInsights) = HomeStatsChart(insights)
