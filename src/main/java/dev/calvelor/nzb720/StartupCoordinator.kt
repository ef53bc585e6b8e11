/*
 * Runs app startup as a state machine driven by a reducer. StartupCoordinator turns lifecycle,
 * settings and UI signals into StartupEvents. dispatch reduces each event under machineLock,
 * publishes the resulting state, maintenance state and head authorization request, and then runs
 * the returned effects. reduceStartup applies each event directly and then passes the result
 * through advanceStartup, which decides whether to start migration, run ready effects or launch
 * the head authorization. The authorization queue, counters, ready generation and pending
 * navigation are saved in SavedStateHandle as pipe-separated strings with Base64url fields, so
 * they survive process death. A navigation delivery is sent only while the state is Ready, and it
 * stays pending until it is acknowledged.
 */
package dev.calvelor.nzb720

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.calvelor.nzb720.core.ui.DesignTheme
import dev.calvelor.nzb720.features.settings.AppLockSession
import dev.calvelor.nzb720.features.settings.AppLockSettings
import java.util.Base64
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * The two effect lambdas run on effectDispatcher inside viewModelScope. clockMillis supplies every
 * timestamp given to appLockSession.
 */
internal class StartupCoordinator(
    private val savedStateHandle: SavedStateHandle,
    private val migrationEffect: suspend () -> StartupMigrationOutcome,
    private val readyEffect: suspend (Long) -> Unit,
    private val effectDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val clockMillis: () -> Long,
    private val appLockSession: AppLockSession = AppLockSession(),
) : ViewModel() {
    private companion object {
        private const val KEY_AUTHORIZATION_QUEUE =
            "startup.authorization.queue.v1"
        private const val KEY_REQUEST_COUNTER =
            "startup.authorization.counter.v1"
        private const val KEY_NAVIGATION_COUNTER =
            "startup.navigation.counter.v1"
        private const val KEY_PENDING_NAVIGATION =
            "startup.navigation.queue.v1"
        private const val KEY_READY_GENERATION =
            "startup.ready.generation.v1"
        /**
         * Caps pending navigation at 8 entries. enqueueNavigation evicts the oldest entry when the
         * list is full, and restoreNavigation keeps only the last 8.
         */
        private const val MAX_PENDING_NAVIGATION = 8

        /**
         * Only the authorization queue and the ready generation are persisted. Every other machine
         * field starts from the defaults that StartupMachine declares. Saved entries that fail to
         * decode are dropped.
         */
        private fun restoredMachine(savedStateHandle: SavedStateHandle): StartupMachine {
            val queue = savedStateHandle.get<List<String>>(KEY_AUTHORIZATION_QUEUE)
                .orEmpty()
                .mapNotNull(::decodeAuthorization)
            // If a saved legacy migration request survived, the phase resumes at
            // AUTHORIZATION_REQUIRED with that service id. Without this, a restore would start
            // from NOT_STARTED and rerun migration while the request is still queued.
            val migrationAuthorization = queue.filterIsInstance<AuthorizationRequest.LegacyCredentialMigration>()
                .firstOrNull()
            return StartupMachine(
                migrationPhase = if (migrationAuthorization != null) {
                    StartupMigrationPhase.AUTHORIZATION_REQUIRED
                } else {
                    StartupMigrationPhase.NOT_STARTED
                },
                migrationServiceId = migrationAuthorization?.serviceId,
                migrationMessage = migrationAuthorization
                    ?.let { "Unlock once to migrate this saved credential." },
                readyGeneration = savedStateHandle.get<Long>(KEY_READY_GENERATION) ?: 0L,
                authorizationQueue = queue,
            )
        }

        /**
         * Drops undecodable or invalid entries. It then deduplicates by request, keeping the first
         * occurrence, and keeps the newest 8. For example, 10 distinct saved entries restore as
         * the last 8.
         */
        private fun restoreNavigation(savedStateHandle: SavedStateHandle): List<PendingNavigationDelivery> =
            savedStateHandle.get<List<String>>(KEY_PENDING_NAVIGATION)
                .orEmpty()
                .mapNotNull(::decodeNavigation)
                .distinctBy { it.request }
                .takeLast(MAX_PENDING_NAVIGATION)
    }

    /**
     * Guards machine, the waiter map, the launched ids, pending navigation, the delivered ids and
     * both counters. synchronized is reentrant, so effects that lock again while dispatch holds
     * the lock do not deadlock.
     */
    private val machineLock = Any()
    /**
     * Must be initialised before the three state flows below, because each of them reads machine.
     */
    private var machine: StartupMachine = restoredMachine(savedStateHandle)
    private val mutableState = MutableStateFlow(machine.toStartupState())
    private val mutableMaintenance = MutableStateFlow(machine.toMaintenanceState())
    private val mutableAuthorization = MutableStateFlow(machine.authorizationQueue.firstOrNull())
    /**
     * The channels are unlimited, so trySend does not fail for lack of capacity. With
     * receiveAsFlow, each element reaches only one collector.
     */
    private val authorizationLaunchChannel = Channel<AuthorizationRequest>(Channel.UNLIMITED)
    private val navigationChannel = Channel<PendingNavigationDelivery>(Channel.UNLIMITED)
    /**
     * Maps a requestId to the caller suspended in authorizeSensitiveOperation. A
     * CompleteAuthorization effect completes the matching entry.
     */
    private val authorizationWaiters = mutableMapOf<String, CompletableDeferred<AuthorizationOutcome>>()
    /**
     * advanceStartup emits LaunchAuthorization again on every event while a request stays at the
     * head. This set makes sure each request id is sent to the UI once.
     */
    private val launchedAuthorizationIds = mutableSetOf<String>()
    private val pendingNavigation = restoreNavigation(savedStateHandle).toMutableList()
    /**
     * Holds ids already sent but not yet acknowledged or released. flushNavigationLocked skips
     * them so they are not resent.
     */
    private val deliveredNavigationIds = mutableSetOf<Long>()
    /**
     * Both counters are restored from saved state, so new ids continue past ids that were already
     * persisted.
     */
    private var requestCounter = savedStateHandle.get<Long>(KEY_REQUEST_COUNTER) ?: 0L
    private var navigationCounter = savedStateHandle.get<Long>(KEY_NAVIGATION_COUNTER) ?: 0L
    /**
     * The last inputs are kept so onForegroundResumed and lockApp can reuse them without new
     * settings.
     */
    private var latestDesignTheme: DesignTheme? = null
    private var latestAppLockSettings = AppLockSettings()

    val state: StateFlow<StartupState> = mutableState.asStateFlow()
    val maintenance: StateFlow<StartupMaintenanceState> = mutableMaintenance.asStateFlow()
    val currentAuthorization: StateFlow<AuthorizationRequest?> = mutableAuthorization.asStateFlow()
    val authorizationLaunches: Flow<AuthorizationRequest> = authorizationLaunchChannel.receiveAsFlow()
    val navigationRequests: Flow<PendingNavigationDelivery> = navigationChannel.receiveAsFlow()

    fun updateInputs(
        designTheme: DesignTheme?,
        appLock: AppLockSettings,
    ) {
        latestDesignTheme = designTheme
        latestAppLockSettings = appLock
        // An unlock counts as required only when the lock is enabled and the session reports that
        // authentication is needed at the current clock time.
        val unlockRequired = appLockSession.requiresAuthentication(appLock, clockMillis())
        dispatch(
            StartupEvent.InputsChanged(
                designTheme,
                appLock.enabled && unlockRequired,
            ),
        )
    }

    /**
     * Re-checks the unlock requirement against the stored settings. If unlock is now required, the
     * reducer clears shellReady, so the UI goes back through RequireAppUnlock.
     */
    fun onForegroundResumed() {
        val unlockRequired = appLockSession.requiresAuthentication(latestAppLockSettings, clockMillis())
        dispatch(
            StartupEvent.ForegroundResumed(
                latestAppLockSettings.enabled && unlockRequired,
            ),
        )
    }

    /**
     * Records the background time in the session before the reducer clears readyEffectActive. On
     * the next resume without an unlock, advanceStartup reissues ready effects with the same
     * generation.
     */
    fun onRealBackgrounded() {
        appLockSession.enteredBackground(clockMillis())
        dispatch(StartupEvent.Backgrounded)
    }

    /**
     * Every AppUnlock request shares one semantic key, so repeated taps queue only one request.
     */
    fun requestAppUnlock() {
        if (state.value !is StartupState.RequireAppUnlock) return
        enqueueAuthorization(AuthorizationRequest.AppUnlock(requestId = nextRequestId()))
    }

    /**
     * Ignores responses whose id does not match the current head. On GRANTED, the session is told
     * before the reducer removes the request and clears the unlock requirement.
     */
    fun submitAuthorizationResult(response: AuthorizationResponse) {
        val current = currentAuthorization.value ?: return
        if (current.requestId != response.requestId) return
        if (response.outcome == AuthorizationOutcome.GRANTED) {
            appLockSession.authenticated()
        }
        dispatch(StartupEvent.AuthorizationResolved(response))
    }

    /**
     * Returns UNAVAILABLE at once unless the state is Ready. The waiter is registered before the
     * request is queued, so a CompleteAuthorization effect cannot run before the waiter is in the
     * map. The finally block removes the waiter even if the caller is cancelled.
     */
    suspend fun authorizeSensitiveOperation(operationId: String): AuthorizationOutcome {
        if (state.value !is StartupState.Ready) return AuthorizationOutcome.UNAVAILABLE
        val request = AuthorizationRequest.SensitiveSettingsOperation(
            requestId = nextRequestId(),
            operationId = operationId,
        )
        val waiter = CompletableDeferred<AuthorizationOutcome>()
        synchronized(machineLock) {
            authorizationWaiters[request.requestId] = waiter
        }
        enqueueAuthorization(request)
        return try {
            waiter.await()
        } finally {
            synchronized(machineLock) {
                authorizationWaiters.remove(request.requestId)
            }
        }
    }

    /**
     * In AUTHORIZATION_REQUIRED with no legacy request queued and a known service id, it queues a
     * fresh migration authorization. In every other case it dispatches RetryMigration, which the
     * reducer handles.
     */
    fun retryMigration() {
        val serviceId = synchronized(machineLock) {
            if (machine.migrationPhase == StartupMigrationPhase.AUTHORIZATION_REQUIRED &&
                machine.authorizationQueue.none { it is AuthorizationRequest.LegacyCredentialMigration }
            ) {
                machine.migrationServiceId
            } else {
                null
            }
        }
        if (serviceId != null) {
            enqueueAuthorization(
                AuthorizationRequest.LegacyCredentialMigration(
                    requestId = nextRequestId(),
                    serviceId = serviceId,
                ),
            )
        } else {
            dispatch(StartupEvent.RetryMigration)
        }
    }

    /**
     * The reducer acts on this only in REENTRY_REQUIRED, where it marks migration COMPLETE.
     */
    fun deferCredentialReentry() {
        dispatch(StartupEvent.DeferMigrationReentry)
    }

    fun acknowledgeShellReady() {
        // The reducer also ignores ShellReady when shellReady is already true, so the generation
        // increases once per acknowledgement.
        if (state.value !is StartupState.AwaitingShell) return
        dispatch(StartupEvent.ShellReady)
    }

    fun lockApp() {
        // Does nothing while app lock is disabled.
        if (!latestAppLockSettings.enabled) return
        appLockSession.lock()
        dispatch(StartupEvent.ExplicitLock)
    }

    /**
     * Returns false only for an invalid request. A duplicate of a pending request still returns
     * true but adds nothing. For example, with 8 entries pending, a new request evicts the entry
     * at index 0 and takes the next counter value as its id.
     */
    fun enqueueNavigation(request: PendingNavigationRequest): Boolean {
        if (!request.isValid()) return false
        synchronized(machineLock) {
            if (pendingNavigation.none { it.request == request }) {
                navigationCounter += 1L
                savedStateHandle[KEY_NAVIGATION_COUNTER] = navigationCounter
                if (pendingNavigation.size == MAX_PENDING_NAVIGATION) {
                    pendingNavigation.removeAt(0)
                }
                pendingNavigation += PendingNavigationDelivery(
                    deliveryId = navigationCounter,
                    request = request,
                )
                persistNavigation()
                // Outside Ready, the entry waits for FlushNavigation after ShellReady or for a
                // later releaseNavigation.
                if (machine.toStartupState() is StartupState.Ready) {
                    flushNavigationLocked()
                }
            }
        }
        return true
    }

    /**
     * Removes the delivery for good. An unknown id changes nothing but still rewrites the saved
     * list.
     */
    fun acknowledgeNavigation(deliveryId: Long) {
        synchronized(machineLock) {
            pendingNavigation.removeAll { it.deliveryId == deliveryId }
            deliveredNavigationIds.remove(deliveryId)
            persistNavigation()
        }
    }

    /**
     * Keeps the entry pending but clears its delivered mark, so the next flush while Ready sends
     * it again.
     */
    fun releaseNavigation(deliveryId: Long) {
        synchronized(machineLock) {
            deliveredNavigationIds.remove(deliveryId)
            if (machine.toStartupState() is StartupState.Ready) {
                flushNavigationLocked()
            }
        }
    }

    private fun enqueueAuthorization(request: AuthorizationRequest) {
        dispatch(StartupEvent.AuthorizationQueued(request))
    }

    /**
     * State is reduced, persisted and published atomically under the lock. Effects run only after
     * the block ends, so coroutine launches and channel sends happen outside the lock.
     */
    private fun dispatch(event: StartupEvent) {
        val effects = synchronized(machineLock) {
            val transition = reduceStartup(machine, event)
            machine = transition.machine
            persistMachine()
            mutableState.value = machine.toStartupState()
            mutableMaintenance.value = machine.toMaintenanceState()
            mutableAuthorization.value = machine.authorizationQueue.firstOrNull()
            transition.effects
        }
        effects.forEach(::execute)
    }

    private fun execute(effect: StartupEffect) {
        when (effect) {
            // Migration runs on effectDispatcher, and its result always comes back as
            // MigrationCompleted. Cancellation is rethrown so that scope teardown does not become
            // a RECOVERY state. Any other exception becomes RecoveryRequired.
            StartupEffect.RunMigration -> viewModelScope.launch(effectDispatcher) {
                dispatch(
                    StartupEvent.MigrationCompleted(
                        try {
                            migrationEffect()
                        } catch (exception: CancellationException) {
                            throw exception
                        } catch (exception: Exception) {
                            StartupMigrationOutcome.RecoveryRequired(
                                "Startup maintenance could not finish safely. Try again.",
                            )
                        },
                    ),
                )
            }
            is StartupEffect.RunReadyEffects -> viewModelScope.launch(effectDispatcher) {
                // Exceptions here are swallowed and leave the machine untouched. readyEffectActive
                // stays true until a background event, an unlock requirement or an explicit lock
                // clears it.
                try {
                    readyEffect(effect.generation)
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    // Failures of the ready effects are ignored.
                }
            }
            is StartupEffect.LaunchAuthorization -> {
                // add returns false for an id that was already launched. This holds until
                // CompleteAuthorization removes the id.
                val shouldLaunch = synchronized(machineLock) {
                    launchedAuthorizationIds.add(effect.request.requestId)
                }
                if (shouldLaunch) {
                    authorizationLaunchChannel.trySend(effect.request)
                }
            }
            is StartupEffect.CompleteAuthorization -> synchronized(machineLock) {
                launchedAuthorizationIds.remove(effect.request.requestId)
                authorizationWaiters[effect.request.requestId]?.complete(effect.outcome)
            }
            StartupEffect.FlushNavigation -> synchronized(machineLock) {
                flushNavigationLocked()
            }
        }
    }

    /**
     * The caller must hold machineLock. Each pending delivery not yet marked as delivered is sent
     * once, in insertion order.
     */
    private fun flushNavigationLocked() {
        // A collector on the main thread can acknowledge inside trySend, so the loop walks a copy.
        pendingNavigation.toList().forEach { delivery ->
            if (deliveredNavigationIds.add(delivery.deliveryId)) {
                navigationChannel.trySend(delivery)
            }
        }
    }

    /**
     * Produces auth-1, auth-2 and so on. The counter is saved on every call, so ids stay unique
     * after a restore.
     */
    private fun nextRequestId(): String = synchronized(machineLock) {
        requestCounter += 1L
        savedStateHandle[KEY_REQUEST_COUNTER] = requestCounter
        "auth-$requestCounter"
    }

    /**
     * The list is wrapped in an ArrayList because SavedStateHandle stores only types that a Bundle
     * accepts.
     */
    private fun persistMachine() {
        // Sensitive settings operations are not restored across process death.
        savedStateHandle[KEY_AUTHORIZATION_QUEUE] = ArrayList(
            machine.authorizationQueue
                .filterNot { it is AuthorizationRequest.SensitiveSettingsOperation }
                .map(::encodeAuthorization),
        )
        // Persisting the generation keeps a restored machine from reusing generation numbers that
        // earlier ready effects already received.
        savedStateHandle[KEY_READY_GENERATION] = machine.readyGeneration
    }

    private fun persistNavigation() {
        savedStateHandle[KEY_PENDING_NAVIGATION] = ArrayList(pendingNavigation.map(::encodeNavigation))
    }
}

/**
 * The checks are tried in order. For example, inputs loaded, a theme set, unlock required and
 * shellReady true give RequireAppUnlock. The migration phase has no effect on this state.
 */
internal fun StartupMachine.toStartupState(): StartupState = if (!inputsLoaded) StartupState.Loading
else if (designTheme == null) StartupState.RequireDesign
else if (appUnlockRequired) StartupState.RequireAppUnlock(appUnlockMessage)
else if (!shellReady) StartupState.AwaitingShell
else StartupState.Ready(readyGeneration)

/**
 * A fallback message is shown whenever the machine holds no migration message for that phase.
 */
internal fun StartupMachine.toMaintenanceState(): StartupMaintenanceState = when (migrationPhase) {
    StartupMigrationPhase.NOT_STARTED -> StartupMaintenanceState.NotStarted
    StartupMigrationPhase.RUNNING -> StartupMaintenanceState.Running
    StartupMigrationPhase.COMPLETE -> StartupMaintenanceState.Complete
    StartupMigrationPhase.AUTHORIZATION_REQUIRED -> StartupMaintenanceState.AuthorizationRequired(
        migrationServiceId.orEmpty(), migrationMessage ?: "Unlock once to migrate this saved credential."
    )
    StartupMigrationPhase.REENTRY_REQUIRED -> StartupMaintenanceState.ReentryRequired(
        migrationMessage ?: "A saved credential needs to be re-entered."
    )
    StartupMigrationPhase.RECOVERY -> StartupMaintenanceState.Recovery(
        migrationMessage ?: "Startup maintenance could not finish safely.", migrationRetryable
    )
}

/**
 * A stale resolution returns the machine unchanged and skips advanceStartup, so it produces no
 * effects.
 */
internal fun reduceStartup(current: StartupMachine, event: StartupEvent): StartupTransition {
    if (event is StartupEvent.AuthorizationResolved && current.authorizationQueue.firstOrNull()?.requestId != event.response.requestId) {
        return StartupTransition(current)
    }

    // Each event that sets appUnlockRequired also clears shellReady and readyEffectActive. After
    // unlocking, the shell must be acknowledged again, which increases readyGeneration and lets
    // ready effects run again.
    val direct = when (event) {
        is StartupEvent.InputsChanged -> StartupTransition(current.copy(
            inputsLoaded = true,
            designTheme = event.designTheme,
            appUnlockRequired = event.appUnlockRequired,
            appUnlockMessage = if (event.appUnlockRequired) current.appUnlockMessage else null,
            shellReady = if (event.appUnlockRequired) false else current.shellReady,
            readyEffectActive = if (event.appUnlockRequired) false else current.readyEffectActive,
            authorizationQueue = current.authorizationQueue.filterNot {
                // Once unlock is no longer required, any queued AppUnlock request is removed so it
                // is never launched.
                it is AuthorizationRequest.AppUnlock && !event.appUnlockRequired
            }
        ))

        is StartupEvent.ForegroundResumed -> StartupTransition(current.copy(
            foreground = true,
            appUnlockRequired = event.appUnlockRequired,
            appUnlockMessage = if (event.appUnlockRequired) current.appUnlockMessage else null,
            shellReady = if (event.appUnlockRequired) false else current.shellReady,
            readyEffectActive = if (event.appUnlockRequired) false else current.readyEffectActive
        ))
        // Backgrounding keeps shellReady and only clears readyEffectActive, so returning to the
        // foreground without an unlock does not require a new shell acknowledgement.
        StartupEvent.Backgrounded -> StartupTransition(current.copy(
            foreground = false,
            readyEffectActive = false
        ))

        is StartupEvent.MigrationCompleted -> when (val outcome = event.outcome) {
            // A completed migration forgets its service id and message, and maintenance then
            // reports Complete.
            StartupMigrationOutcome.Complete -> StartupTransition(current.copy(
                migrationPhase = StartupMigrationPhase.COMPLETE,
                migrationServiceId = null,
                migrationMessage = null
            ))
            is StartupMigrationOutcome.AuthorizationRequired -> StartupTransition(current.copy(
                migrationPhase = StartupMigrationPhase.AUTHORIZATION_REQUIRED,
                migrationServiceId = outcome.serviceId,
                migrationMessage = outcome.safeMessage
            ))
            is StartupMigrationOutcome.ReentryRequired -> StartupTransition(current.copy(
                migrationPhase = StartupMigrationPhase.REENTRY_REQUIRED,
                migrationMessage = outcome.safeMessage
            ))
            is StartupMigrationOutcome.RecoveryRequired -> StartupTransition(current.copy(
                migrationPhase = StartupMigrationPhase.RECOVERY,
                migrationMessage = outcome.safeMessage,
                migrationRetryable = outcome.retryable
            ))
        }
        StartupEvent.RetryMigration -> {
            // Applies only to a failure or waiting phase with no legacy request queued. In that
            // case it resets to NOT_STARTED, and advanceStartup starts migration again if the
            // shell is ready and unlocked.
            if (current.migrationPhase in setOf(
                    StartupMigrationPhase.AUTHORIZATION_REQUIRED,
                    StartupMigrationPhase.REENTRY_REQUIRED,
                    StartupMigrationPhase.RECOVERY
                ) && current.authorizationQueue.none { it is AuthorizationRequest.LegacyCredentialMigration }
            ) {
                // This return leaves reduceStartup directly, so advanceStartup runs once for this
                // path.
                return advanceStartup(StartupTransition(current.copy(
                    migrationPhase = StartupMigrationPhase.NOT_STARTED,
                    migrationMessage = null,
                    migrationServiceId = null
                )))
            }
            StartupTransition(current)
        }
        // Deferring re-entry treats migration as finished, so ready effects can start.
        StartupEvent.DeferMigrationReentry -> {
            if (current.migrationPhase == StartupMigrationPhase.REENTRY_REQUIRED) {
                StartupTransition(current.copy(
                    migrationPhase = StartupMigrationPhase.COMPLETE,
                    migrationServiceId = null,
                    migrationMessage = null
                ))
            } else StartupTransition(current)
        }

        StartupEvent.ShellReady -> {
            // For example, generation 3 becomes 4. The FlushNavigation effect then sends the
            // deliveries held while the state was not Ready.
            if (current.shellReady) StartupTransition(current) else StartupTransition(current.copy(
                shellReady = true,
                readyGeneration = current.readyGeneration + 1L
            ), listOf(StartupEffect.FlushNavigation))
        }

        is StartupEvent.AuthorizationQueued -> {
            // Drops a request whose semantic key is already queued. Two AppUnlock requests
            // therefore collapse into one. Sensitive keys include the request id, so those
            // requests never collide.
            if (current.authorizationQueue.any { it.semanticKey() == event.request.semanticKey() }) {
                StartupTransition(current)
            } else StartupTransition(current.copy(authorizationQueue = current.authorizationQueue + event.request))
        }
        is StartupEvent.AuthorizationResolved -> resolveAuthorization(current, event.response)
        // The lock sets no message and queues no AppUnlock request. The UI must call
        // requestAppUnlock from the RequireAppUnlock state to start one.
        StartupEvent.ExplicitLock -> StartupTransition(
            current.copy(
                shellReady = false,
                readyEffectActive = false,
                appUnlockRequired = true,
                appUnlockMessage = null
            )
        )
    }
    return advanceStartup(direct)
}

/**
 * Pops the head and applies its outcome. For example, a denied legacy request returns to
 * AUTHORIZATION_REQUIRED with a failure message so retryMigration can queue it again. A granted
 * one returns to NOT_STARTED, and advanceStartup then reruns migration. Sensitive operations are
 * only removed from the queue.
 */
private fun resolveAuthorization(current: StartupMachine, response: AuthorizationResponse): StartupTransition {
    val active = current.authorizationQueue.firstOrNull()
    if (active == null || active.requestId != response.requestId) return StartupTransition(current)
    var next = current.copy(authorizationQueue = current.authorizationQueue.drop(1))
    next = when (active) {
        is AuthorizationRequest.AppUnlock -> if (response.outcome == AuthorizationOutcome.GRANTED) {
            next.copy(appUnlockRequired = false, appUnlockMessage = null)
        } else next.copy(appUnlockRequired = true, appUnlockMessage = response.outcome.safeFailureMessage())
        is AuthorizationRequest.LegacyCredentialMigration -> if (response.outcome == AuthorizationOutcome.GRANTED) {
            next.copy(migrationPhase = StartupMigrationPhase.NOT_STARTED, migrationMessage = null)
        } else next.copy(
            migrationPhase = StartupMigrationPhase.AUTHORIZATION_REQUIRED,
            migrationServiceId = active.serviceId,
            migrationMessage = response.outcome.safeFailureMessage()
        )
        is AuthorizationRequest.SensitiveSettingsOperation -> next
    }
    // The effect passes the outcome to any waiting caller and clears the request's launch mark.
    return StartupTransition(next, listOf(StartupEffect.CompleteAuthorization(active, response.outcome)))
}

private fun advanceStartup(transition: StartupTransition): StartupTransition {
    var machine = transition.machine
    val effects = transition.effects.toMutableList()
    // Private startup work needs loaded inputs, a chosen theme and no pending unlock.
    val eligibleForPrivateStartup = machine.inputsLoaded && machine.designTheme != null && !machine.appUnlockRequired

    // Migration starts only after the shell is acknowledged. Setting RUNNING here stops later
    // events from launching it twice.
    if (eligibleForPrivateStartup && machine.shellReady && machine.migrationPhase == StartupMigrationPhase.NOT_STARTED) {
        machine = machine.copy(
            migrationPhase = StartupMigrationPhase.RUNNING
        )
        effects += StartupEffect.RunMigration
    }
    // Ready effects run at most once per foreground stay. The flag is cleared by a background
    // event, an unlock requirement or a lock.
    if (eligibleForPrivateStartup && machine.migrationPhase == StartupMigrationPhase.COMPLETE && machine.shellReady && machine.foreground && !machine.readyEffectActive) {
        machine = machine.copy(readyEffectActive = true)
        effects += StartupEffect.RunReadyEffects(machine.readyGeneration)
    }

    // Moves a queued AppUnlock request to the head. For example, the queue legacy, unlock becomes
    // unlock, legacy, so unlocking is asked for first.
    if (machine.appUnlockRequired) {
        machine.authorizationQueue.firstOrNull { it is AuthorizationRequest.AppUnlock }?.let { unlock ->
            machine = machine.copy(authorizationQueue = listOf(unlock) + (machine.authorizationQueue - unlock))
        }
    }
    // Only the head request is considered. Requests behind it wait until it is resolved.
    machine.authorizationQueue.firstOrNull()?.let { request ->
        if (canLaunch(machine, request)) effects += StartupEffect.LaunchAuthorization(request)
    }
    // distinct removes effects that compare equal, so each distinct effect appears once.
    return StartupTransition(machine, effects.distinct())
}

/**
 * Every launch needs the foreground, loaded inputs and a theme. After that, each request type has
 * its own gate: an unlock request needs an unlock to be required, and the other types need the app
 * to be unlocked.
 */
private fun canLaunch(machine: StartupMachine, request: AuthorizationRequest): Boolean = machine.foreground && machine.inputsLoaded && machine.designTheme != null && when (request) {
    is AuthorizationRequest.AppUnlock -> machine.appUnlockRequired
    is AuthorizationRequest.LegacyCredentialMigration ->
        !machine.appUnlockRequired && machine.migrationPhase == StartupMigrationPhase.AUTHORIZATION_REQUIRED
    is AuthorizationRequest.SensitiveSettingsOperation -> !machine.appUnlockRequired && machine.shellReady
}

// Key used to avoid queueing the same authorization twice.
private fun AuthorizationRequest.semanticKey(): String = when (this) {
    is AuthorizationRequest.AppUnlock -> "app-unlock"
    is AuthorizationRequest.LegacyCredentialMigration -> "legacy:$serviceId"
    is AuthorizationRequest.SensitiveSettingsOperation -> "sensitive:$requestId"
}

/**
 * The GRANTED text is never used by resolveAuthorization, which calls this only for outcomes other
 * than GRANTED.
 */
private fun AuthorizationOutcome.safeFailureMessage(): String = when (this) {
    AuthorizationOutcome.GRANTED -> "Authentication complete."
    AuthorizationOutcome.DENIED -> "Authentication was denied. Try again when you’re ready."
    AuthorizationOutcome.CANCELLED -> "Authentication was cancelled. Try again when you’re ready."
    AuthorizationOutcome.UNAVAILABLE -> "Device credential confirmation is unavailable."
}

/**
 * A search query must be non-blank, have no surrounding whitespace, be at most 200 characters long
 * and contain no control characters. For example, a query starting with a space fails the trim
 * check. Item requests are checked by DeepLinkParser.
 */
internal fun PendingNavigationRequest.isValid(): Boolean = when (this) {
    is PendingNavigationRequest.Search -> query.isNotBlank() && query == query.trim() &&
        query.length <= 200 && query.none(Char::isISOControl)
    is PendingNavigationRequest.Item -> DeepLinkParser.isValid(
        DeepLinkRoute.Item(service, kind, localServiceId, remoteId)
    )
}

/**
 * Free-text fields are Base64url encoded so they cannot contain the separator. Request ids come
 * from nextRequestId and contain no pipe character.
 */
internal fun encodeAuthorization(request: AuthorizationRequest): String = when (request) {
    is AuthorizationRequest.AppUnlock -> "app|${request.requestId}"
    is AuthorizationRequest.LegacyCredentialMigration -> "legacy|${request.requestId}|${encodeField(request.serviceId)}"
    is AuthorizationRequest.SensitiveSettingsOperation ->
        "sensitive|${request.requestId}|${encodeField(request.operationId)}"
}

/**
 * A wrong field count, an unknown tag or bad Base64 gives null. The sensitive tag also gives null,
 * which matches persistMachine never saving those requests.
 */
internal fun decodeAuthorization(value: String): AuthorizationRequest? = runCatching {
    val parts = value.split('|')
    when (parts.firstOrNull()) {
        "app" -> parts.takeIf { it.size == 2 }?.let { AuthorizationRequest.AppUnlock(it[1]) }
        "legacy" -> parts.takeIf { it.size == 3 }?.let {
            AuthorizationRequest.LegacyCredentialMigration(it[1], decodeField(it[2]))
        }
        else -> null
    }
}.getOrNull()

/**
 * Gives id|search|query, or six fields for an item, with each text field encoded.
 */
internal fun encodeNavigation(delivery: PendingNavigationDelivery): String = when (val request = delivery.request) {
    is PendingNavigationRequest.Search -> "${delivery.deliveryId}|search|${encodeField(request.query)}"
    is PendingNavigationRequest.Item -> listOf(
        delivery.deliveryId.toString(), "item",
        encodeField(request.service), encodeField(request.kind),
        encodeField(request.localServiceId), encodeField(request.remoteId)
    ).joinToString("|")
}

/**
 * A short list, a non-numeric id, bad Base64 or an unknown type is caught and gives null. Extra
 * trailing fields are ignored, and a decoded request that fails isValid is dropped.
 */
internal fun decodeNavigation(value: String): PendingNavigationDelivery? = runCatching {
    val parts = value.split('|')
    val deliveryId = parts[0].toLong()
    val request = when (parts[1]) {
        "search" -> PendingNavigationRequest.Search(decodeField(parts[2]))
        "item" -> PendingNavigationRequest.Item(
            decodeField(parts[2]), decodeField(parts[3]), decodeField(parts[4]), decodeField(parts[5])
        )
        else -> error("Unknown navigation type")
    }
    PendingNavigationDelivery(deliveryId, request).takeIf { it.request.isValid() }
}.getOrNull()

/**
 * The URL-safe alphabet without padding never produces a pipe character, so splitting on pipes is
 * unambiguous.
 */
private fun encodeField(value: String): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray(Charsets.UTF_8))

/**
 * Malformed input throws here, and runCatching in the decode functions turns that into null.
 */
private fun decodeField(value: String): String =
    String(Base64.getUrlDecoder().decode(value), Charsets.UTF_8)
