/*
 * Holds what the deck's routes share: the operational dependency graph, the nav controller and the
 * route chrome controller. It also holds the mutable state that routes use to pass work to one
 * another. Commands run in scope, which MainScope backs with the main dispatcher and a supervisor
 * job, so one failing command does not cancel the others.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.navigation.NavHostController
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.features.library.ArrUiCommand
import dev.calvelor.nzb720.features.settings.ConfiguredService
import dev.calvelor.nzb720.integration.OperationalUiDependencies
import dev.calvelor.nzb720.integration.RegisteredService
import kotlinx.coroutines.MainScope

/** What the deck's routes share: the operational graph, the navigation and the route chrome. */
internal class AppShell(
    val graph: OperationalUiDependencies,
    val navController: NavHostController,
    val routeChromeController: RouteChromeController,
) {
    /** Runs the routes' commands; it lives as long as the deck. */
    val scope = MainScope()

    /** A destructive *arr command waiting for the confirmation dialog, and the last command's state. */
    val pendingArrUiCommand = mutableStateOf<ArrUiCommand?>(null)
    /**
     * Set by runArr while a command executes, and cleared when execution ends.
     */
    val actionInFlight = mutableStateOf(false)
    /**
     * Holds the safeUiMessage text of the last command that finished.
     */
    val actionMessage = mutableStateOf<String?>(null)

    /** A download that another route asks the ACTIVITY tab to open: its client and remote id. */
    val pendingDownloadTarget = mutableStateOf<Pair<ServiceId, String>?>(null)

    /** A query a route hands the search route; it outlives the route that set it. */
    val localSearchSeed = mutableStateOf("")

    /**
     * Collects the configuration store's services, so the calling composable recomposes whenever
     * that list changes.
     */
    @Composable
    fun configuredServices(): List<ConfiguredService> = graph.configurationStore.services.collectAsState().value

    @Composable
    fun registeredServices(): Map<ServiceId, RegisteredService> = graph.registry.services.collectAsState().value
}
