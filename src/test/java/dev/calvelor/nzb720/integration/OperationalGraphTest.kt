/*
 * Boots the app under Robolectric the way Nzb720Application does: the bootstrap graph is read from
 * the application, and through it the operational graph, its presentation database and the
 * bootstrap settings store. One test checks that startup migration completes on an empty install.
 * One writes a service through the legacy SQLite store first and checks that migration copies it
 * into the presentation database. One checks that a committed appearance is read back by a second
 * settings store. The keystore must be installed before anything reads bootstrapGraph, and
 * readiness work gets time to finish before the next test starts.
 */
package dev.calvelor.nzb720.integration

import androidx.test.core.app.ApplicationProvider
import dev.calvelor.nzb720.Nzb720Application
import dev.calvelor.nzb720.StartupMigrationOutcome
import dev.calvelor.nzb720.core.model.AuthenticationKind
import dev.calvelor.nzb720.core.model.EndpointHost
import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.EndpointProfile
import dev.calvelor.nzb720.core.model.EndpointRole
import dev.calvelor.nzb720.core.model.EndpointScheme
import dev.calvelor.nzb720.core.model.HostId
import dev.calvelor.nzb720.core.model.HostProfile
import dev.calvelor.nzb720.core.model.ServiceAccount
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.security.AndroidKeystoreAesGcm
import dev.calvelor.nzb720.core.storage.Nzb720Database
import dev.calvelor.nzb720.core.storage.SqliteServiceAccountStore
import dev.calvelor.nzb720.core.ui.DesignTheme
import dev.calvelor.nzb720.features.settings.BootstrapSettingsSnapshot
import dev.calvelor.nzb720.features.settings.BootstrapSettingsStore
import dev.calvelor.nzb720.features.settings.ThemePreference
import dev.calvelor.nzb720.resolveStartupMigration
import dev.calvelor.nzb720.stubs.SoftwareAndroidKeyStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start as Nzb720Application builds it: its BootstrapGraph, then the operational graph behind it. */
@RunWith(RobolectricTestRunner::class)
class OperationalGraphTest {
    /**
     * Under the Robolectric runner this is the application instance the runner created, so
     * bootstrapGraph here is the app's own graph.
     */
    private val application: Nzb720Application = ApplicationProvider.getApplicationContext()

    // onCreate builds the BootstrapGraph lazily, so the keystore is first touched after this.
    @Before
    fun installKeystore() = SoftwareAndroidKeyStore.install()

    /**
     * Readiness launches the widget and cache refreshes on the graph's scope without waiting; they get a moment to
     * finish before the test's databases close, or they fail in the next test's time.
     */
    @After
    fun letReadinessRefreshesFinish() = Thread.sleep(1_500)

    @Test
    fun aFreshInstallReachesReady() = runBlocking {
        // With nothing stored, migration has nothing to move and must still end at Complete.
        assertEquals(StartupMigrationOutcome.Complete, application.bootstrapGraph.operationalUi.resolveStartupMigration())
    }

    @Test
    fun aLegacyServiceMovesIntoThePresentationDatabase() = runBlocking {
        // The legacy row is written and its database closed before bootstrapGraph is first read,
        // so the stored service is already on disk when the lazily built graph runs migration.
        val host = HostProfile(HostId("host-1"), "Media server", "local-first-remote-fallback")
        val legacy = Nzb720Database(application)
        SqliteServiceAccountStore(legacy, AndroidKeystoreAesGcm("nzb720.local-data.v1", false)).save(
            host,
            EndpointProfile(EndpointId("sonarr-1-primary"), host.id, EndpointRole.PRIMARY, EndpointScheme.HTTPS, EndpointHost("tv.example.org"), 8989),
            ServiceAccount(ServiceId("sonarr-1"), host.id, ServiceKind.SONARR, "Series", AuthenticationKind.API_KEY),
        )
        legacy.close()

        val graph = application.bootstrapGraph
        // Migration has to finish before the DAO is queried, or the presentation database would
        // not yet hold the service.
        assertEquals(StartupMigrationOutcome.Complete, graph.operationalUi.resolveStartupMigration())
        val dao = graph.presentationDatabase.configurationDao()
        val service = requireNotNull(dao.service("sonarr-1"))
        assertEquals("SONARR" to "Series", service.kind to service.displayLabel)
        // Endpoints are looked up under the service's configurationGeneration, and the one saved
        // endpoint must come back with the host and port given above.
        val endpoint = dao.endpoints("sonarr-1", service.configurationGeneration).single()
        assertEquals("tv.example.org:8989", "${endpoint.canonicalHost}:${endpoint.port}")
    }

    @Test
    fun aCommittedAppearanceIsReadBackByANewStore() = runBlocking {
        // getOrThrow makes a failed commit fail the test instead of leaving a silently unchanged
        // store.
        application.bootstrapGraph.bootstrapSettings
            .commitAppearance(DesignTheme.SOFT_UTILITY, ThemePreference.DARK, dynamicColor = false).getOrThrow()
        val reopened = BootstrapSettingsStore(application)
        // The new store loads from disk in the background; waiting for loaded to emit true keeps
        // the assertion from reading its default snapshot.
        reopened.loaded.first { it }
        assertEquals(
            BootstrapSettingsSnapshot(designTheme = DesignTheme.SOFT_UTILITY, theme = ThemePreference.DARK, dynamicColor = false),
            reopened.snapshot.value,
        )
    }
}
