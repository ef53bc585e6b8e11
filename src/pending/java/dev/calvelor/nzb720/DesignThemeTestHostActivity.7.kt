package dev.calvelor.nzb720

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.features.dashboard.DashboardRoute
import dev.calvelor.nzb720.features.dashboard.DashboardUiState
import dev.calvelor.nzb720.features.library.ArrCalendarEntry
import dev.calvelor.nzb720.features.library.ArrLibraryRoute
import dev.calvelor.nzb720.features.library.ArrLibraryUiState
import dev.calvelor.nzb720.features.library.ArrManagedTag
import dev.calvelor.nzb720.features.library.ArrManagementSnapshot
import dev.calvelor.nzb720.features.library.ArrManagementUiState
import dev.calvelor.nzb720.features.library.ArrQueueEntry
import dev.calvelor.nzb720.features.library.ArrSurface
import java.time.Instant

// This file shows part of the class DesignThemeTestHostActivity: the dashboard and library
// fixture screens. The members it uses that are declared elsewhere in the class are:
// private fun FixtureScaffold(routeTitle: String, refreshSubject: String?, content: @Composable (Modifier) -> Unit)
// private fun libraryFixtureEntry(): ArrLibraryEntry
class DesignThemeTestHostActivity : ComponentActivity() {
    /**
     * Shows the given dashboard state as it is; the refresh subject depends only on whether
     * state.data holds a non-empty service list, so null data, null services and an empty list all
     * give null.
     */
    @Composable
    private fun DashboardFixture(state: DashboardUiState) {
        // The title never changes here, while the library fixture picks its title from the current
        // surface.
        FixtureScaffold(
            routeTitle = "Dashboard",
            // Only offer a refresh once there are services to refresh.
            refreshSubject = if (state.data?.services?.isNotEmpty() == true) "dashboard data" else null,
        ) { modifier ->
            DashboardRoute(
                state = state,
                modifier = modifier,
            )
        }
    }

    @Composable
    private fun LibraryFixture() {
        // All ids in the fixture state come from this one entry's serviceId, so the library,
        // calendar, queue and management views point at a single service.
        val entry = libraryFixtureEntry()
        // Keyed on the entry, so the fixture state is rebuilt only when libraryFixtureEntry()
        // returns a different value; otherwise edits made through the callbacks survive
        // recomposition.
        val libraryState = remember(entry) {
            // The calendar date is fixed rather than taken from the clock, so the calendar view
            // shows the same entry on every run.
            mutableStateOf(
                ArrLibraryUiState(
                    serviceIds = listOf(entry.ref.serviceId),
                    sourceLabels = mapOf(entry.ref.serviceId to entry.sourceLabel),
                    actions = mapOf(
                        entry.ref.serviceId to setOf(ActionType.SEARCH, ActionType.EDIT),
                    ),
                    entries = listOf(entry),
                    calendarEntries = listOf(
                        ArrCalendarEntry(
                            entry = entry,
                            date = Instant.parse("2026-08-02T20:00:00Z"),
                            productionStatus = null,
                        ),
                    ),
                    queueEntries = listOf(
                        ArrQueueEntry(
                            ref = ItemRef(
                                serviceId = entry.ref.serviceId,
                                kind = ItemKind.DOWNLOAD,
                                remoteId = RemoteId("fixture-queue"),
                            ),
                            title = "Fixture Arr queue item",
                            sourceName = "Fixture Download Client",
                            state = "Downloading",
                            progress = 0.72f,
                            timeLeft = "8 minutes",
                            quality = "HD",
                        ),
                    ),
                    selected = entry,
                    busy = false,
                    management = ArrManagementUiState(
                        serviceIds = listOf(entry.ref.serviceId),
                        selectedServiceId = entry.ref.serviceId,
                        snapshot = ArrManagementSnapshot(
                            serviceId = entry.ref.serviceId,
                            capabilities = setOf("tags"),
                            tags = listOf(ArrManagedTag(id = 720L, label = "Fixture tag")),
                        ),
                    ),
                    version = 1L,
                ),
            )
        }

        // Both whens cover every ArrSurface value with no else branch, so adding a surface fails
        // to compile until it gets a title and a refresh subject here.
        val title = when (libraryState.value.surface) {
            ArrSurface.LIBRARY -> "Library"
            ArrSurface.CALENDAR -> "Calendar"
            ArrSurface.QUEUE -> "Arr queue"
            ArrSurface.INTERACTIVE_SEARCH -> "Interactive search"
            ArrSurface.MANAGEMENT -> "Arr management"
        }
        // Interactive search maps to null, which the scaffold receives as "no refresh subject",
        // the same way the dashboard passes null when it has no services.
        val refreshSubject = when (libraryState.value.surface) {
            ArrSurface.LIBRARY -> "library for Fixture Radarr"
            ArrSurface.CALENDAR -> "calendar for Fixture Radarr"
            ArrSurface.QUEUE -> "Arr queue for Fixture Radarr"
            ArrSurface.INTERACTIVE_SEARCH -> null
            ArrSurface.MANAGEMENT -> "management resources for Fixture Radarr"
        }

        // Only the callbacks that write to libraryState change what is shown; the empty handlers
        // do nothing, so open, play, queue actions and tag creation leave the fixture as it is.
        FixtureScaffold(
            routeTitle = title,
            refreshSubject = refreshSubject,
        ) { modifier ->
            ArrLibraryRoute(
                state = libraryState.value,
                onSurface = {
                    val next = libraryState.value.copy(surface = it)
                    libraryState.value = when (it) {
                        // Entering the queue surface drops any stored queue error, so the queue
                        // view opens without a leftover error; every other surface keeps the state
                        // unchanged apart from the new surface.
                        ArrSurface.QUEUE -> next.copy(queueError = null)
                        else -> next
                    }
                },
                onSearch = {
                    libraryState.value = libraryState.value.copy(
                        search = it,
                        entries = listOf(libraryFixtureEntry()),
                    )
                },
                onFilter = {
                    libraryState.value = libraryState.value.copy(filter = it)
                },
                onServiceChanged = {
                    libraryState.value = libraryState.value.copy(
                        selectedServiceId = it,
                        management = libraryState.value.management.copy(
                            selectedServiceId = it,
                            snapshot = libraryState.value.management.snapshot?.copy(serviceId = it),
                        ),
                    )
                },
                onOpen = { },
                onComplete = { },
                onPlay = { },
                onQueueAction = { _, _ -> },
                onManagement = {
                    libraryState.value = libraryState.value.copy(
                        management = libraryState.value.management.copy(
                            loading = true,
                            error = null,
                            lastAction = "Loaded fixture management resources",
                        ),
                    )
                },
                onRefreshQueue = { },
                onSearchModeChanged = { libraryState.value = libraryState.value.copy(searchMode = it) },
                onTerm = { libraryState.value = libraryState.value.copy(searchDraft = it) },
                onStartTerm = { },
                onInteractiveSearch = { },
                onCreateTag = { },
                onCreateAutomation = { },
                onDismissError = { },
                onDismissNotice = { },
                modifier = modifier,
            )
        }
    }

}
