/*
 * Implements Flow directly: collecting it collects the settings source and passes each state's
 * card list to the caller's collector through a CardConfigurationCollector.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.features.dashboard.DashboardCardConfiguration
import dev.calvelor.nzb720.features.settings.SettingsState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each settings state to the dashboard card configurations it describes.
 */
class CardConfigurationFlow(
    private val source: Flow<SettingsState>,
) : Flow<List<DashboardCardConfiguration>> {
    override suspend fun collect(collector: FlowCollector<List<DashboardCardConfiguration>>) {
        // Each collect call starts a new collection of source, so every collector sees its own
        // sequence.
        source.collect(CardConfigurationCollector(collector))
    }
}
