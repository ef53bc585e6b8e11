/*
 * Renders the detail screen for one library entry under a fixed service label, routing five
 * lambdas to fixtures backed by the activity and leaving the seven trailing callbacks empty.
 */
package dev.calvelor.nzb720

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.calvelor.nzb720.features.library.ArrDetailScreen
import dev.calvelor.nzb720.features.library.ArrLibraryEntry

internal class DesignThemeTestHostActivityItemDetailFixture1(
    private val entry: ArrLibraryEntry,
    private val activity: DesignThemeTestHostActivity,
) {
    @Composable
    operator fun invoke(safeModifier: Modifier) {
        // The arguments are positional, so reordering them moves a lambda onto a different
        // parameter; each lambda builds a new fixture bound to the activity every time it is
        // invoked.
        ArrDetailScreen(
            entry,
            { DesignThemeTestHostActivityItemDetailFixture11(activity)() },
            safeModifier,
            { DesignThemeTestHostActivityItemDetailFixture12(activity)() },
            { DesignThemeTestHostActivityItemDetailFixture13(activity)() },
            { DesignThemeTestHostActivityItemDetailFixture14(activity)() },
            { DesignThemeTestHostActivityItemDetailFixture15(activity)() },
            "Fixture Radarr",
            // The fixture ignores every user action.
            {},
            {},
            {},
            {},
            {},
            {},
            {},
        )
    }
}
