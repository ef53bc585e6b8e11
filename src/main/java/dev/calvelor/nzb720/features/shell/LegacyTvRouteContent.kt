/*
 * Resolves the entry's service argument against the configured services, then hands the id, its
 * kind and the entry id to IntegratedLegacyTvRoute; the entry id serves as the chrome owner token.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.features.settings.ConfiguredService
import dev.calvelor.nzb720.integration.IntegratedLegacyTvRoute
import dev.calvelor.nzb720.integration.OperationalUiDependencies

/**
 * route を解決し、指定サービスの種別が SICKBEARD/SICKRAGE の場合のみ旧API TVルートを表示する。
 */
internal class LegacyTvRouteContent(
    private val graph: OperationalUiDependencies,
    private val routeChromeController: RouteChromeController,
    private val configured: State<List<ConfiguredService>>,
) : @Composable (NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        backStack: NavBackStackEntry,
    ) {
        // A missing arguments bundle or key gives a null id, and nothing is rendered.
        val serviceId = backStack.arguments?.getString("serviceId")?.untoken()?.let(::ServiceId)
        val kind = configured.value.firstOrNull { serviceId == it.serviceId }?.kind
        // A service id that is not in the configured list gives a null kind, which fails the set
        // check.
        if (
            serviceId != null &&
            kind in setOf(ServiceKind.SICKBEARD, ServiceKind.SICKRAGE)
        ) {
            // requireNotNull cannot throw here; it only narrows kind to non-null after the set
            // check.
            IntegratedLegacyTvRoute(
                graph.legacyGraph,
                serviceId,
                requireNotNull(kind),
                routeChromeController = routeChromeController,
                routeOwnerToken = backStack.id,
            )
        }
    }
}
