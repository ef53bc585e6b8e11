/*
 * The app's root composable creates the navigation controller and a search seed state. An effect
 * turns every navigation request from the flow into navigation and restarts if the flow or the
 * controller changes. The deck content is remembered on the dependencies, the controller and both
 * lock callbacks, and is invoked inside BoxWithConstraints so it can lay out against the window's
 * bounds.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.compose.rememberNavController
import dev.calvelor.nzb720.integration.OperationalUiDependencies
import kotlinx.coroutines.flow.Flow

/**
 * The operational app: the deck over the operational graph. [notifications] are the navigation
 * requests (deep links) to open; [onShellUnlock] asks for a sensitive unlock and continues on
 * success; [onLockNow] locks the app.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun SignalDeckApp(
    dependencies: OperationalUiDependencies,
    notifications: Flow<AppNavigationRequest>,
    onShellUnlock: (() -> Unit) -> Unit,
    onFirstRunSetupDone: () -> Unit,
    onQueueDesignPreview: () -> Unit,
    onLockNow: () -> Unit = {},
) {
    val navController = rememberNavController()
    // The seed starts empty and is shared by the navigation requests and the deck.
    val searchSeed = remember { mutableStateOf("") }
    LaunchedEffect(notifications, navController) {
        // The ready callback is a no-op here.
        collectNavigationRequests(notifications, navController, searchSeed, onShellReady = {})
    }
    val deck = remember(dependencies, navController, onShellUnlock, onLockNow) {
        DeckBoxContent(dependencies, navController, onShellUnlock, onLockNow, searchSeed)
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        with(deck) { invoke() }
    }
}
