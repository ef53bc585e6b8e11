/*
 * Deduplicates and runs foreground refresh work per service and configuration generation. launch
 * and request register one Flight per facet on a shared Worker, and start that worker's coroutine
 * if it is not already running. runWorker takes one of two service slots and claims unstarted
 * flights in passes. runBatch runs them in facet groups, runFlight completes each flight's
 * deferred with the outcome from runFacet, and finishWorker either starts a successor or drops the
 * worker. All maps, flight sets and the epoch are guarded by one lock. invalidate, cancel,
 * replaceGenerations and close complete deferreds early and cancel jobs; the retiring map and
 * lifecycleEpoch keep later registrations from mixing with stopped work.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.storage.ForegroundRefreshStateStore
import dev.calvelor.nzb720.startup.StartupFaultGateway
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs foreground refresh work per service and configuration generation. Identical requests share
 * the same in-flight work, and at most two services refresh at the same time.
 */
class ForegroundRefreshCoordinator(
    private val state: ForegroundRefreshStateStore,
    private val execute: suspend (ServiceId, ForegroundFacet) -> Result<Unit>,
    private val clock: Clock = Clock.systemUTC(),
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val timeouts: ForegroundRefreshTimeouts = ForegroundRefreshTimeouts(),
    private val automaticDispatchAllowed: (ServiceId) -> Boolean = { true },
) {
    // SupervisorJob keeps one worker's failure from cancelling the other workers or
    // fire-and-forget calls launched here.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    // Guards workers, retiring, invalidating, every worker's flight map, each flight's leases and
    // lifecycleEpoch; it is never held across a suspension.
    internal val lock = Any()
    private val workers = mutableMapOf<Key, Worker>()
    // Jobs of workers removed by cancelMatching that may still be stopping; registerFlights joins
    // these before creating a new worker for the same key.
    internal val retiring = mutableMapOf<Key, Job>()
    // While a facet key is listed here, runFacet ignores both backoff and freshness, so a refresh
    // that starts during invalidation always reaches the transport.
    private val invalidating = mutableSetOf<FacetKey>()
    // The permit is held for every claiming pass of a worker, so a third service waits until one
    // of the running services finishes.
    private val serviceSlots = Semaphore(2)
    // Count of workers currently holding a slot; read only for the audit suffix.
    private val activeSlotWorkers = AtomicInteger()
    // Bumped by every cancel and by close; a launch that captured an older value gets Cancelled
    // outcomes instead of registering.
    private var lifecycleEpoch = 0L
    // Volatile because several entry points read it without the lock as a quick early exit.
    @Volatile private var closed = false

    /** Schedule work or join an identical unfinished single-flight operation. */
    fun launch(
        serviceId: ServiceId,
        generation: String,
        facets: Set<ForegroundFacet>,
        force: Boolean = false,
        lease: RefreshLease = RefreshLease.VISIBLE_ACTIVITY,
        auditFlightId: String? = null,
        auditIntentId: String? = null,
    ) {
        // The epoch is captured before the coroutine starts, so a cancel that lands before
        // registration discards this request. After close, the call returns without launching.
        val epoch = synchronized(lock) { if (closed) return; lifecycleEpoch }
        scope.launch {
            try {
                requestInternal(
                    serviceId,
                    generation,
                    facets,
                    force,
                    lease,
                    epoch,
                    auditFlightId,
                    auditIntentId,
                )
            } catch (_: CancellationException) {
                // The scope was cancelled during shutdown.
            }
        }
    }

    /** Returns the persisted last success time, or null when it is unknown or cannot be read. */
    internal fun lastSuccessAt(
        serviceId: ServiceId,
        generation: String,
        facet: ForegroundFacet,
    ): Instant? = if (generation.isBlank()) null else runCatching {
        state.read(serviceId, generation, facet.name)?.lastSuccessAt
    }.getOrNull()

    /** Invalidate persisted freshness and wait for an identical-generation transport to stop. */
    suspend fun invalidate(
        targets: Map<ServiceId, Set<ForegroundFacet>>,
        generations: Map<ServiceId, String>,
    ) {
        if (closed || targets.isEmpty()) return
        // Services without a generation get no marker, and they are also skipped when persisted
        // state is invalidated below.
        val markers = targets.flatMap { (serviceId, facets) ->
            val generation = generations[serviceId] ?: return@flatMap emptySet()
            facets.mapTo(mutableSetOf()) { FacetKey(Key(serviceId, generation), it) }
        }
        val affectedJobs = synchronized(lock) {
            invalidating.addAll(markers)
            // The whole worker is stopped, and every flight is cancelled, even for facets that
            // were not targeted, as long as the service and generation match.
            val affectedWorkers = workers.filterKeys { key -> targets.containsKey(key.id) && generations[key.id] == key.generation }
            affectedWorkers.mapNotNull { (key, worker) ->
                workers.remove(key, worker)
                worker.flights.values.forEach {
                    if (!it.result.isCompleted) it.result.complete(FacetOutcome.Cancelled)
                }
                worker.job
            }
        }
        try {
            affectedJobs.forEach { it.cancel() }
            // Joining before the persisted invalidation means a cancelled transport can no longer
            // record a success that would restore freshness afterwards.
            affectedJobs.forEach { it.join() }
            targets.forEach { (serviceId, facets) ->
                val generation = generations[serviceId] ?: return@forEach
                try {
                    state.invalidate(serviceId, generation, facets.mapTo(mutableSetOf()) { it.name })
                } catch (_: Exception) {
                }
            }
        } finally {
            // NonCancellable makes the markers get removed even when the caller was cancelled
            // while joining.
            withContext(NonCancellable) { synchronized(lock) { invalidating.removeAll(markers) } }
        }
    }

    /** Fire-and-forget variant of [invalidate]. */
    fun launchInvalidation(
        targets: Map<ServiceId, Set<ForegroundFacet>>,
        generations: Map<ServiceId, String>,
    ) {
        if (closed || targets.isEmpty()) return
        scope.launch {
            try {
                invalidate(targets, generations)
            } catch (_: CancellationException) {
            }
        }
    }

    /** Drops persisted state and running work for generations that are no longer current. */
    suspend fun replaceGenerations(current: Map<ServiceId, String>) {
        if (closed) return
        try {
            // A failed sweep is ignored, so stale in-memory work is still cancelled.
            state.sweep(current)
        } catch (_: Exception) {
        }
        val cancelledWorkers = synchronized(lock) {
            // A service missing from current maps to null, so all of its workers count as stale.
            val stale = workers.filterKeys { key -> current[key.id] != key.generation }
            stale.forEach { (key, worker) ->
                workers.remove(key, worker)
                worker.flights.values.forEach { flight ->
                    if (!flight.result.isCompleted) {
                        flight.result.complete(FacetOutcome.CancelledForConfigurationChange)
                    }
                }
            }
            stale.values.toList()
        }
        // Jobs are cancelled outside the lock; their finishWorker then finds the worker unmapped
        // and does nothing.
        cancelledWorkers.forEach { it.job?.cancel() }
    }

    /**
     * Cancel matching waiters and transport work without closing the coordinator. A worker left
     * without flights is retired, and new requests for the same key wait until it has stopped.
     */
    fun cancel(leases: Set<RefreshLease> = RefreshLease.entries.toSet()) {
        cancelMatching(leases, serviceIds = null)
    }

    /** Like [cancel], limited to the given services. */
    fun cancelForServices(serviceIds: Set<ServiceId>, leases: Set<RefreshLease> = RefreshLease.entries.toSet()) {
        if (serviceIds.isEmpty()) return
        cancelMatching(leases, serviceIds)
    }

    private fun cancelMatching(leases: Set<RefreshLease>, serviceIds: Set<ServiceId>?) {
        if (leases.isEmpty() || closed) return
        val cancelledJobs = synchronized(lock) {
            // Invalidates fire-and-forget requests launched before this call that have not
            // registered yet.
            lifecycleEpoch += 1
            val affected = workers
                .filterKeys { key -> serviceIds == null || serviceIds.contains(key.id) }
                .toList()
            affected.mapNotNull { (key, worker) ->
                val flights = worker.flights.toList()
                flights.forEach { (facet, flight) ->
                    flight.leases.removeAll(leases)
                    if (flight.leases.isEmpty()) {
                        if (!flight.result.isCompleted) flight.result.complete(FacetOutcome.Cancelled)
                        worker.flights.remove(facet, flight)
                    }
                }
                // A worker with any flight still held keeps its job running untouched.
                if (worker.flights.isNotEmpty()) return@mapNotNull null
                workers.remove(key, worker)
                worker.job?.let { job ->
                    retiring[key] = job
                    key to job
                }
            }
        }
        cancelledJobs.forEach { (_, job) -> job.cancel() }
        cancelledJobs.forEach { (key, job) ->
            scope.launch {
                job.join()
                synchronized(lock) {
                    // The identity check keeps this cleanup from removing a newer retiring job for
                    // the same key.
                    if (retiring[key] === job) retiring.remove(key)
                }
            }
        }
    }

    fun close() {
        val jobs = synchronized(lock) {
            // A second close does nothing, because the closed flag is checked under the lock.
            if (closed) return@synchronized emptyList<Job>()
            closed = true
            lifecycleEpoch += 1
            workers.values.forEach { worker ->
                worker.flights.values.forEach {
                    if (!it.result.isCompleted) it.result.complete(FacetOutcome.Cancelled)
                }
            }
            workers.values.mapNotNull(Worker::job).also { workers.clear() }
        }
        jobs.forEach(Job::cancel)
        // Cancelling the scope also stops pending launch and invalidation coroutines, plus the
        // cleanup coroutines from cancelMatching.
        scope.cancel()
    }

    /** Requests the facets and waits for their outcomes. */
    suspend fun request(
        serviceId: ServiceId,
        generation: String,
        facets: Set<ForegroundFacet>,
        force: Boolean = false,
        lease: RefreshLease = RefreshLease.VISIBLE_ACTIVITY,
    ): Map<ForegroundFacet, FacetOutcome> {
        // A blank generation throws IllegalArgumentException before anything is registered.
        require(generation.isNotBlank()) { "A configuration generation is required" }
        if (facets.isEmpty()) return emptyMap()
        val key = Key(serviceId, generation)
        // Sorting by declaration order gives a stable registration order, and the returned
        // map follows that order.
        val ordered = facets.sortedBy { it.ordinal }
        val registered = registerFlights(key, ordered, force, lease, null, null, null)
        // Flights run concurrently, so waiting on them one by one only sets the map's insertion
        // order. A request made after close gets Cancelled outcomes.
        return registered.associate { (facet, result) -> facet to result.await() }
    }

    private suspend fun requestInternal(
        serviceId: ServiceId,
        generation: String,
        facets: Set<ForegroundFacet>,
        force: Boolean,
        lease: RefreshLease,
        expectedLifecycleEpoch: Long,
        auditFlightId: String?,
        auditIntentId: String?,
    ) {
        require(generation.isNotBlank()) { "A configuration generation is required" }
        if (facets.isEmpty()) return
        val key = Key(serviceId, generation)
        val ordered = facets.sortedBy { it.ordinal }
        registerFlights(
            key,
            ordered,
            force,
            lease,
            expectedLifecycleEpoch,
            auditFlightId,
            auditIntentId,
        ).forEach { (_, result) -> result.await() }
    }

    private suspend fun registerFlights(
        key: Key,
        ordered: List<ForegroundFacet>,
        force: Boolean,
        lease: RefreshLease,
        expectedLifecycleEpoch: Long?,
        auditFlightId: String?,
        auditIntentId: String?,
    ): List<Pair<ForegroundFacet, CompletableDeferred<FacetOutcome>>> {
        while (true) {
            val retirement = synchronized(lock) {
                val current = retiring[key]
                val attached = when {
                    // Only launch passes an epoch; request passes null and is never dropped by
                    // this check.
                    expectedLifecycleEpoch != null && expectedLifecycleEpoch != lifecycleEpoch ->
                        ordered.map { it to CompletableDeferred<FacetOutcome>(FacetOutcome.Cancelled) }
                    // Returning the job makes the loop below wait and retry, even when the
                    // coordinator is closed meanwhile.
                    current != null -> return@synchronized current
                    closed -> ordered.map { it to CompletableDeferred<FacetOutcome>(FacetOutcome.Cancelled) }
                    else -> {
                        val worker = workers.getOrPut(key) { Worker() }
                        val registrations = ordered.map { facet ->
                            val existing = worker.flights[facet]
                            val flight = existing
                                ?: Flight(auditFlightId = auditFlightId, auditIntentId = auditIntentId)
                                    .also { worker.flights[facet] = it }
                            // The first non-null audit ids win, so a later joiner cannot relabel
                            // an existing flight.
                            if (flight.auditFlightId == null) flight.auditFlightId = auditFlightId
                            if (flight.auditIntentId == null) flight.auditIntentId = auditIntentId
                            // Force is sticky: once any joiner asks for it, the flight stays
                            // forced, and runFlight rechecks it after a skip.
                            if (force) flight.force = true
                            flight.leases += lease
                            if (existing == null && auditFlightId != null && auditIntentId != null) {
                                refreshAuditEvent(
                                    "startup_refresh_registered",
                                    key,
                                    facet,
                                    flight,
                                    "lease=${lease.name}",
                                )
                            }
                            facet to flight.result
                        }
                        // A running worker picks up new flights on its next claiming pass, so only
                        // an idle worker needs a new job.
                        if (!worker.running) {
                            worker.running = true
                            worker.job = scope.launch { runWorker(key, worker) }
                        }
                        return@synchronized registrations
                    }
                }
                return@synchronized attached
            }
            if (retirement is Job) {
                // A retired worker for this key is still stopping; register only after it has finished.
                retirement.join()
                synchronized(lock) { retiring.remove(key, retirement) }
                continue
            }
            // The synchronized block returns either a Job or this list, so the cast only runs
            // after the Job case has been handled.
            return retirement as List<Pair<ForegroundFacet, CompletableDeferred<FacetOutcome>>>
        }
    }

    private suspend fun runWorker(key: Key, worker: Worker) {
        try {
            // The service deadline also counts the time spent waiting for a slot permit.
            withTimeout(timeouts.serviceMillis) {
                serviceSlots.withPermit {
                    activeSlotWorkers.incrementAndGet()
                    try {
                        while (true) {
                            val flights = synchronized(lock) {
                                // A worker that was replaced or removed stops claiming; the
                                // timeout block then ends normally, and finishWorker returns
                                // because the worker is unmapped.
                                if (workers[key] != worker) return@withTimeout
                                // Claim only flights that have not started yet; flights registered
                                // meanwhile are picked up by the next pass.
                                worker.flights.filterValues { !it.started }.toList().onEach { (_, flight) ->
                                    flight.started = true
                                }
                            }
                            if (flights.isEmpty()) break
                            runBatch(key, worker, flights)
                        }
                    } finally {
                        activeSlotWorkers.decrementAndGet()
                    }
                }
            }
            // A null outcome means a normal end: finishWorker either starts a successor for
            // leftover flights or removes the worker.
            finishWorker(key, worker, null)
        } catch (_: TimeoutCancellationException) {
            // This catch must come before the CancellationException catch, because a timeout is
            // itself a cancellation.
            finishWorker(key, worker, FacetOutcome.NotCompletedBeforeServiceDeadline)
        } catch (_: CancellationException) {
            // The coroutine is already cancelled, so finishWorker runs in a non-cancellable
            // context.
            withContext(NonCancellable) { finishWorker(key, worker, FacetOutcome.Cancelled) }
        } catch (_: Exception) {
            finishWorker(
                key,
                worker,
                FacetOutcome.Failed("The refresh worker stopped safely before this operation completed"),
            )
        }
    }

    private suspend fun runBatch(key: Key, worker: Worker, batch: List<Pair<ForegroundFacet, Flight>>) {
        // Each facet falls into exactly one of the three groups: the calendar, a library facet, or
        // independent.
        val calendar = batch.filter { it.first == ForegroundFacet.CALENDAR }
        val library = batch.filter { it.first in LIBRARY_FACETS }
        val independent = batch.filter { it.first != ForegroundFacet.CALENDAR && it.first !in LIBRARY_FACETS }
        // Independent facets run together, followed by the library facets and then the calendar.
        supervisorScope {
            independent.map { (facet, flight) ->
                launch { runFlight(key, worker, facet, flight) }
            }.joinAll()
            library.map { (facet, flight) ->
                launch { runFlight(key, worker, facet, flight) }
            }.joinAll()
            calendar.map { (facet, flight) ->
                launch { runFlight(key, worker, facet, flight) }
            }.joinAll()
        }
    }

    internal suspend fun runFlight(
        key: Key,
        worker: Worker,
        facet: ForegroundFacet,
        flight: Flight,
    ) {
        // The force value is captured before the run, so the checkpoint can tell whether force was
        // added while the facet was running.
        var checkpointForce = flight.force
        var outcome = runFacet(key, facet, flight, checkpointForce)
        while (true) {
            val completed = synchronized(lock) {
                // If the worker was replaced or the flight was already completed by a cancel or
                // invalidation, the outcome is dropped without being reported.
                if (workers[key] != worker || flight.result.isCompleted) {
                    true
                } else if (!checkpointForce && flight.force && outcome.isAutomaticSkip()) {
                    // A forced waiter joined after the skip checks ran; rerun the facet with force
                    // instead of reporting the skip.
                    false
                } else {
                    flight.result.complete(outcome)
                    // The flight is removed only after it completes, so a later identical request
                    // creates a fresh flight instead of joining a finished one.
                    worker.flights.remove(facet, flight)
                    true
                }
            }
            if (completed) break
            // Force is volatile, so it is read here without the lock for the rerun.
            checkpointForce = flight.force
            outcome = runFacet(key, facet, flight, checkpointForce)
        }
    }

    private suspend fun finishWorker(
        key: Key,
        worker: Worker,
        unfinished: FacetOutcome?,
    ) {
        synchronized(lock) {
            // A worker that was already removed or replaced is left to whoever removed it.
            if (workers[key] != worker) return
            if (unfinished != null) {
                worker.flights.values.forEach {
                    if (!it.result.isCompleted) it.result.complete(unfinished)
                }
            }
            // For example, a request that joins after the last claiming pass found nothing, but
            // before this lock, leaves a flight that no coroutine will run, so a new job is
            // started for it.
            if (worker.flights.isNotEmpty() && unfinished == null) {
                // Flights that are still registered get a successor worker.
                worker.running = false
                worker.job = scope.launch { runWorker(key, worker) }
                worker.running = true
            } else {
                // With an unfinished outcome, flights were completed above but stay in the map;
                // removing the worker drops them too.
                workers.remove(key, worker)
            }
        }
    }

    // Used only for the audit suffix.
    private fun activeWorkerCount(): Int = activeSlotWorkers.get()

    /**
     * Runs one facet transport unless a backoff or fresh success allows skipping it.
     * [checkpointForce] bypasses both skip checks.
     */
    private suspend fun runFacet(
        key: Key,
        facet: ForegroundFacet,
        flight: Flight,
        checkpointForce: Boolean,
    ): FacetOutcome {
        // Leases are read under the lock because cancelMatching changes them.
        val explicitManual = synchronized(lock) { RefreshLease.MANUAL in flight.leases }
        // Only manual refreshes bypass the automatic dispatch policy.
        if (!explicitManual && !automaticDispatchAllowed(key.id)) {
            // The policy is checked before any state read, so a refused dispatch touches neither
            // backoff nor the failure count.
            return FacetOutcome.Cancelled
        }
        val now = clock.instant()
        // The lookup uses FacetKey's data-class equality on service, generation and facet.
        val invalidatingNow = synchronized(lock) { FacetKey(key, facet) in invalidating }
        val persisted = try {
            state.read(key.id, key.generation, facet.name)
        } catch (_: Exception) {
            // An unreadable state returns at once without recording a failure or starting a
            // backoff.
            return FacetOutcome.Failed("Refresh freshness metadata could not be read")
        }
        if (!checkpointForce && !invalidatingNow) {
            val retryAfter = persisted?.retryAfter
            // Backoff is checked before freshness, so a facet still inside its retry window
            // reports BackedOff even if its last success is recent.
            if (retryAfter != null && retryAfter.isAfter(now)) return FacetOutcome.BackedOff
        }
        if (!checkpointForce && !invalidatingNow) {
            val lastSuccess = persisted?.lastSuccessAt
            // For example, a QUEUE facet whose last success was 4 minutes ago is Fresh under its
            // 5-minute TTL; at 6 minutes ago it runs.
            if (lastSuccess != null && lastSuccess.plus(ttl(facet)).isAfter(now)) return FacetOutcome.Fresh
        }

        return try {
            flight.transportAttempt += 1
            refreshAuditEvent(
                event = "startup_transport_started",
                key = key,
                facet = facet,
                flight = flight,
                suffix = "attempt=${flight.transportAttempt};workerCount=${activeWorkerCount()}",
            )
            // PROBE gets its own timeout; every other facet shares facetMillis.
            val facetMillis = if (facet == ForegroundFacet.PROBE) timeouts.probeMillis else timeouts.facetMillis
            // A timeout here yields null instead of throwing. A failed Result is thrown by
            // getOrThrow and handled as a failure below.
            val completed = withTimeoutOrNull(facetMillis) {
                execute(key.id, facet).getOrThrow()
                true
            }
            if (completed != true) {
                refreshAuditEvent(
                    event = "startup_transport_completed",
                    key = key,
                    facet = facet,
                    flight = flight,
                    suffix = "attempt=${flight.transportAttempt};outcome=TIMED_OUT",
                )
                // The failure count is based on the value read before the transport started.
                recordFailure(key, facet, persisted?.failureCount ?: 0)
                return FacetOutcome.FacetTimedOut
            }
            refreshAuditEvent(
                event = "startup_transport_completed",
                key = key,
                facet = facet,
                flight = flight,
                suffix = "attempt=${flight.transportAttempt};outcome=SUCCEEDED",
            )
            // A failed metadata write does not turn a successful refresh into a failure.
            try {
                state.recordSuccess(key.id, key.generation, facet.name, clock.instant())
            } catch (_: Exception) {
            }
            FacetOutcome.Succeeded
        } catch (cancelled: CancellationException) {
            refreshAuditEvent(
                event = "startup_transport_cancelled",
                key = key,
                facet = facet,
                flight = flight,
                suffix = "attempt=${flight.transportAttempt};outcome=CANCELLED",
            )
            throw cancelled
        } catch (error: Exception) {
            refreshAuditEvent(
                event = "startup_transport_completed",
                key = key,
                facet = facet,
                flight = flight,
                suffix = "attempt=${flight.transportAttempt};outcome=FAILED",
            )
            // Only a ForegroundRefreshFailure message is passed to the caller; any other error
            // gets the fixed generic text.
            recordFailure(key, facet, persisted?.failureCount ?: 0)
            FacetOutcome.Failed(
                (error as? ForegroundRefreshFailure)?.safeMessage
                    ?: "The service returned data that could not be processed safely",
            )
        }
    }

    private fun recordFailure(key: Key, facet: ForegroundFacet, consecutive: Int) {
        // For example, a stored count of 2 becomes 3, and retryAfter is set 600 seconds from now.
        val next = consecutive + 1
        val now = clock.instant()
        try {
            state.recordFailure(
                key.id,
                key.generation,
                facet.name,
                now,
                next,
                now.plus(backoff(next)),
            )
        } catch (_: Exception) {
        }
    }

    private fun ttl(facet: ForegroundFacet): Duration = when (facet) {
        // PROBE and QUEUE are fresh for 5 minutes; all other facets are fresh for 15.
        ForegroundFacet.PROBE, ForegroundFacet.QUEUE -> Duration.ofMinutes(5)
        else -> Duration.ofMinutes(15)
    }

    // The count is clamped to the table: 1 gives 30 s, 2 gives 120 s, 3 gives 600 s, and 4 or more
    // gives 1800 s; 0 or less also gives 30 s.
    private fun backoff(failureCount: Int): Duration =
        Duration.ofSeconds(longArrayOf(30, 120, 600, 1800)[(failureCount - 1).coerceIn(0, 3)])

    // Work is keyed per service and generation, so a new generation never joins work from an old
    // one.
    internal data class Key(val id: ServiceId, val generation: String)

    // Marks one facet of a key as under invalidation.
    private data class FacetKey(val key: Key, val facet: ForegroundFacet)

    // Holds one flight per facet. running is set when a job is launched, and it is cleared only
    // briefly while finishWorker replaces the job.
    internal data class Worker(
        val flights: MutableMap<ForegroundFacet, Flight> = mutableMapOf(),
        var running: Boolean = false,
        var job: Job? = null,
    )

    // One result deferred is shared by every waiter on the facet. started is set once a worker
    // pass claims the flight, so no flight is claimed twice. transportAttempt counts real
    // transports for the audit trail.
    internal data class Flight(
        val result: CompletableDeferred<FacetOutcome> = CompletableDeferred(),
        @Volatile var force: Boolean = false,
        val leases: MutableSet<RefreshLease> = mutableSetOf(),
        var started: Boolean = false,
        var auditFlightId: String? = null,
        var auditIntentId: String? = null,
        var transportAttempt: Int = 0,
    )

    private fun refreshAuditEvent(
        event: String,
        key: Key,
        facet: ForegroundFacet,
        flight: Flight,
        suffix: String,
    ) {
        // Events are emitted only for flights that carry both audit ids, that is, startup launches
        // that supplied them.
        val flightId = flight.auditFlightId ?: return
        val intentId = flight.auditIntentId ?: return
        StartupFaultGateway.event(
            event,
            "flightId=$flightId;intentId=$intentId;serviceId=${key.id.value};generation=${key.generation};facet=${facet.name};$suffix",
        )
    }

    private companion object {
        /**
         * These facets form the middle group in runBatch: they run after the independent facets
         * and before the calendar.
         */
        val LIBRARY_FACETS = setOf(
            ForegroundFacet.LIBRARY_MOVIES,
            ForegroundFacet.LIBRARY_SERIES_EPISODES,
            ForegroundFacet.LIBRARY_MUSIC,
            ForegroundFacet.LIBRARY_BOOKS,
        )
    }
}

/**
 * These are the outcomes a forced joiner must not receive; runFlight reruns the facet with force
 * instead.
 */
private fun FacetOutcome.isAutomaticSkip(): Boolean = this == FacetOutcome.Fresh ||
    this == FacetOutcome.BackedOff
