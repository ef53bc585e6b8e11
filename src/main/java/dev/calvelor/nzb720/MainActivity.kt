/*
 * Hosts the whole app in one Compose tree whose outer theme and inner gate both follow shared
 * state. onCreate picks the launch window theme from the stored bootstrap snapshot and registers
 * the credential launcher. It then queues any deep link from the intent and starts collectors for
 * the bootstrap snapshot, device-credential prompts and navigation deliveries. StartupCoordinator,
 * a ViewModel that outlives recreation, owns the startup and maintenance state; Gate renders
 * whichever step it reports, and the activity answers its requests. Only after maintenance reaches
 * Complete is the operational graph built off the main thread and the SignalDeckApp shell shown,
 * fed by the navigationRequests channel.
 */
package dev.calvelor.nzb720

import android.app.KeyguardManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.ui.Nzb720ChooserHostTheme
import dev.calvelor.nzb720.core.ui.Nzb720Theme
import dev.calvelor.nzb720.core.ui.StartupMigrationAuthorizationGate
import dev.calvelor.nzb720.core.ui.StartupMigrationRecoveryGate
import dev.calvelor.nzb720.core.ui.StartupMigrationReentryGate
import dev.calvelor.nzb720.core.ui.StartupProgressGate
import dev.calvelor.nzb720.core.ui.resolveLaunchAppearance
import dev.calvelor.nzb720.features.settings.AppLockGate
import dev.calvelor.nzb720.features.settings.BootstrapSettingsStore
import dev.calvelor.nzb720.features.settings.SettingsState
import dev.calvelor.nzb720.features.settings.ThemePreference
import dev.calvelor.nzb720.features.shell.AppNavigationRequest
import dev.calvelor.nzb720.features.shell.PresentationStartupShell
import dev.calvelor.nzb720.features.shell.PresentationUiDependencies
import dev.calvelor.nzb720.features.shell.SignalDeckApp
import dev.calvelor.nzb720.integration.OperationalUiDependencies
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The launcher activity: it turns the startup state into its gate (theme choice, app lock, the
 * cached presentation shell, the migration gates) and then into the operational shell.
 */
class MainActivity : ComponentActivity() {
    /**
     * Read through the application object on every access; the cast holds only while
     * Nzb720Application is the app's Application class.
     */
    private val bootstrapGraph get() = (application as Nzb720Application).bootstrapGraph

    internal val bootstrapSettingsStore: BootstrapSettingsStore get() = bootstrapGraph.bootstrapSettings

    /** Null until the bootstrap settings are loaded. */
    internal val rootSettings = MutableStateFlow<SettingsState?>(null)
    internal val operationalReady = MutableStateFlow(false)

    /**
     * Created once per activity scope by viewModels and kept across configuration changes. The
     * SavedStateHandle lets it restore its state after the process is recreated. The two effects
     * hand migration and readiness work back to this activity.
     */
    internal val startupCoordinator: StartupCoordinator by viewModels {
        viewModelFactory {
            initializer {
                StartupCoordinator(
                    savedStateHandle = createSavedStateHandle(),
                    migrationEffect = { runStartupMigration() },
                    readyEffect = { revalidateOnTick(this@MainActivity, it) },
                    clockMillis = ElapsedRealtimeSource,
                )
            }
        }
    }

    /**
     * Deep links resolved by resolveAndNavigate wait here until the operational shell collects
     * them. BUFFERED lets send return without a collector until the buffer fills, and
     * receiveAsFlow hands each request to one collector only.
     */
    private val navigationRequests = Channel<AppNavigationRequest>(Channel.BUFFERED)
    /**
     * The device-credential prompt in flight, if any; the launcher callback completes it with the
     * activity result code.
     */
    private var pendingCredentialResult: CompletableDeferred<Int>? = null
    /**
     * Must be assigned in onCreate, because a result launcher has to be registered before the
     * activity is started.
     */
    private lateinit var credentialLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        // setTheme comes before super.onCreate, so the window is built with the design theme from
        // the current snapshot, which may still hold defaults at this point.
        val systemDark = resources.configuration.isNightMode()
        setTheme(resolveLaunchAppearance(bootstrapSettingsStore.snapshot.value.designTheme, systemDark).themeResource())
        enableEdgeToEdge(transparentSystemBarStyle(systemDark), transparentSystemBarStyle(systemDark))
        super.onCreate(savedInstanceState)
        bootstrapGraph.record("main_activity_on_create")
        credentialLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            pendingCredentialResult?.complete(result.resultCode)
        }
        // A recreated activity has already queued the links of its intent.
        if (savedInstanceState == null) enqueueDeepLink(intent)
        lifecycleScope.launch {
            // The defaults published before the first read would show the chooser to a user who
            // has already chosen.
            bootstrapSettingsStore.loaded.first { it }
            // From the first loaded snapshot on, each snapshot goes to BootstrapSnapshotCollector,
            // seeded with a default SettingsState.
            bootstrapSettingsStore.snapshot.collect(BootstrapSnapshotCollector(this@MainActivity, SettingsState()))
        }
        // These collect in lifecycleScope, so each activity instance takes the coordinator's
        // requests only while it exists.
        lifecycleScope.launch { startupCoordinator.authorizationLaunches.collect(AuthorizationRequestCollector(this@MainActivity)) }
        lifecycleScope.launch { startupCoordinator.navigationRequests.collect(PendingNavigationCollector(this@MainActivity)) }
        lifecycleScope.launch {
            // Nothing operational is built until the coordinator reports Complete. Settings
            // observation then runs in a child coroutine alongside readiness observation, so
            // neither blocks the other.
            startupCoordinator.maintenance.first { it == StartupMaintenanceState.Complete }
            val dependencies = awaitOperationalGraph()
            launch { observeSettings(dependencies, this@MainActivity) }
            observeReadiness(dependencies, this@MainActivity)
        }
        setContent { Root() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes the new intent the one getIntent returns from now on.
        setIntent(intent)
        enqueueDeepLink(intent)
    }

    override fun onResume() {
        super.onResume()
        startupCoordinator.onForegroundResumed()
    }

    override fun onStop() {
        super.onStop()
        // A configuration change is no trip to the background.
        if (!isChangingConfigurations) {
            startupCoordinator.onRealBackgrounded()
            // The safe call skips the pause when no operational UI has been created yet.
            bootstrapGraph.operationalUiIfCreated?.pauseForegroundData()
        }
    }

    /**
     * The graph is read on the IO dispatcher, so whatever work its getter does stays off the main
     * thread.
     */
    internal suspend fun awaitOperationalGraph(): OperationalUiDependencies =
        withContext(Dispatchers.IO) { bootstrapGraph.operationalUi }

    /** Asks the device to confirm the user and reports the outcome to the coordinator. */
    internal suspend fun launchAuthorization(request: AuthorizationRequest) {
        val keyguard = getSystemService(KeyguardManager::class.java)
        @Suppress("DEPRECATION")
        val intent = keyguard?.createConfirmDeviceCredentialIntent("Unlock nzb720", "Confirm your device credential to continue.")
        // A null KeyguardManager or a null intent, which the platform returns when no secure lock
        // is set, ends as UNAVAILABLE without a prompt.
        val outcome = if (intent == null) {
            AuthorizationOutcome.UNAVAILABLE
        } else {
            // The deferred is stored before launching, so the result callback has something to
            // complete; the coroutine then suspends until the prompt returns.
            val result = CompletableDeferred<Int>()
            pendingCredentialResult = result
            credentialLauncher.launch(intent)
            when (result.await()) {
                RESULT_OK -> AuthorizationOutcome.GRANTED
                RESULT_CANCELED -> AuthorizationOutcome.CANCELLED
                else -> AuthorizationOutcome.DENIED
            }
        }
        // The response carries the request's id, so the coordinator can match it to the request it
        // launched.
        startupCoordinator.submitAuthorizationResult(AuthorizationResponse(request.requestId, outcome))
    }

    /** Opens a queued deep link in the shell; a link the shell cannot open is dropped. */
    internal suspend fun resolveAndNavigate(delivery: PendingNavigationDelivery) {
        // A search maps straight across; an item is dropped when toItemKind gives no kind for its
        // kind string.
        val request = when (val pending = delivery.request) {
            is PendingNavigationRequest.Search -> AppNavigationRequest.Search(pending.query)
            is PendingNavigationRequest.Item -> pending.kind.toItemKind()?.let { kind ->
                AppNavigationRequest.Item(ItemRef(ServiceId(pending.localServiceId), kind, RemoteId(pending.remoteId)))
            }
        }
        if (request != null) navigationRequests.send(request)
        // The delivery is acknowledged whether or not a request was sent, and only after send
        // returns, which can suspend while the channel buffer is full.
        startupCoordinator.acknowledgeNavigation(delivery.deliveryId)
    }

    internal fun lockApp() {
        startupCoordinator.lockApp()
    }

    internal fun requestSensitiveUnlock(onUnlocked: () -> Unit) {
        lifecycleScope.launch {
            // Each request gets a fresh random id, so no two share one; onUnlocked runs only on
            // GRANTED, and any other outcome does nothing.
            val outcome = startupCoordinator.authorizeSensitiveOperation("sensitive-${UUID.randomUUID()}")
            if (outcome == AuthorizationOutcome.GRANTED) onUnlocked()
        }
    }

    /**
     * Records the timing mark before telling the coordinator the shell is drawn.
     */
    internal fun acknowledgePresentationShellReady() {
        bootstrapGraph.record("presentation_shell_ready")
        acknowledgeShellReady()
    }

    internal fun completeFirstRunDesignTheme(theme: dev.calvelor.nzb720.core.ui.DesignTheme) {
        lifecycleScope.launch { applyDesignTheme(theme) }
    }

    /**
     * Lazy, so the coordinator is reached only on first use, after the activity is attached.
     */
    private val acknowledgeShellReady by lazy { AcknowledgeShellReadyRef(startupCoordinator) }

    private fun enqueueDeepLink(intent: Intent?) {
        // A null intent queues nothing.
        val extras = intent ?: return
        // A search query wins over the item extras. Otherwise all four item extras must be
        // present, and a missing one returns before anything is queued or locked. For example, an
        // intent with service, kind and local id but no remote id is ignored.
        val request = extras.getStringExtra(DeepLinkRouterActivity.EXTRA_SEARCH_QUERY)?.let { PendingNavigationRequest.Search(it) }
            ?: PendingNavigationRequest.Item(
                service = extras.getStringExtra(DeepLinkRouterActivity.EXTRA_SERVICE) ?: return,
                kind = extras.getStringExtra(DeepLinkRouterActivity.EXTRA_KIND) ?: return,
                localServiceId = extras.getStringExtra(DeepLinkRouterActivity.EXTRA_LOCAL_SERVICE_ID) ?: return,
                remoteId = extras.getStringExtra(DeepLinkRouterActivity.EXTRA_REMOTE_ID) ?: return,
            )
        // The router asks every link to unlock first; with app lock off this changes nothing.
        if (extras.getBooleanExtra(DeepLinkRouterActivity.EXTRA_REQUIRES_UNLOCK, false)) lockApp()
        startupCoordinator.enqueueNavigation(request)
    }

    @Composable
    private fun Root() {
        val settings by rootSettings.collectAsState()
        // Until rootSettings gets its first value, the current bootstrap snapshot is laid over
        // default settings, so the first frames already use the stored choices.
        val current = settings ?: SettingsState().withBootstrap(bootstrapSettingsStore.snapshot.value)
        // Only SYSTEM follows the device; LIGHT and DARK force the value passed to the theme.
        val systemDark = when (current.theme) {
            ThemePreference.SYSTEM -> isSystemInDarkTheme()
            ThemePreference.LIGHT -> false
            ThemePreference.DARK -> true
        }
        ReportFirstDraw { bootstrapGraph.record("first_draw") }
        val designTheme = current.designTheme
        // A null design theme gets the chooser host theme; otherwise the stored theme is applied
        // with the dynamic-colour setting.
        if (designTheme == null) {
            Nzb720ChooserHostTheme(systemDark) { Gate() }
        } else {
            Nzb720Theme(designTheme, systemDark, current.dynamicColor) { Gate() }
        }
    }

    @Composable
    private fun Gate() {
        // Two flows drive this: the startup state picks the gate, and only in Ready does the
        // maintenance state choose between the cached shell, a migration gate and the full app.
        val state by startupCoordinator.state.collectAsState()
        val maintenance by startupCoordinator.maintenance.collectAsState()
        when (val startup = state) {
            StartupState.Loading -> StartupProgressGate("Starting nzb720", "Loading local settings.")
            // The remembered object is created once and then invoked as a composable.
            StartupState.RequireDesign -> remember { FirstRunChooserContent(this) }()
            is StartupState.RequireAppUnlock ->
                AppLockGate(remember { RequestAppUnlockRef(startupCoordinator) }, startup.safeMessage)
            StartupState.AwaitingShell -> PresentationShell()
            is StartupState.Ready -> when (val phase = maintenance) {
                // A ready start whose maintenance has not finished keeps showing the read-only
                // cached shell.
                StartupMaintenanceState.NotStarted, StartupMaintenanceState.Running -> PresentationShell()
                is StartupMaintenanceState.AuthorizationRequired ->
                    StartupMigrationAuthorizationGate(phase.safeMessage, startupCoordinator::retryMigration)
                is StartupMaintenanceState.ReentryRequired ->
                    StartupMigrationReentryGate(phase.safeMessage, startupCoordinator::retryMigration, startupCoordinator::deferCredentialReentry)
                is StartupMaintenanceState.Recovery ->
                    StartupMigrationRecoveryGate(phase.safeMessage, phase.retryable, startupCoordinator::retryMigration)
                // The dependencies, the flow over the channel and the callback refs are
                // remembered, so recomposition reuses them instead of creating new ones.
                StartupMaintenanceState.Complete -> SignalDeckApp(
                    dependencies = remember { bootstrapGraph.operationalUi },
                    notifications = remember { navigationRequests.receiveAsFlow() },
                    onShellUnlock = remember { RequestSensitiveUnlockRef(this) },
                    onFirstRunSetupDone = {},
                    onQueueDesignPreview = {},
                    onLockNow = remember { LockAppRef(this) },
                )
            }
        }
    }

    /** The cached, read-only shell shown until the operational graph is ready. */
    @Composable
    private fun PresentationShell() {
        // The repository is reached through a lambda, so it is read when the shell asks for it,
        // not when this composes.
        PresentationStartupShell(
            dependencies = remember { PresentationUiDependencies { bootstrapGraph.presentationRepository } },
            onShellReady = remember { AcknowledgePresentationShellReadyRef(this) },
        )
    }
}
