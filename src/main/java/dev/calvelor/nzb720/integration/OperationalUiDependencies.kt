/*
 * Gives UI code a narrow view of the app graph: every property reads through to the graph on each
 * access and every method forwards a single call to it, so state and call-order rules stay in the
 * graph.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.features.settings.AppLockSettings
import dev.calvelor.nzb720.features.settings.SharedPreferencesSettingsStore
import kotlinx.coroutines.flow.StateFlow

/**
 * Operational dependency surface exposed to UI consumers.
 *
 * Exposes repositories, settings, migration and foreground cleanup by delegating to the app graph.
 */
class OperationalUiDependencies internal constructor(
    private val graph: AppGraph,
) {
    /**
     * Returns the wrapped graph itself, so code in this module can reach graph members that are
     * not re-exposed here.
     */
    internal val legacyGraph: AppGraph
        get() = graph

    val configurationStore: EncryptedServiceConfigurationStore
        get() = graph.configurationStore

    val registry: ServiceRegistry
        get() = graph.registry

    val repositories: IntegratedRepositories
        get() = graph.repositories

    val settingsStore: SharedPreferencesSettingsStore
        get() = graph.settingsStore

    val readiness: StateFlow<OperationalGraphReadiness>
        get() = graph.operationalReadiness

    /**
     * Tags the request with PRESENTATION_READY and returns whatever readiness the graph reports
     * when the call resumes.
     */
    suspend fun initializeOperational(): OperationalGraphReadiness =
        graph.awaitOperationalInitialization(
            OperationalInitializationReason.PRESENTATION_READY,
        )

    suspend fun migrateLegacyCredentials(): List<ServiceCredentialMigrationOutcome> =
        graph.migrateLegacyCredentials()

    suspend fun commitAppLock(appLock: AppLockSettings): Result<Unit> =
        graph.commitAppLock(appLock)

    fun revalidateVisibleData() {
        graph.revalidateVisibleData()
    }

    fun pauseForegroundData() {
        graph.pauseForegroundData()
    }

    fun clearEphemeralSecrets() {
        graph.clearEphemeralSecrets()
    }
}
