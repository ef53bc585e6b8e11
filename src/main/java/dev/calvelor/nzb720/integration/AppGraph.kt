/*
 * Builds and owns the app's shared object graph: storage, the credential vault, network
 * transports, the service registry, repositories and refresh coordinators, most of them created
 * lazily on first use. Startup works in stages. `requestOperationalInitialization` and
 * `awaitOperationalInitialization` run one shared job that wires runtimes, runs pending
 * presentation-cache migration and loads configurations. Later, `revalidateVisibleData` queues
 * per-service foreground refreshes, and `publishConfigurations` reconciles each configuration
 * change by comparing per-service generation hashes. Progress is exposed through the readiness,
 * credential-capability and trace state flows. `pauseForegroundData` and `close` only tear down
 * pieces that were actually created.
 */
package dev.calvelor.nzb720.integration

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Process
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import dev.calvelor.nzb720.BuildConfig
import dev.calvelor.nzb720.background.BackgroundSyncRuntime
import dev.calvelor.nzb720.background.LocalNotificationChannels
import dev.calvelor.nzb720.background.LocalNotificationPublisher
import dev.calvelor.nzb720.background.PlatformBackgroundSyncScheduler
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.EntityValue
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.EndpointScopedTlsConfiguration
import dev.calvelor.nzb720.core.security.AndroidKeystoreAesGcm
import dev.calvelor.nzb720.core.security.Nzb720KeystoreVaultFactory
import dev.calvelor.nzb720.core.security.VaultAccess
import dev.calvelor.nzb720.core.storage.ArtworkCacheKeyDeriver
import dev.calvelor.nzb720.core.storage.Nzb720Database
import dev.calvelor.nzb720.core.storage.RoomForegroundRefreshStateStore
import dev.calvelor.nzb720.core.storage.SqliteArtworkCacheStore
import dev.calvelor.nzb720.core.storage.SqliteCapabilityStore
import dev.calvelor.nzb720.core.storage.SqliteEncryptedCacheMaintenance
import dev.calvelor.nzb720.core.storage.SqliteEntityStore
import dev.calvelor.nzb720.core.storage.SqliteForegroundRefreshStateStore
import dev.calvelor.nzb720.core.storage.SqliteLocalActionStore
import dev.calvelor.nzb720.core.storage.SqliteSearchCacheStore
import dev.calvelor.nzb720.core.storage.SqliteServiceAccountStore
import dev.calvelor.nzb720.core.storage.SqliteTimelineStore
import dev.calvelor.nzb720.core.storage.SqliteVaultRecordStore
import dev.calvelor.nzb720.core.storage.presentation.PresentationArtworkCache
import dev.calvelor.nzb720.core.storage.presentation.presentationArtworkKey
import dev.calvelor.nzb720.core.storage.presentation.PresentationDatabase
import dev.calvelor.nzb720.core.storage.presentation.PresentationIngressPolicy
import dev.calvelor.nzb720.core.storage.presentation.PresentationMetaEntity
import dev.calvelor.nzb720.features.automation.AutomationSettingsController
import dev.calvelor.nzb720.features.automation.SharedPreferencesBackgroundSyncScheduleStore
import dev.calvelor.nzb720.features.settings.AppLockSettings
import dev.calvelor.nzb720.features.settings.BootstrapSettingsStore
import dev.calvelor.nzb720.features.settings.ConfiguredService
import dev.calvelor.nzb720.features.settings.ConfiguredServiceLink
import dev.calvelor.nzb720.features.settings.ConnectionDraftVerification
import dev.calvelor.nzb720.features.settings.ConnectionDraftVerifier
import dev.calvelor.nzb720.features.settings.ConnectionSetupUseCase
import dev.calvelor.nzb720.features.settings.ConnectionTester
import dev.calvelor.nzb720.features.settings.OperationalCredentialMigrationCoordinator
import dev.calvelor.nzb720.features.settings.OperationalCredentialMigrationResult
import dev.calvelor.nzb720.features.settings.PollingCredentialController
import dev.calvelor.nzb720.features.settings.SettingsTransferCoordinator
import dev.calvelor.nzb720.features.settings.SharedPreferencesSettingsStore
import dev.calvelor.nzb720.features.settings.StoredCredential
import dev.calvelor.nzb720.features.widget.UpcomingMediaWidgetRuntime
import dev.calvelor.nzb720.features.widget.UpcomingMediaWidgetUpdater
import dev.calvelor.nzb720.integration.migration.LegacyPresentationCacheMigration
import dev.calvelor.nzb720.integration.migration.PresentationMigrationCoordinator
import dev.calvelor.nzb720.integration.migration.TransactionalLegacyPresentationReader
import dev.calvelor.nzb720.integration.migration.TransactionalPresentationMigrationWriter
import dev.calvelor.nzb720.service.discovery.HmacDiscoveryCacheKeyDeriver
import dev.calvelor.nzb720.startup.StartupFaultGateway

import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

import kotlin.LazyThreadSafetyMode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * The defaults produce a real app: the presentation database comes from the factory on first use,
 * and `processLaunchEpoch` is the process id plus elapsed-realtime nanos, so each launch gets a
 * distinct refresh flight id. `ownsPresentationDatabase` decides whether `close` closes the
 * presentation database.
 */
public class AppGraph(
    context: Context,
    private val presentationDatabaseFactory: () -> PresentationDatabase = {
        PresentationDatabase.create(context.applicationContext)
    },
    private val ownsPresentationDatabase: Boolean = true,
    private val processLaunchEpoch: String =
        "${Process.myPid()}-${SystemClock.elapsedRealtimeNanos()}",
    private val bootstrapSettingsStore: BootstrapSettingsStore =
        BootstrapSettingsStore(context.applicationContext),
) {
    private val applicationContext = context.applicationContext
    // SupervisorJob keeps one failed child coroutine (a single service's migration or refresh, for
    // example) from cancelling the scope and its other children. `close` cancels the whole scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val initializationMutex = Mutex()
    // Caps the per-service legacy cache migrations launched at the end of initialization, so no
    // more than two run at the same time.
    internal val cacheMigrationPermits: Semaphore = Semaphore(2)
    // Flipped once with compareAndSet, so the first-access trace event and gateway call happen at
    // most once per AppGraph, even under concurrent initialization attempts.
    private val firstLegacyAccessRecorded = AtomicBoolean(false)
    private val firstKeystoreAccessRecorded = AtomicBoolean(false)
    // The current or last initialization job. It is read and replaced only while holding
    // `initializationMutex`.
    private var initializationFlight: Deferred<OperationalGraphReadiness>? = null
    private val mutableOperationalReadiness = MutableStateFlow<OperationalGraphReadiness>(OperationalGraphReadiness.NotRequested)
    private val mutableMigrationReadiness = MutableStateFlow<LegacyMigrationReadiness>(LegacyMigrationReadiness.NotRequested)
    internal val mutableCredentialCapabilities = MutableStateFlow<Map<ServiceId, ServiceCredentialCapability>>(emptyMap())
    private val mutableTimingTrace = MutableStateFlow<List<AppStartupTraceEvent>>(emptyList())
    // Stays false until the first configuration load and migration launch finish.
    // `publishConfigurations` checks it to skip presentation reconciliation during that first
    // load.
    @Volatile private var initialConfigurationLoadComplete = false
    val operationalReadiness: StateFlow<OperationalGraphReadiness> = mutableOperationalReadiness.asStateFlow()
    val migrationReadiness: StateFlow<LegacyMigrationReadiness> = mutableMigrationReadiness.asStateFlow()
    val credentialCapabilities: StateFlow<Map<ServiceId, ServiceCredentialCapability>> = mutableCredentialCapabilities.asStateFlow()
    val timingTrace: StateFlow<List<AppStartupTraceEvent>> = mutableTimingTrace.asStateFlow()
    // The delegate is kept as its own field so that `close` can ask `isInitialized()` and avoid
    // opening the database only to close it.
    private val databaseDelegate = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { Nzb720Database(applicationContext) }
    private val database by databaseDelegate
    // The factory runs at most once, on first access to `presentationDatabase`. `close` checks
    // this delegate in the same way.
    private val presentationDatabaseDelegate = lazy(LazyThreadSafetyMode.SYNCHRONIZED, presentationDatabaseFactory)
    private val presentationDatabase by presentationDatabaseDelegate
    private val localCipher by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AndroidKeystoreAesGcm("nzb720.local-data.v1", false) }
    internal val accountStore: SqliteServiceAccountStore by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        SqliteServiceAccountStore(database, localCipher)
    }
    // The legacy reader gets the account store and a trust-record resolver; the writer targets the
    // presentation database. Creating this opens both databases.
    private val presentationMigration by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        PresentationMigrationCoordinator(
            TransactionalLegacyPresentationReader(
                accountStore,
                certificateTrustStore::resolve,
            ),
            TransactionalPresentationMigrationWriter(presentationDatabase),
        )
    }
    private val entityStore by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { SqliteEntityStore(database, localCipher) }
    private val timelineStore by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { SqliteTimelineStore(database, localCipher) }
    private val predecessorArtworkStore by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { SqliteArtworkCacheStore(database, localCipher) }
    // The HMAC key behind the predecessor artwork keys is loaded from, or first created in, the
    // Android keystore when this is first used.
    private val predecessorArtworkKeys by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ArtworkCacheKeyDeriver(hmacKey(ARTWORK_HMAC_ALIAS))
    }
    private val presentationArtworkCache by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        PresentationArtworkCache(applicationContext, presentationDatabase)
    }
    // `artworkMigrator` points back to `migrateLegacyArtwork`, so migrating each legacy entity
    // also copies its cached poster into the new artwork cache.
    internal val legacyPresentationCacheMigration by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        LegacyPresentationCacheMigration(
            database = presentationDatabase,
            entities = entityStore,
            timelines = timelineStore,
            legacyRefresh = SqliteForegroundRefreshStateStore(database),
            artworkMigrator = ::migrateLegacyArtwork,
        )
    }
    private val vaultRecordStore by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { SqliteVaultRecordStore(database) }
    private val vault by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Nzb720KeystoreVaultFactory.create(vaultRecordStore)
    }
    private val capabilityStore by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { SqliteCapabilityStore(database, localCipher) }
    internal val certificateTrustStore: SharedPreferencesEndpointCertificateTrustStore by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        SharedPreferencesEndpointCertificateTrustStore(applicationContext)
    }
    private val scopedTls by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { EndpointScopedTlsConfiguration(certificateTrustStore) }
    // Created eagerly, unlike most members. When an appearance change is committed, the theme and
    // dynamic-colour values are also written to the bootstrap store, with the previous settings
    // passed along.
    public val settingsStore: SharedPreferencesSettingsStore =
        SharedPreferencesSettingsStore(
            context = applicationContext,
            bootstrapAppearanceCommit = { previous, settings ->
                bootstrapSettingsStore.commitAppearance(previous, settings.theme, settings.dynamicColor)
            },
        )

    // This block must stay below `settingsStore`. The coroutine may run at once on an IO thread,
    // and the property has to be initialized before the collector references it.
    init {
        scope.launch {
            // Waits for the first `true` from `loaded`, then mirrors each bootstrap snapshot into
            // the settings store. collectLatest abandons a publish still in progress when a newer
            // snapshot arrives.
            bootstrapSettingsStore.loaded.filter { it }.first()
            bootstrapSettingsStore.snapshot.collectLatest(settingsStore::publishBootstrapAppearance)
        }
    }

    public val configurationStore: EncryptedServiceConfigurationStore by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        EncryptedServiceConfigurationStore(accountStore)
    }
    public val connectionSetup: ConnectionSetupUseCase by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ConnectionSetupUseCase(vault, configurationStore, certificateTrustStore)
    }
    public val pollingCredentials: PollingCredentialController by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        PollingCredentialController(vault, configurationStore)
    }
    private val credentialMigration by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        OperationalCredentialMigrationCoordinator(vault, configurationStore)
    }
    // PUBLICATION mode can build more than one ConnectionTester under a race, but every caller
    // sees the same single winning instance.
    public val connectionTester: ConnectionTester by lazy(LazyThreadSafetyMode.PUBLICATION) { ConnectionTester() }
    private val settingsTransferAuthorizer by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        OneShotSensitiveOperationAuthorizer()
    }
    public val settingsTransfer: SettingsTransferCoordinator by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        SettingsTransferCoordinator(LocalSettingsArchiveStore(settingsStore, configurationStore), settingsTransferAuthorizer)
    }
    public val automationScheduleStore: SharedPreferencesBackgroundSyncScheduleStore by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        SharedPreferencesBackgroundSyncScheduleStore(applicationContext)
    }
    public val automationController: AutomationSettingsController by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        AutomationSettingsController(
            automationScheduleStore,
            PlatformBackgroundSyncScheduler(applicationContext),
        )
    }
    // Serves operational requests with OPERATIONAL_SERVICE vault access. It is kept as a delegate
    // so `clearEphemeralSecrets` and `close` touch sessions only if it exists.
    private val downloadTransportDelegate = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        EndpointDownloadTransport(
            vault,
            DownloadTransportVaultResolver(this),
            scopedTls,
            credentialAccess = VaultAccess.OPERATIONAL_SERVICE,
        )
    }
    private val downloadTransport by downloadTransportDelegate
    // Uses the same vault and TLS configuration as `downloadTransport`, but resolves through the
    // polling-copy resolver and asks for UNATTENDED_POLLING access.
    private val pollingDownloadTransport by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        EndpointDownloadTransport(
            vault,
            PollingCopyVaultResolver(this),
            scopedTls,
            credentialAccess = VaultAccess.UNATTENDED_POLLING,
        )
    }
    public val registry: ServiceRegistry by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ServiceRegistry(
            vault,
            capabilityStore,
            downloadTransport,
            pollingDownloadTransport,
            scopedTls,
        )
    }
    // Draft adapters come from the registry using the draft's own vault and TLS.
    // `configuredServices` reads the live configuration list on each use instead of a snapshot.
    private val productionConnectionDraftVerifier by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ConnectionDraftVerifier(
            adapterFactory = { configuration, draftVault, draftTls ->
                registry.createDraftAdapter(configuration, draftVault, draftTls)
            },
            configuredServices = configurationStore::list,
        )
    }
    @Volatile private var debugConnectionDraftVerifier: ConnectionDraftVerification? = null
    @Volatile private var debugServiceSetupPrefill: DebugServiceSetupPrefill? = null

    /**
     * Verifier used for connection drafts.
     *
     * Resolves to the production draft verification unless a debug verifier has been installed.
     */
    internal val connectionDraftVerifier: ConnectionDraftVerification
        get() = debugConnectionDraftVerifier ?: productionConnectionDraftVerifier

    /**
     * Installs a verifier substitute for debug tests; allowed only in a debuggable APK.
     */
    internal fun installDebugConnectionDraftVerifier(verifier: ConnectionDraftVerification) {
        requireDebuggableTestDi()
        debugConnectionDraftVerifier = verifier
    }

    public fun installDebugServiceSetupPrefill(prefill: DebugServiceSetupPrefill) {
        requireDebuggableTestDi()
        debugServiceSetupPrefill = prefill
    }

    public fun consumeDebugServiceSetupPrefill(): DebugServiceSetupPrefill? {
        // In release builds this returns null instead of throwing. In a DEBUG build the debuggable
        // check below still applies.
        if (!BuildConfig.DEBUG) return null
        requireDebuggableTestDi()
        // Returns the prefill and clears it, so each installed prefill is handed out only once.
        return debugServiceSetupPrefill.also { debugServiceSetupPrefill = null }
    }

    // Both the BuildConfig.DEBUG flag and the installed app's FLAG_DEBUGGABLE must be set.
    // Otherwise `check` throws IllegalStateException with this message.
    private fun requireDebuggableTestDi() {
        check(
            BuildConfig.DEBUG &&
                applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0,
        ) { "Setup test DI is available only in a debuggable APK." }
    }
    public val discoveryCache: EncryptedDiscoveryCacheStore by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        EncryptedDiscoveryCacheStore(SqliteSearchCacheStore(database, localCipher))
    }
    public val discoveryCacheKeys: HmacDiscoveryCacheKeyDeriver by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        HmacDiscoveryCacheKeyDeriver(discoveryHmacKey())
    }
    public val widgetStore: EncryptedWidgetStore by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        EncryptedWidgetStore(database, localCipher)
    }
    internal val widgetUpdater: UpcomingMediaWidgetUpdater by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        UpcomingMediaWidgetUpdater(applicationContext, widgetStore)
    }
    // Builds its own SQLite artwork store and key deriver over the same database and HMAC alias as
    // the predecessor fields above, so keys derived here match those. The delegate is kept for
    // `isInitialized` checks in pause and close.
    private val artworkLoaderDelegate = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        LibraryArtworkLoader(
            context = applicationContext,
            registry = registry,
            cacheStore = SqliteArtworkCacheStore(database, localCipher),
            cacheKeys = ArtworkCacheKeyDeriver(hmacKey(ARTWORK_HMAC_ALIAS)),
            settingsStore = settingsStore,
        )
    }
    private val artworkLoader by artworkLoaderDelegate
    // `artworkLoaderProvider` is a lambda, so the artwork loader (and the registry behind it) is
    // created only when the repositories first ask for it.
    private val repositoriesDelegate = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        IntegratedRepositories(
            applicationContext,
            configurationStore,
            registry,
            entityStore,
            timelineStore,
            SqliteLocalActionStore(database, localCipher),
            settingsStore,
            SqliteEncryptedCacheMaintenance(database),
            widgetUpdater,
            presentationCache = RoomPresentationCacheStore(presentationDatabase),
            artworkLoaderProvider = { artworkLoader },
        )
    }
    public val repositories: IntegratedRepositories by repositoriesDelegate
    // Refresh state lives in the presentation database. Each facet is executed through the
    // repositories.
    private val foregroundRefreshCoordinatorDelegate = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ForegroundRefreshCoordinator(
            state = RoomForegroundRefreshStateStore(presentationDatabase),
            execute = repositories::executeForegroundFacet,
        )
    }
    public val foregroundRefreshCoordinator: ForegroundRefreshCoordinator by foregroundRefreshCoordinatorDelegate
    // The arbiter is keyed by `processLaunchEpoch`, which is the same flight id that
    // `revalidateVisibleData` reports.
    private val startupRefreshArbiterDelegate = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        StartupRefreshArbiter(foregroundRefreshCoordinator, processLaunchEpoch)
    }
    private val startupRefreshArbiter by startupRefreshArbiterDelegate
    // Service id to generation hash from the last `publishConfigurations` call. It is the baseline
    // for detecting changed and deleted services.
    @Volatile private var publishedGenerations: Map<ServiceId, String> = emptyMap()
    // Set by `revalidateVisibleData` once the graph is Ready, and cleared by
    // `pauseForegroundData`. It gates refresh readiness and re-validation after configuration
    // changes.
    @Volatile private var automaticRefreshPermitted = false
    // Long.MIN_VALUE means no accepted revalidation yet, so the next call skips the debounce.
    @Volatile private var lastVisibleRevalidationAtMillis = Long.MIN_VALUE

    /**
     * Requests one cooperative, single-flight resource-initialization job.
     *
     * The caller returns immediately. Exactly one in-flight job owns each operational resource set;
     * concurrent callers join the same outcome. A failed outcome is not cached, allowing a later
     * caller to start a new attempt.
     */
    public fun requestOperationalInitialization(reason: OperationalInitializationReason) {
        recordTrace("operational_initialization_requested", mapOf("reason" to reason.name))
        // Fire-and-forget: the result is observable only through `operationalReadiness`.
        scope.launch { awaitOperationalInitialization(reason) }
    }

    public suspend fun awaitOperationalInitialization(
        reason: OperationalInitializationReason,
    ): OperationalGraphReadiness {
        val flight = initializationMutex.withLock {
            // An existing job is reused while it runs or after it finished Ready. A new job is
            // started only when none exists, or when the finished one left readiness Unavailable.
            initializationFlight
                ?.takeUnless { it.isCompleted && mutableOperationalReadiness.value is OperationalGraphReadiness.Unavailable }
                ?: scope.async { initializeOperationalResources(reason) }.also { initializationFlight = it }
        }
        // Awaited outside the mutex, so later callers can join the same job without waiting on the
        // lock.
        return flight.await()
    }

    private suspend fun initializeOperationalResources(
        reason: OperationalInitializationReason,
    ): OperationalGraphReadiness {
        val startedAt = SystemClock.elapsedRealtime()
        // Published before any work starts, so observers see Initializing together with the reason
        // and the start time.
        mutableOperationalReadiness.value = OperationalGraphReadiness.Initializing(reason, startedAt)
        recordTrace("operational_graph_initializing", mapOf("reason" to reason.name))
        return try {
            withContext(Dispatchers.IO) {
                // Hooks and runtimes are installed before `loadPresentation`. Any publish made
                // during that load therefore goes through `publishConfigurations` while
                // `initialConfigurationLoadComplete` is still false.
                repositories.attachForegroundCoordinator(foregroundRefreshCoordinator)
                configurationStore.installBeforePublish(::publishConfigurations)
                UpcomingMediaWidgetRuntime.install(widgetStore)
                BackgroundSyncRuntime.install(
                    repositories,
                    LocalNotificationPublisher(applicationContext),
                )
                LocalNotificationChannels.create(applicationContext)
                // Legacy migration runs when the inventory is incomplete or retries are pending.
                // Otherwise this whole block is skipped.
                val inventoryComplete = presentationMigration.inventoryMigrationComplete()
                val pendingInventoryRetries = presentationMigration.hasPendingInventoryRetries()
                if (!inventoryComplete || pendingInventoryRetries) {
                    if (firstLegacyAccessRecorded.compareAndSet(false, true)) {
                        recordTrace("first_legacy_gateway_access")
                        StartupFaultGateway.legacyGateway()
                    }
                    // Removes the vault-migration recovery record when nothing references it.
                    vaultRecordStore.deleteUnreferencedRecords(setOf("vault-migration-v1"))
                    // Each service that migrates also has its legacy cache migrated, inline and in
                    // sequence.
                    presentationMigration.migrateAvailableServices(false) { outcome ->
                        legacyPresentationCacheMigration.migrate(outcome.serviceId)
                    }
                    // The predecessor file fingerprint is recorded only when the inventory was
                    // incomplete at the start. A retry-only pass leaves the stored fingerprint
                    // unchanged.
                    if (!inventoryComplete) {
                        presentationDatabase.metadataDao().upsert(
                            PresentationMetaEntity(
                                PREDECESSOR_FINGERPRINT_KEY,
                                predecessorFileFingerprint(),
                                System.currentTimeMillis(),
                            ),
                        )
                    }
                }
                configurationStore.loadPresentation(presentationDatabase)
                // One coroutine per stored service, gated by `cacheMigrationPermits`. These are
                // not awaited, so Ready can be reported while they are still running.
                presentationDatabase.configurationDao().servicesSnapshot().forEach { service ->
                    scope.launch {
                        cacheMigrationPermits.withPermit {
                            legacyPresentationCacheMigration.migrate(service.serviceId)
                        }
                    }
                }
                // Set before the restore and widget launches, so configuration publishes from now
                // on reconcile presentation data.
                initialConfigurationLoadComplete = true
                scope.launch { repositories.restoreCachedPresentation() }
                scope.launch { widgetUpdater.refreshAppearance() }
            }
            // Both timestamps come from elapsed realtime. The duration is the time from
            // `startedAt` to now.
            OperationalGraphReadiness.Ready(SystemClock.elapsedRealtime(), SystemClock.elapsedRealtime() - startedAt)
                .also {
                    mutableOperationalReadiness.value = it
                    recordTrace("operational_graph_ready", mapOf("durationMillis" to it.initializationDurationMillis.toString()))
                }
        } catch (exception: CancellationException) {
            // Rethrown so that cancellation of the scope or a joiner is not turned into an
            // Unavailable outcome.
            throw exception
        } catch (_: Exception) {
            // Any other exception becomes a fixed redacted code; the exception itself is not kept.
            // Because of the Unavailable state, the next `awaitOperationalInitialization` starts a
            // fresh job.
            OperationalGraphReadiness.Unavailable("OPERATIONAL_INITIALIZATION_FAILED", SystemClock.elapsedRealtime())
                .also {
                    mutableOperationalReadiness.value = it
                    recordTrace("operational_graph_unavailable", mapOf("code" to it.redactedCode))
                }
        }
    }

    public suspend fun migrateLegacyCredentials(): List<ServiceCredentialMigrationOutcome> {
        // Set before waiting on initialization, so observers see the migration as started even
        // while the graph is still initializing.
        mutableMigrationReadiness.value = LegacyMigrationReadiness.Initializing
        recordTrace("legacy_credential_migration_started")
        val started = awaitOperationalInitialization(OperationalInitializationReason.LEGACY_MIGRATION)
        // A non-Ready outcome records Blocked and then throws. Callers must handle the exception;
        // no outcome list is returned.
        if (started !is OperationalGraphReadiness.Ready) {
            mutableMigrationReadiness.value = LegacyMigrationReadiness.Blocked("OPERATIONAL_INITIALIZATION_FAILED")
            throw IllegalStateException("Operational initialization is unavailable")
        }
        return withContext(Dispatchers.IO) {
            val services = configurationStore.list()
            // Every service is marked MigrationPending first, so the full set is visible before
            // the services are migrated one at a time.
            mutableCredentialCapabilities.value = services.associate {
                it.serviceId to ServiceCredentialCapability.MigrationPending
            }
            // Each service goes from Initializing to its mapped result before the next one starts.
            // The returned list keeps the order of `configurationStore.list()`.
            services.map { service ->
                updateCredentialCapability(service.serviceId, ServiceCredentialCapability.Initializing)
                credentialMigration.migrate(service.serviceId)
                    .also { result ->
                        updateCredentialCapability(service.serviceId, result.toCapability())
                    }
                    .let { ServiceCredentialMigrationOutcome(service.serviceId, it) }
            }.also { outcomes ->
                val hasBlockedOutcome = outcomes.any { outcome ->
                    outcome.result !is OperationalCredentialMigrationResult.NotNeeded &&
                        outcome.result !is OperationalCredentialMigrationResult.Migrated
                }
                // Any result other than NotNeeded or Migrated blocks. An empty service list counts
                // as Complete.
                mutableMigrationReadiness.value = if (hasBlockedOutcome) {
                    LegacyMigrationReadiness.Blocked("CREDENTIAL_ACTION_REQUIRED")
                } else {
                    LegacyMigrationReadiness.Complete
                }
                recordTrace(
                    "legacy_credential_migration_finished",
                    mapOf(
                        "result" to if (hasBlockedOutcome) "BLOCKED" else "COMPLETE",
                        "serviceCount" to outcomes.size.toString(),
                    ),
                )
            }
        }
    }

    /** Commits app-lock settings to the bootstrap store before updating the settings store. */
    public suspend fun commitAppLock(appLock: AppLockSettings): Result<Unit> {
        // On a bootstrap failure this returns early, so the settings store never holds an app lock
        // the bootstrap store lacks.
        bootstrapSettingsStore.commitAppLock(appLock).onFailure { return Result.failure(it) }
        // Exceptions from `settingsStore.update` are caught into a failed Result; the bootstrap
        // commit above is not rolled back.
        return runCatching { settingsStore.update { it.copy(appLock = appLock) } }
    }

    /**
     * Queues a foreground refresh for every registered service, migrating credentials first
     * where the service's capability is not yet ready.
     *
     * Calls closer together than [VISIBLE_REVALIDATION_DEBOUNCE_MILLIS] are ignored.
     */
    @Synchronized
    public fun revalidateVisibleData() {
        // The flight id is this process's launch epoch, so every call made during one process run
        // reports the same id.
        val refreshFlightId = processLaunchEpoch
        val refreshIntentId = "visible-presentation"
        StartupFaultGateway.event(
            "startup_refresh_intent",
            "flightId=$refreshFlightId;intentId=$refreshIntentId",
        )

        // Before the graph is Ready, this only triggers initialization. Nothing is queued and the
        // debounce timestamp is untouched.
        if (mutableOperationalReadiness.value !is OperationalGraphReadiness.Ready) {
            requestOperationalInitialization(OperationalInitializationReason.PRESENTATION_READY)
            return
        }
        // Set before the offline and empty checks, so later configuration changes may trigger
        // revalidation even if this call queues nothing.
        automaticRefreshPermitted = true
        // When automatic network use is not allowed, every registered service is marked
        // Unavailable, no refresh is queued, and the debounce clock is not advanced.
        if (!StartupFaultGateway.automaticNetworkAllowed()) {
            registry.services.value.keys.forEach { serviceId ->
                updateCredentialCapability(
                    serviceId,
                    ServiceCredentialCapability.Unavailable("OFFLINE_STARTUP_ACCEPTANCE"),
                )
            }
            return
        }
        val targets = registry.services.value.values.toList()
        // No registered services means an early return before the debounce timestamp is stamped.
        if (targets.isEmpty()) return

        val nowMillis = SystemClock.elapsedRealtime()
        val lastAccepted = lastVisibleRevalidationAtMillis
        // Example: a call accepted at 10_000 ms makes a call at 14_999 ms return here (4_999 <
        // 5_000), while a call at 15_000 ms is accepted.
        if (
            lastAccepted != Long.MIN_VALUE &&
            nowMillis - lastAccepted < VISIBLE_REVALIDATION_DEBOUNCE_MILLIS
        ) {
            return
        }
        // Stamped before the per-service launches, so a second call that starts while these
        // coroutines run is debounced.
        lastVisibleRevalidationAtMillis = nowMillis
        targets.forEach { target ->
            val generation = runCatching {
                configurationGeneration(target.configuration)
            }.getOrNull() ?: return@forEach
            scope.launch {
                val serviceId = target.configuration.serviceId
                // A service already marked Ready skips migration. Any other state, including a
                // missing entry, runs credential migration before the intent is submitted.
                val current = mutableCredentialCapabilities.value[serviceId]
                val capability = if (current == ServiceCredentialCapability.Ready) {
                    ServiceCredentialCapability.Ready
                } else {
                    updateCredentialCapability(serviceId, ServiceCredentialCapability.Initializing)
                    credentialMigration.migrate(serviceId).toCapability().also {
                        updateCredentialCapability(serviceId, it)
                    }
                }
                // `foreground` and `unlocked` read `automaticRefreshPermitted` when this coroutine
                // runs, so a pause in the meantime submits the intent as not ready.
                startupRefreshArbiter.submit(
                    StartupRefreshIntent(
                        serviceId = serviceId,
                        generation = generation,
                        facets = foregroundFacets(target.configuration.kind),
                        readiness = StartupRefreshReadiness(
                            foreground = automaticRefreshPermitted,
                            unlocked = automaticRefreshPermitted,
                            presentationFacetDrawn = true,
                            publicConfigurationReady = true,
                            migrationFacetReady = true,
                            credentialsReady = capability is ServiceCredentialCapability.Ready,
                        ),
                    ),
                )
            }
        }
    }

    internal suspend fun publishConfigurations(services: List<ConfiguredService>) {
        // Example: previous {A:g1, B:g2} and new services [A with g1', C with g3] give changed =
        // [A, C] and deleted = {B}.
        val generations = services.associate { it.serviceId to configurationGeneration(it) }
        val previous = publishedGenerations
        // A service new to this publish has no previous generation, so it always counts as
        // changed.
        val changedServices = services.filter { previous[it.serviceId] != generations[it.serviceId] }
        val deleted = previous.keys - generations.keys
        // During the first configuration load this block is skipped: no presentation deletes or
        // per-service migrations run, and no reconcile traces are recorded.
        if (initialConfigurationLoadComplete) {
            deleted.forEach { presentationMigration.deleteService(it) }
            // Each changed service is migrated with its position in `services`, then its legacy
            // cache is migrated, one service at a time.
            changedServices.forEach { service ->
                val outcome = presentationMigration.migrateService(service.serviceId, services.indexOf(service))
                legacyPresentationCacheMigration.migrate(service.serviceId.value)
                recordTrace(
                    "presentation_service_reconciled",
                    mapOf("serviceId" to outcome.serviceId, "phase" to outcome.phase.name, "result" to (outcome.redactedErrorCode ?: "OK")),
                )
            }
        }
        if (changedServices.isNotEmpty() || deleted.isNotEmpty()) {
            // The first publish, with an empty previous map, cancels nothing. Later publishes
            // cancel warmup and visible-activity leases only for changed or deleted services.
            if (previous.isNotEmpty()) {
                foregroundRefreshCoordinator.cancelForServices(
                    (changedServices.mapTo(mutableSetOf()) { it.serviceId }) + deleted,
                    setOf(RefreshLease.CONFIGURATION_WARMUP, RefreshLease.VISIBLE_ACTIVITY),
                )
            }
        }
        // The coordinator and repositories get the new generations before `publishedGenerations`
        // advances. A publish that throws first leaves the old baseline, so the same change is
        // detected again next time.
        foregroundRefreshCoordinator.replaceGenerations(generations)
        repositories.replaceConfigurations(services, generations)
        publishedGenerations = generations
        // The fingerprint is refreshed only for real changes after the initial load, which matches
        // the reconciliation gate above.
        if (initialConfigurationLoadComplete && (changedServices.isNotEmpty() || deleted.isNotEmpty())) {
            presentationDatabase.metadataDao().upsert(
                PresentationMetaEntity(
                    PREDECESSOR_FINGERPRINT_KEY,
                    predecessorFileFingerprint(),
                    System.currentTimeMillis(),
                ),
            )
        }
        // Re-validation goes through the normal debounce, so it is dropped if an accepted
        // revalidation happened within the last 5_000 ms.
        if (automaticRefreshPermitted && changedServices.isNotEmpty()) revalidateVisibleData()
    }

    public fun pauseForegroundData() {
        // Resetting the sentinel lets the first revalidation after a pause bypass the debounce.
        lastVisibleRevalidationAtMillis = Long.MIN_VALUE
        automaticRefreshPermitted = false
        // Each component is cancelled only if it already exists, so pausing never creates new
        // objects.
        if (startupRefreshArbiterDelegate.isInitialized()) {
            startupRefreshArbiter.cancelForeground()
        }
        if (foregroundRefreshCoordinatorDelegate.isInitialized()) {
            foregroundRefreshCoordinator.cancel()
        }
        if (artworkLoaderDelegate.isInitialized()) artworkLoader.cancelActiveLoads()
    }

    public fun grantSettingsTransferAuthorization() {
        settingsTransferAuthorizer.grant()
    }

    // Drops download-transport sessions only if the transport was created, and revokes any granted
    // settings-transfer authorization.
    public fun clearEphemeralSecrets() {
        if (downloadTransportDelegate.isInitialized()) {
            downloadTransport.clearSessions()
        }
        settingsTransferAuthorizer.revoke()
    }
    // Work-producing components are closed first, then the databases, and the scope last. Launched
    // coroutines may still be running until the scope is cancelled.
    public fun close() {
        if (startupRefreshArbiterDelegate.isInitialized()) {
            startupRefreshArbiter.close()
        }
        if (foregroundRefreshCoordinatorDelegate.isInitialized()) {
            foregroundRefreshCoordinator.close()
        }
        if (artworkLoaderDelegate.isInitialized()) {
            artworkLoader.close()
        }
        if (downloadTransportDelegate.isInitialized()) {
            downloadTransport.clearSessions()
        }
        settingsTransferAuthorizer.revoke()
        if (databaseDelegate.isInitialized()) {
            database.close()
        }
        // An injected presentation database with `ownsPresentationDatabase` false is left open for
        // its owner.
        if (ownsPresentationDatabase && presentationDatabaseDelegate.isInitialized()) {
            presentationDatabase.close()
        }
        scope.cancel()
    }

    private fun updateCredentialCapability(serviceId: ServiceId, capability: ServiceCredentialCapability) {
        // `update` retries on contention, so concurrent per-service updates from launched
        // coroutines do not overwrite each other.
        mutableCredentialCapabilities.update { it + (serviceId to capability) }
    }

    internal fun recordTrace(name: String, attributes: Map<String, String> = emptyMap()) {
        val event = AppStartupTraceEvent(name, SystemClock.elapsedRealtimeNanos(), Thread.currentThread().name, attributes)
        // The lock makes the read-append-write atomic across threads. `takeLast` keeps the newest
        // 64 events, so the 65th event drops the oldest.
        synchronized(mutableTimingTrace) {
            mutableTimingTrace.value = (mutableTimingTrace.value + event).takeLast(MAX_TRACE_EVENTS)
        }
    }

    private fun discoveryHmacKey(): SecretKey =
        hmacKey(DISCOVERY_HMAC_ALIAS)

    // Returns the existing keystore key for the alias, or generates one. The key is HMAC-SHA256,
    // sign/verify only, with no user authentication needed.
    private fun hmacKey(alias: String): SecretKey {
        if (firstKeystoreAccessRecorded.compareAndSet(false, true)) {
            recordTrace("first_keystore_gateway_access", mapOf("gateway" to "hmac"))
        }
        StartupFaultGateway.keystoreGateway()
        // Loading with null is the standard way to open the Android keystore provider.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        // The key is generated inside AndroidKeyStore, so only the SecretKey handle reaches the
        // app.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
            )
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false)
                .build(),
        )
        return generator.generateKey()
    }

    /** Copies a poster cached under the predecessor artwork key into the presentation artwork cache. */
    internal suspend fun migrateLegacyArtwork(snapshot: EntitySnapshot, generation: String) {
        // An entity without a text `posterPath` has no artwork to copy.
        val candidate = (snapshot.payload["posterPath"] as? EntityValue.Text)?.value ?: return
        PresentationIngressPolicy.validateRelativeCandidate(candidate)
        // The predecessor key comes from the service, generation and path, with a null last
        // argument. The new key below also includes the entity's remote id.
        val oldKey = predecessorArtworkKeys.derive(snapshot.ref.serviceId, generation, candidate, null)
        // No predecessor entry means nothing to migrate, and the function returns quietly.
        val old = predecessorArtworkStore.get(
            oldKey,
            snapshot.ref.serviceId,
            generation,
            Instant.now(),
            false,
        ) ?: return
        // The bytes are copied together with the original expiry, so migration does not extend the
        // artwork's lifetime.
        presentationArtworkCache.put(
            presentationArtworkKey(snapshot.ref.serviceId, generation, candidate, null, snapshot.ref.remoteId.value),
            old.bytes,
            old.expiresAt,
        )
    }

    // Example: "nzb720.db:true:4096:<mtime>|nzb720.db-wal:false:0:0". `File.length()` and
    // `lastModified()` return 0 for a missing file.
    private fun predecessorFileFingerprint(): String =
        listOf("nzb720.db", "nzb720.db-wal")
            .map { applicationContext.getDatabasePath(it) }
            .joinToString("|") { file ->
                "${file.name}:${file.exists()}:${file.length()}:${file.lastModified()}"
            }

    // Keystore aliases and the metadata key are persisted identifiers. Changing them would orphan
    // existing keys and records.
    private companion object {
        const val MAX_TRACE_EVENTS = 64
        const val PREDECESSOR_FINGERPRINT_KEY = "legacy.predecessor.file-fingerprint.v1"
        const val ARTWORK_HMAC_ALIAS = "nzb720.artwork-cache-hmac.v1"
        const val DISCOVERY_HMAC_ALIAS = "nzb720.discovery-cache-hmac.v1"
        const val VISIBLE_REVALIDATION_DEBOUNCE_MILLIS = 5_000L
    }

}

/**
 * NotNeeded and Migrated both map to Ready. Failed maps to Unavailable with a fixed code, and the
 * failure detail is dropped.
 */
internal fun OperationalCredentialMigrationResult.toCapability(): ServiceCredentialCapability =
    when (this) {
        OperationalCredentialMigrationResult.NotNeeded,
        OperationalCredentialMigrationResult.Migrated -> ServiceCredentialCapability.Ready

        is OperationalCredentialMigrationResult.AuthorizationRequired ->
            ServiceCredentialCapability.ExplicitAuthorizationRequired

        is OperationalCredentialMigrationResult.ReentryRequired ->
            ServiceCredentialCapability.ReentryRequired

        is OperationalCredentialMigrationResult.Failed ->
            ServiceCredentialCapability.Unavailable("CREDENTIAL_MIGRATION_FAILED")
    }

/**
 * Returns a 32-character lowercase hex string taken from the first 16 bytes of a SHA-256 digest
 * over the service's configuration fields.
 */
internal fun configurationGeneration(service: ConfiguredService): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // Each field is written as a presence marker, then a big-endian length prefix and the UTF-8 bytes.
    fun update(value: String?) {
        // The presence byte keeps a null field from producing the same bytes as a present value.
        if (value == null) {
            digest.update(0)
            return
        }
        digest.update(1)
        val bytes = value.toByteArray(Charsets.UTF_8)
        // Example: "abc" is written as 01, then 00 00 00 03, then the three UTF-8 bytes. The
        // length prefix stops adjacent fields from running together.
        digest.update(
            byteArrayOf(
                (bytes.size ushr 24).toByte(),
                (bytes.size ushr 16).toByte(),
                (bytes.size ushr 8).toByte(),
                bytes.size.toByte(),
            ),
        )
        digest.update(bytes)
    }
    // The fixed leading tag separates these hashes from any other digest that uses the same field
    // encoding.
    update("nzb720-configuration-generation-v2")
    update(service.serviceId.value)
    update(service.kind.name)
    // Endpoints keep their list order and the index is hashed, so reordering endpoints changes the
    // generation.
    service.endpoints.forEachIndexed { index, endpoint ->
        update(index.toString())
        update(endpoint.endpointId.value)
        update(endpoint.role.name)
        update(endpoint.origin.scheme?.lowercase())
        update(endpoint.origin.host?.lowercase())
        // A default port hashes as "-1". So an https origin on 443 (or http on 80) hashes the same
        // as one whose port is already -1.
        update(
            when {
                endpoint.origin.scheme.equals("https", ignoreCase = true) &&
                    endpoint.origin.port == 443 -> "-1"
                endpoint.origin.scheme.equals("http", ignoreCase = true) &&
                    endpoint.origin.port == 80 -> "-1"
                else -> endpoint.origin.port.toString()
            },
        )
        update(endpoint.basePath)
        update(endpoint.cleartextOptIn.toString())
        update(endpoint.trustRecordId)
    }
    // Credentials are sorted before hashing, so their stored order does not affect the generation.
    // Ties on every sort key keep their list order.
    service.credentials.sortedWith(
        compareBy<StoredCredential>({ it.endpointId?.value.orEmpty() }, { it.purpose.name }, { it.sourcePurpose.name }, { it.vaultId.value }, { it.headerName.orEmpty() }),
    ).forEach { credential ->
        update(credential.endpointId?.value)
        update(credential.purpose.name)
        update(credential.sourcePurpose.name)
        update(credential.vaultId.value)
        update(credential.handle.opaqueId)
        // The header name is lowercased, so a change only in its case does not change the
        // generation.
        update(credential.headerName?.lowercase())
    }
    update(service.unattendedPollingEnabled.toString())
    service.links.sortedWith(
        compareBy<ConfiguredServiceLink>({ it.role.name }, { it.targetServiceId.value }),
    ).forEach { link ->
        update(link.role.name)
        update(link.targetServiceId.value)
    }
    // Options are hashed in sorted key order, so map iteration order does not affect the result.
    service.options.toSortedMap().forEach { (key, value) ->
        update(key)
        update(value)
    }
    // `take(16)` truncates the 32-byte digest to 128 bits, and `%02x` prints each byte, negative
    // ones included, as two hex digits.
    return digest.digest().take(16).joinToString("") { "%02x".format(it) }
}
