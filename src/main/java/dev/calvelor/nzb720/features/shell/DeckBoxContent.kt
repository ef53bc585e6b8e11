/*
 * Composable body for a constraints box: it reads the current search seed, picks a deck navigation
 * placement from the box's maximum width, height and font scale, and passes these to DeckScaffold
 * with a callback that empties the seed.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.navigation.NavHostController
import dev.calvelor.nzb720.integration.OperationalUiDependencies

internal class DeckBoxContent(
    private val dependencies: OperationalUiDependencies,
    private val navController: NavHostController,
    private val requestUnlock: (() -> Unit) -> Unit,
    private val onLockNow: () -> Unit,
    private val searchSeed: MutableState<String>,
) {
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // Reading the state's value here makes this content recompose whenever the seed changes.
        val seed = searchSeed.value
        // Remembered so the clearing lambda keeps one identity across recompositions.
        val clearSeed = remember { { searchSeed.value = "" } }
        val fontScale = LocalDensity.current.fontScale
        val placement = deckNavigationPlacement(maxWidth, maxHeight, fontScale)
        DeckScaffold(dependencies, navController, seed, clearSeed, requestUnlock, onLockNow, placement)
    }
}
