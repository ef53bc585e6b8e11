package dev.calvelor.nzb720

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.features.downloads.DownloadsCallbacks
import dev.calvelor.nzb720.features.shell.RouteRefreshPhase
import java.util.concurrent.atomic.AtomicInteger

class DesignThemeTestHostActivity : ComponentActivity() {
    /**
     * Each mode picks one seeded Downloads state, and the REFRESH modes also fix the refresh phase
     * shown by the scaffold.
     */
    private enum class DownloadsFixtureMode {
        HISTORY_POPULATED,
        HISTORY_EMPTY,
        QUEUE_POPULATED,
        MULTIPLE_CLIENTS,
        CONNECTING_CACHED,
        OFFLINE_CACHED,
        OFFLINE_NO_CACHE,
        HISTORY_UNAVAILABLE,
        REFRESH_RUNNING,
        REFRESH_PARTIAL,
        REFRESH_ERROR,
    }

    @Composable
    private fun DownloadsFixture(mode: DownloadsFixtureMode) {
        // Keyed on mode so switching fixtures rebuilds state from the mode's seed instead of
        // keeping edits made under the previous mode.
        val fixtureState = remember(mode) { mutableStateOf(downloadsFixtureState(mode)) }
        var fixtureManualRefreshRunning by remember(mode) { mutableStateOf(false) }
        val callbacks = DownloadsCallbacks(
            { clientId: ServiceId ->
                fixtureState.value = fixtureState.value.copy(selectedClientId = clientId)
            },
            { lane ->
                val current = fixtureState.value
                // Lane changes are remembered per selected client; without a client nothing changes.
                current.selectedClientId?.let { serviceId ->
                    fixtureState.value = current.copy(
                        detailItem = null,
                        selectedItems = emptySet(),
                        lane = lane,
                        clientLanes = current.clientLanes + (serviceId to lane),
                    )
                }
            },
            { item -> fixtureState.value = fixtureState.value.copy(detailItem = item) },
            { fixtureState.value = fixtureState.value.copy(detailItem = null) },
            { item ->
                val current = fixtureState.value
                // A copy is edited so the old set in the previous state is left unchanged and the
                // new state is a distinct value.
                val selected = current.selectedItems.toMutableSet()
                // Toggle selection: add returns false when the item is already present, so a
                // second tap on the same item removes it.
                if (!selected.add(item)) selected.remove(item)
                fixtureState.value = current.copy(selectedItems = selected)
            },
            { fixtureState.value = fixtureState.value.copy(selectedItems = emptySet()) },
            { _, _ -> },
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            { _, _, _ -> },
            { _, _ -> },
        )
        DensityDeviceActivityFixtureScaffold(
            refreshPhase = when {
                // A manual refresh overrides the mode's fixed phase, so once onRefresh fires the
                // scaffold stays RUNNING until the mode changes and the remembered flag resets.
                fixtureManualRefreshRunning -> RouteRefreshPhase.RUNNING
                mode == DownloadsFixtureMode.REFRESH_RUNNING -> RouteRefreshPhase.RUNNING
                mode == DownloadsFixtureMode.REFRESH_PARTIAL -> RouteRefreshPhase.PARTIAL
                mode == DownloadsFixtureMode.REFRESH_ERROR -> RouteRefreshPhase.ERROR
                else -> RouteRefreshPhase.IDLE
            },
            onRefresh = {
                activityRefreshAttempts.incrementAndGet()
                fixtureManualRefreshRunning = true
            },
        ) {
            DownloadsFixtureContent(
                state = fixtureState.value,
                callbacks = callbacks,
            )
        }
    }

    companion object {
        /**
         * Shared by every instance of this activity, so the count survives activity recreation and
         * adds up across fixtures; atomic because callers may read it from another thread.
         */
        private val activityRefreshAttempts = AtomicInteger()
    }
}
