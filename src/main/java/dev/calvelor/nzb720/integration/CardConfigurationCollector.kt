/*
 * Converts each emitted settings state into a list of card configurations and forwards that list
 * to the wrapped downstream collector.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.features.dashboard.DashboardCardConfiguration
import dev.calvelor.nzb720.features.settings.SettingsState
import kotlinx.coroutines.flow.FlowCollector

class CardConfigurationCollector(
    private val downstream: FlowCollector<List<DashboardCardConfiguration>>,
) : FlowCollector<SettingsState> {
    override suspend fun emit(value: SettingsState) {
        // Emits exactly one list per settings state, in arrival order.
        downstream.emit(value.dashboard.toCardConfiguration())
    }
}
