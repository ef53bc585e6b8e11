/*
 * Draws the startup shell purely from a locally stored presentation snapshot, with four switchable
 * surfaces, and reports readiness once that snapshot and a laid-out shell both exist. The snapshot
 * flow from the dependencies is collected as Compose state, and its services, library and activity
 * lists feed whichever row composable the current surface selects. Extension helpers turn stored
 * entity and timeline snapshots into display rows with composite stable ids, and merge a list of
 * flows into one list flow. Readiness depends on a bounds flag set during layout plus a non-null
 * snapshot, and it is reported from a frame callback.
 */
package dev.calvelor.nzb720.features.shell

import android.view.Choreographer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.storage.presentation.EntitySnapshotEntity
import dev.calvelor.nzb720.core.storage.presentation.PresentationProjection
import dev.calvelor.nzb720.core.storage.presentation.PresentationProjectionReader
import dev.calvelor.nzb720.core.storage.presentation.ServicePublicEntity
import dev.calvelor.nzb720.core.storage.presentation.TimelineSnapshotEntity
import dev.calvelor.nzb720.core.ui.NzbBackdrop
import dev.calvelor.nzb720.startup.StartupFaultGateway
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf

/** Combines the flows into one list, emitting an empty list when there are none. */
internal fun <T> List<Flow<T>>.combineOrEmpty(): Flow<List<T>> {
    // Starting from a single empty-list emission means an empty receiver still emits once, with an
    // empty list. Each combine appends the latest value of the next flow, so output order follows
    // receiver order: flows a and b emitting 1 and 2 give [1, 2]. Nothing is emitted until every
    // flow has emitted at least once.
    var combined: Flow<List<T>> = flowOf(emptyList())
    for (flow in this) {
        combined = combined.combine(flow) { rows, row -> rows + row }
    }
    return combined
}

/**
 * Matching is exact and case-sensitive, so "radarr" or any unlisted kind falls through to
 * "DOWNLOAD".
 */
internal fun String.libraryKind(): String = when (this) {
    "LIDARR" -> "ARTIST"
    "RADARR" -> "MOVIE"
    "SONARR", "SICKBEARD", "SICKRAGE" -> "SERIES"
    "READARR" -> "AUTHOR"
    else -> "DOWNLOAD"
}

internal fun EntitySnapshotEntity.toMediaRow(): PresentationMediaRow? {
    // When the reader yields no media card, the let is skipped and the result is null.
    val card: PresentationProjection.MediaCard? = PresentationProjectionReader.media(projectionPayload)
    return card?.let {
        // The id joins service, generation, kind and remote id with colons. Service "s1",
        // generation 3, kind "MOVIE" and remote id "42" give "s1:3:MOVIE:42", so the same remote
        // item under another configuration generation gets a distinct key.
        PresentationMediaRow(
            "$serviceId:$configurationGeneration:$entityKind:$remoteId",
            it.title,
            it.subtitle,
            it.publicStatusCode,
        )
    }
}

internal fun TimelineSnapshotEntity.toTimelineRow(): PresentationTimelineRow? {
    val card: PresentationProjection.TimelineCard? = PresentationProjectionReader.timeline(projectionPayload)
    return card?.let {
        // The id uses the event identity instead of kind and remote id, and occurredAt comes from
        // the stored entity rather than from the card.
        PresentationTimelineRow(
            "$serviceId:$configurationGeneration:$eventIdentity",
            it.title,
            it.subtitle,
            occurredAt,
        )
    }
}

/**
 * Renders only data committed to local Presentation storage before startup reports
 * shell readiness.  Layout cannot be ready before that storage snapshot exists.
 */
@Composable
internal fun PresentationStartupShell(
    dependencies: PresentationUiDependencies,
    onShellReady: () -> Unit,
    initialSurface: String? = null,
) {
    // Until the first emission the snapshot is null, so every list falls back to empty and the
    // readiness effect below does nothing.
    val snapshot by dependencies.snapshot().collectAsState(initial = null)
    val services = snapshot?.services.orEmpty()
    val library = snapshot?.library.orEmpty()
    val activity = snapshot?.activity.orEmpty()
    // Keyed on initialSurface, so a new argument resets the selection. Names match
    // case-insensitively, so "library" picks LIBRARY, while null or an unknown name picks
    // SERVICES.
    var surface by remember(initialSurface) {
        mutableStateOf(
            PresentationSurface.entries.firstOrNull { it.name.equals(initialSurface, ignoreCase = true) }
                ?: PresentationSurface.SERVICES,
        )
    }
    var contentHasBounds by remember { mutableStateOf(false) }
    // The effect restarts whenever bounds, snapshot or surface change. Switching surface while
    // both conditions hold posts another callback, reporting the new surface's marker and calling
    // onShellReady again. Posting to the Choreographer delays both calls until the next frame,
    // after the content has been laid out.
    LaunchedEffect(contentHasBounds, snapshot, surface) {
        if (contentHasBounds && snapshot != null) {
            Choreographer.getInstance().postFrameCallback {
                StartupFaultGateway.event(surface.contentMarker)
                onShellReady()
            }
        }
    }
    NzbBackdrop {
        // Exposing test tags as resource ids makes the tags below visible to UI automation. The
        // positioning callback sets the flag only while width and height are both positive, and
        // clears it again if either collapses to zero.
        Column(
            Modifier
                .fillMaxSize()
                .semantics { testTagsAsResourceId = true }
                .testTag("presentation-shell").onGloballyPositioned { coordinates ->
                    contentHasBounds = coordinates.size.width > 0 && coordinates.size.height > 0
                },
        ) {
            Text("nzb720", Modifier.padding(horizontal = 24.dp, vertical = 20.dp), style = MaterialTheme.typography.headlineMedium)
            // The message depends only on the selected surface, not on snapshot contents.
            Text(
                surfaceUnavailableMessage(surface),
                Modifier.padding(horizontal = 24.dp).testTag("operation-readiness"),
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One label is shown per enum entry, in declaration order. The tag uses the
                // lowercased name, for example "presentation-nav-library", and the selected
                // semantic marks the current surface.
                PresentationSurface.entries.forEach { option ->
                    Text(
                        option.label,
                        Modifier
                            .testTag("presentation-nav-${option.name.lowercase()}")
                            .semantics { selected = surface == option }
                            .clickable { surface = option }
                            .padding(8.dp),
                        style = if (surface == option) MaterialTheme.typography.labelLarge else MaterialTheme.typography.labelMedium,
                    )
                }
            }
            when (surface) {
                PresentationSurface.DASHBOARD -> DashboardRows(services, library, activity)
                PresentationSurface.SERVICES -> ServiceRows(services)
                PresentationSurface.LIBRARY -> MediaRows(library)
                PresentationSurface.ACTIVITY -> TimelineRows(activity)
            }
        }
    }
}

/**
 * Because this is an exhaustive when expression, adding a PresentationSurface entry requires a new
 * message branch here.
 */
private fun surfaceUnavailableMessage(surface: PresentationSurface): String = when (surface) {
    PresentationSurface.DASHBOARD ->
        "Dashboard refresh is temporarily unavailable; cached service, queue, calendar, and history summaries remain available."
    PresentationSurface.SERVICES ->
        "Service refresh is temporarily unavailable while credentials initialize; cached services remain available."
    PresentationSurface.LIBRARY ->
        "Library refresh is temporarily unavailable while credentials initialize; cached Library content remains available."
    PresentationSurface.ACTIVITY ->
        "Activity refresh is temporarily unavailable while credentials initialize; cached history remains available."
}

@Composable
private fun DashboardRows(
    services: List<dev.calvelor.nzb720.core.storage.presentation.ServicePublicEntity>,
    library: List<PresentationMediaRow>,
    activity: List<PresentationTimelineRow>,
) {
    // The dashboard shows the service count and at most the first four library and activity rows.
    // Key prefixes keep a stableId that appears in both lists from colliding inside one
    // LazyColumn.
    LazyColumn(Modifier.fillMaxSize().testTag("cached-dashboard")) {
        item {
            Text("Cached dashboard", Modifier.padding(horizontal = 24.dp, vertical = 16.dp), style = MaterialTheme.typography.headlineSmall)
            Text(
                "${services.size} service(s)",
                Modifier.padding(horizontal = 24.dp),
            )
        }
        items(library.take(4), key = { "library-${it.stableId}" }) { row ->
            Text("Library: ${row.title}", Modifier.padding(horizontal = 24.dp, vertical = 6.dp))
        }
        items(activity.take(4), key = { "activity-${it.stableId}" }) { row ->
            Text("Activity: ${row.title}", Modifier.padding(horizontal = 24.dp, vertical = 6.dp))
        }
    }
}

@Composable
private fun ServiceRows(rows: List<dev.calvelor.nzb720.core.storage.presentation.ServicePublicEntity>) {
    LazyColumn(Modifier.fillMaxSize().testTag("cached-service-list")) {
        // The placeholder is emitted in place of rows; items over an empty list adds nothing, so
        // exactly one entry appears.
        if (rows.isEmpty()) item { EmptyCachedRows("No cached service rows.") }
        // Rows are keyed by service id, since two services may share kind and display name and
        // LazyColumn rejects duplicate keys.
        items(rows, key = { it.serviceId }) { row ->
            Text("${row.kind}: ${row.displayLabel}", Modifier.padding(horizontal = 24.dp, vertical = 8.dp))
            HomeDivider()
        }
    }
}

@Composable
private fun MediaRows(rows: List<PresentationMediaRow>) {
    LazyColumn(Modifier.fillMaxSize().testTag("cached-library")) {
        if (rows.isEmpty()) item { EmptyCachedRows("No cached library rows.") }
        // Keys come from the composite stableId built in toMediaRow, so two rows with the same
        // service, generation, kind and remote id would collide.
        items(rows, key = { it.stableId }) { row ->
            Text("${row.status}: ${row.title}", Modifier.padding(horizontal = 24.dp, vertical = 8.dp))
            HomeDivider()
        }
    }
}

@Composable
private fun TimelineRows(rows: List<PresentationTimelineRow>) {
    LazyColumn(Modifier.fillMaxSize().testTag("cached-activity-history")) {
        if (rows.isEmpty()) item { EmptyCachedRows("No cached activity rows.") }
        items(rows, key = { it.stableId }) { row ->
            Text("${row.title} · ${row.occurredAt}", Modifier.padding(horizontal = 24.dp, vertical = 8.dp))
            HomeDivider()
        }
    }
}

@Composable
internal fun EmptyCachedRows(message: String) {
    // Shared by all three cached lists, with the same padding and body style.
    Text(message, Modifier.padding(24.dp), style = MaterialTheme.typography.bodyMedium)
}
