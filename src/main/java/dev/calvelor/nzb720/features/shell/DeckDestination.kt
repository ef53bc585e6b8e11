/*
 * Binds each of the five top-level deck destinations to the route pattern, label and icon it
 * shows.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.ui.graphics.vector.ImageVector
import dev.calvelor.nzb720.core.ui.SignalDeckIcons

enum class DeckDestination(
    val route: String,
    val label: String,
    val icon: ImageVector,
) {
    Dashboard(
        ProductionRoute.DASHBOARD.pattern,
        "Dashboard",
        SignalDeckIcons.dashboard,
    ),
    Library(ProductionRoute.LIBRARY.pattern, "Library", SignalDeckIcons.library),
    Activity(ProductionRoute.ACTIVITY.pattern, "Activity", SignalDeckIcons.activity),
    /**
     * The Requests constant uses the Explore route and label, so its name differs from what is
     * displayed.
     */
    Requests(ProductionRoute.EXPLORE.pattern, "Explore", SignalDeckIcons.explore),
    More(ProductionRoute.MORE.pattern, "More", SignalDeckIcons.more),
}
