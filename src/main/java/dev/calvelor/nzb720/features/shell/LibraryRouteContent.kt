/*
 * Builds the library screen for the configured Radarr, Sonarr, Lidarr and Readarr services and
 * routes its commands. Per-service item actions, queue actions, addable item kinds and labels are
 * derived from the configured and registered services. All of these are folded into one string key
 * for the library view model, so any change yields a fresh view model. Non-destructive commands
 * run immediately, bracketed by commandStarted and commandFinished, while destructive ones go to
 * submitArr and finish through the command dialog callback.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import dev.calvelor.nzb720.core.model.ActionOutcome
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.features.library.ArrActionAvailability
import dev.calvelor.nzb720.features.library.ArrLibraryRoute
import dev.calvelor.nzb720.features.library.ArrLibraryViewModel
import dev.calvelor.nzb720.features.library.ArrUiCommand
import dev.calvelor.nzb720.features.library.toServiceAction

@Composable
internal fun AppShell.LibraryRouteContent(backStackEntry: NavBackStackEntry) {
    val configured = configuredServices()
    // Holds the IDs of configured services of the four arr kinds; every later map is limited to
    // these.
    val liveServiceIds = configured
        .filter { service ->
            service.kind in setOf(ServiceKind.RADARR, ServiceKind.SONARR, ServiceKind.LIDARR, ServiceKind.READARR)
        }
        .map { it.serviceId }
        .toSet()
    // Built with the same filter as liveServiceIds and passed to the view model as its management
    // services.
    val managedServiceIds = configured
        .filter { service ->
            service.kind in setOf(ServiceKind.RADARR, ServiceKind.SONARR, ServiceKind.LIDARR, ServiceKind.READARR)
        }
        .map { it.serviceId }
        .toSet()
    // Despite its name this is a list of services, not a map keyed by ID.
    val servicesById = configured
        .filter { it.serviceId in liveServiceIds }
    // Only capabilities marked available count, and a service missing from registeredServices()
    // gets an empty capability set.
    val serviceActions = servicesById.associate { service ->
        val capabilities = registeredServices()[service.serviceId]?.capabilities.orEmpty()
            .filter { it.available }
            .map { it.key }
            .toSet()
        service.serviceId to ArrActionAvailability.forService(service.kind, capabilities)
    }
    // Uses the same capability set as the item actions, but ArrActionAvailability.forQueue decides
    // the queue actions.
    val queueActions = servicesById.associate { service ->
        val capabilities = registeredServices()[service.serviceId]?.capabilities.orEmpty()
            .filter { it.available }
            .map { it.key }
            .toSet()
        service.serviceId to ArrActionAvailability.forQueue(service.kind, capabilities)
    }
    // Keeps only services whose item actions include ADD; for example, a Sonarr service with ADD
    // maps to SERIES, and other kinds yield null and are dropped.
    val addActions = configured
        .filter { ActionType.ADD in serviceActions[it.serviceId].orEmpty() }
        .mapNotNull { service ->
            val itemKind = when (service.kind) {
                ServiceKind.RADARR -> ItemKind.MOVIE
                ServiceKind.SONARR -> ItemKind.SERIES
                ServiceKind.LIDARR -> ItemKind.ARTIST
                ServiceKind.READARR -> ItemKind.AUTHOR
                else -> null
            }
            itemKind?.let { service.serviceId to it }
        }
        .toMap()
    // Maps each live service ID to its presentationName() for display.
    val serviceLabels = configured
        .filter { it.serviceId in liveServiceIds }
        .associate { it.serviceId to it.presentationName() }
    // The view model key changes whenever the services, their labels or their available actions change.
    val libraryKey = "library-" +
        liveServiceIds.sortedBy(ServiceId::value).joinToString(transform = {
            it.value
        }) +
        "-labels-" + serviceLabels.entries.sortedBy { it.key.value }.joinToString { "${it.key.value}:${it.value}" } +
        "-items-" + serviceActions.entries.sortedBy { it.key.value }.joinToString { entry ->
            "${entry.key.value}:${entry.value.sortedBy(ActionType::name).joinToString { action -> action.name }}"
        } +
        "-queue-" + queueActions.entries.sortedBy { it.key.value }.joinToString { entry ->
            "${entry.key.value}:${entry.value.sortedBy(ActionType::name).joinToString { action -> action.name }}"
        }
    // Sorting every part makes the key independent of service order: IDs s2 and s1 both give
    // "library-s1, s2-labels-…". The factory lambda is remembered against the same inputs so it
    // sees current values.
    val libraryViewModel: ArrLibraryViewModel = viewModel(
        key = libraryKey,
        factory = instanceFactory(
            remember(
                graph,
                liveServiceIds,
                serviceActions,
                serviceLabels,
                queueActions,
                addActions,
                managedServiceIds,
            ) {
                {
                    ArrLibraryViewModel(
                        repository = graph.repositories,
                        serviceIds = liveServiceIds,
                        serviceActions = serviceActions,
                        serviceLabels = serviceLabels,
                        queueActions = queueActions,
                        addableKinds = addActions,
                        managementServiceIds = managedServiceIds,
                    )
                }
            },
        ),
    )
    // The State holder is kept alongside the delegated value so loadInteractiveResults can read
    // the latest state while it runs.
    val libraryStateHolder = libraryViewModel.state.collectAsState()
    val libraryState by libraryStateHolder
    // Restarts, cancelling any earlier load, whenever the interactive target reference changes,
    // including when it becomes null.
    LaunchedEffect(libraryState.interactiveTarget?.ref) {
        loadInteractiveResults(graph, libraryStateHolder, libraryViewModel)
    }
    ArrLibraryRoute(
        viewModel = libraryViewModel,
        onOpenItem = { ref -> navController.navigate(itemRoute(ref)) },
        onCommand = { command ->
            if (command.toServiceAction().destructive) {
                // Destructive commands skip commandStarted here and are handed to submitArr
                // instead.
                submitArr(command)
            } else {
                // Marks the command as running before it executes; the callback below must report
                // its end.
                libraryViewModel.commandStarted()
                // Only ACCEPTED or COMPLETED counts as success; every other outcome is reported as
                // a failure.
                executeArr(command) { result ->
                    val success = result.outcome == ActionOutcome.ACCEPTED ||
                        result.outcome == ActionOutcome.COMPLETED
                    libraryViewModel.commandFinished(success, safeUiMessage(result))
                    // A release grab also reports its release ID so that release's own state can
                    // be settled.
                    if (command is ArrUiCommand.GrabRelease) {
                        libraryViewModel.releaseGrabFinished(command.releaseId, success)
                    }
                }
            }
        },
        routeChromeController = routeChromeController,
        routeChromeOwner = backStackEntry.id,
    )
    // Dialog results use the same success rule as direct commands before reporting the finished
    // command.
    ArrCommandDialog { result ->
        libraryViewModel.commandFinished(
            result.outcome == ActionOutcome.ACCEPTED || result.outcome == ActionOutcome.COMPLETED,
            safeUiMessage(result),
        )
    }
}
