package dev.calvelor.nzb720.features.shell

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import dev.calvelor.nzb720.core.ui.Nzb720Design
import dev.calvelor.nzb720.core.ui.NavigationItemContent
import dev.calvelor.nzb720.core.ui.NzbAppScaffold
import dev.calvelor.nzb720.core.ui.NzbNavigationOrientation
import dev.calvelor.nzb720.integration.OperationalUiDependencies

/**
 * The operational shell: the deck header over the NavHost, with the tabs of [DeckDestination] in a
 * bottom bar or a rail as [placement] says. The header shows the active route's chrome only.
 */
@Composable
internal fun DeckScaffold(
    dependencies: OperationalUiDependencies,
    navController: NavHostController,
    searchSeed: String,
    onSearchSeedConsumed: () -> Unit,
    requestUnlock: (() -> Unit) -> Unit,
    onLockNow: () -> Unit,
    placement: DeckNavigationPlacement,
) {
    val shell = remember(dependencies, navController) { AppShell(dependencies, navController, RouteChromeController()) }
    val entry by navController.currentBackStackEntryAsState()
    val route = entry?.destination?.route
    val chromeController = shell.routeChromeController
    SideEffect { chromeController.activate(entry?.id) }
    val observedChrome by chromeController.visual.collectAsState()
    val chrome = chromeController.visualFor(entry?.id, observedChrome)
    val selected = DeckDestination.entries.firstOrNull { it.route == route }
    val title = chrome.titleOverride ?: selected?.label ?: ProductionRoute.entries.firstOrNull { it.pattern == route }?.inventoryId.orEmpty()
    val context = LocalContext.current
    val onSelect = remember(navController) { { destination: DeckDestination -> navController.selectRoot(destination.route) } }
    val body = @Composable {
        NzbAppScaffold(
            topBar = {
                DeckHeader(
                    title = title,
                    // Tabs are numbered from 01 in bar order; other routes show 00.
                    version = "%02d".format(selected?.let { it.ordinal + 1 } ?: 0),
                    refresh = chrome.refresh,
                    onRefresh = chromeController::requestRefresh,
                    onMinimize = { (context as? Activity)?.moveTaskToBack(true) },
                )
            },
            showBottomBar = placement == DeckNavigationPlacement.BOTTOM,
        ) { padding ->
            AppNavHost(shell, Modifier.fillMaxSize().padding(padding), searchSeed, onSearchSeedConsumed, requestUnlock, onLockNow)
        }
    }
    if (placement == DeckNavigationPlacement.RAIL) {
        Row(Modifier.fillMaxSize()) {
            DeckNavigation(NzbNavigationOrientation.VERTICAL, selected, onSelect)
            Box(Modifier.weight(1f)) { body() }
        }
    } else {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f)) { body() }
            DeckNavigation(NzbNavigationOrientation.HORIZONTAL, selected, onSelect)
        }
    }
}

/**
 * The NavHost over [ProductionRoute]. A route joins when its screen builds; until then the root
 * tabs stand here without a body, and the other routes are not registered.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
private fun AppNavHost(
    shell: AppShell,
    modifier: Modifier,
    searchSeed: String,
    onSearchSeedConsumed: () -> Unit,
    requestUnlock: (() -> Unit) -> Unit,
    onLockNow: () -> Unit,
) {
    NavHost(shell.navController, startDestination = DeckDestination.Dashboard.route, modifier = modifier.testTag("deck-nav-host")) {
        composable(ProductionRoute.DASHBOARD.pattern) { DashboardEntryContent(shell.graph, shell.routeChromeController, shell.graph.configurationStore.services.collectAsState())(it) }
        composable(ProductionRoute.LIBRARY.pattern) { shell.LibraryRouteContent(it) }
        composable(ProductionRoute.ACTIVITY.pattern) { DownloadsRouteEntry(it, shell.graph, shell.routeChromeController, shell.pendingDownloadTarget) }
        composable(ProductionRoute.EXPLORE.pattern) { IntegratedExploreRouteEntry(it, shell.graph, shell.navController, shell.routeChromeController) }
        composable(ProductionRoute.MORE.pattern) { IntegratedSettingsRouteEntry(it, shell.graph, shell.navController, requestUnlock, onLockNow) }
        composable(ProductionRoute.SERVICE_SETUP.pattern) { ServiceSetupContent(shell.graph, requestUnlock, shell.navController)(it) }
        composable(ProductionRoute.SERVICE_DETAIL.pattern) { ServiceDetailContent(shell.graph, shell.navController, requestUnlock, shell.routeChromeController)(it) }
        composable(ProductionRoute.SEARCH.pattern) { entry -> SearchRouteEntry(shell, searchSeed, onSearchSeedConsumed, entry) }
        composable(ProductionRoute.ITEM_DETAIL.pattern) { entry -> ItemDetailRouteEntry(shell, this@NavHost, entry) }
        composable(ProductionRoute.LEGACY_TV.pattern) { LegacyTvRouteContent(shell.graph, shell.routeChromeController, shell.graph.configurationStore.services.collectAsState())(it) }
    }
}

@Composable
private fun DeckNavigation(
    orientation: NzbNavigationOrientation,
    selected: DeckDestination?,
    onSelect: (DeckDestination) -> Unit,
) {
    val design = Nzb720Design.current
    val item = @Composable { destination: DeckDestination, modifier: Modifier ->
        Box(
            modifier
                .selectable(selected == destination, role = Role.Tab) { onSelect(destination) }
                .testTag("deck-nav-${destination.name.lowercase()}"),
            contentAlignment = Alignment.Center,
        ) {
            NavigationItemContent(orientation, selected == destination, design.ambientAccent, destination.icon, design, destination.label)(this)
        }
    }
    Surface(color = MaterialTheme.colorScheme.surfaceContainer) {
        if (orientation == NzbNavigationOrientation.HORIZONTAL) {
            Row(Modifier.fillMaxWidth().navigationBarsPadding()) {
                DeckDestination.entries.forEach { item(it, Modifier.weight(1f)) }
            }
        } else {
            Column(Modifier.fillMaxHeight().systemBarsPadding(), verticalArrangement = Arrangement.Center) {
                DeckDestination.entries.forEach { item(it, Modifier) }
            }
        }
    }
}
