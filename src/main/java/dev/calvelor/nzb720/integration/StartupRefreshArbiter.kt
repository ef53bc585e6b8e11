/*
 * Admits startup refresh work at most once for each service, generation, facet and launch epoch,
 * and hands each admitted facet to the coordinator under the CONFIGURATION_WARMUP lease. submit
 * records readiness in pending and moves ready keys to consumed while holding the lock. It then
 * calls dispatch, which takes the lock again and drops the launch if close, cancelForeground or
 * retireServices ran in between. All mutable state is guarded by lock. The coordinator's cancel
 * calls are made after the lock is released.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.startup.StartupFaultGateway

internal class StartupRefreshArbiter(
    private val coordinator: ForegroundRefreshCoordinator,
    val processLaunchEpoch: String,
) {
    init {
        require(processLaunchEpoch.isNotBlank()) { "The process launch epoch is required" }
    }

    /**
     * Within this class, epoch is always this instance's processLaunchEpoch.
     */
    private data class Key(
        val serviceId: ServiceId,
        val generation: String,
        val facet: ForegroundFacet,
        val epoch: String,
    )

    /**
     * The foreground epoch is captured at admission, so dispatch can tell whether cancelForeground
     * ran since then.
     */
    private data class Admission(
        val key: Key,
        val foregroundEpoch: Long,
    )

    private val lock = Any()
    /**
     * Holds the latest readiness for each key that has not been admitted; a later submit for the
     * same key overwrites it.
     */
    private val pending = LinkedHashMap<Key, StartupRefreshReadiness>()
    private val consumed = LinkedHashSet<Key>()
    /**
     * No code here ever removes a key from consumed or retired.
     */
    private val retired = LinkedHashSet<Key>()
    private var foregroundEpoch = 0L
    @Volatile
    private var closed = false

    fun submit(intent: StartupRefreshIntent): Boolean {
        val admitted = synchronized(lock) {
            if (closed) {
                return@synchronized emptySet()
            }
            intent.facets
                .mapNotNull { facet ->
                    val key = Key(intent.serviceId, intent.generation, facet, processLaunchEpoch)
                    // A key that was already admitted is skipped, even if its earlier launch was
                    // dropped, so it can never be dispatched again.
                    if (key in consumed) {
                        return@mapNotNull null
                    }
                    pending[key] = intent.readiness
                    // If readiness does not permit dispatch, the key stays in pending and yields
                    // no admission. For example, two facets that are not ready leave two pending
                    // keys, and submit returns false.
                    key.takeIf { intent.readiness.permitsAutomaticDispatch }
                        ?.let { Admission(it, foregroundEpoch) }
                }
                .toSet()
                .onEach { admission ->
                    pending.remove(admission.key)
                    // Moving the key to consumed before the lock is released stops a concurrent
                    // submit from admitting it a second time.
                    consumed += admission.key
                }
        }
        admitted.forEach(::dispatch)
        // The result is true if any facet was admitted, even when dispatch later drops it.
        return admitted.isNotEmpty()
    }

    fun retireServices(serviceIds: Set<ServiceId>) {
        if (serviceIds.isEmpty()) return
        synchronized(lock) {
            // Consumed keys are also marked retired, so their admissions that have not yet been
            // dispatched are suppressed.
            retired += pending.keys.filter { it.serviceId in serviceIds }
            retired += consumed.filter { it.serviceId in serviceIds }
            pending.keys.removeAll { it.serviceId in serviceIds }
        }
        coordinator.cancelForServices(
            serviceIds = serviceIds,
            leases = setOf(RefreshLease.CONFIGURATION_WARMUP),
        )
    }

    fun cancelForeground() {
        synchronized(lock) {
            // Incrementing the epoch makes dispatch ignore every admission captured before this
            // point.
            foregroundEpoch += 1L
            pending.clear()
        }
        coordinator.cancel(setOf(RefreshLease.CONFIGURATION_WARMUP))
    }

    fun close() {
        synchronized(lock) {
            if (!closed) {
                closed = true
                // Closing does not cancel coordinator work that has already launched.
                pending.clear()
            }
        }
    }

    private fun dispatch(admission: Admission) {
        synchronized(lock) {
            if (closed || admission.foregroundEpoch != foregroundEpoch || admission.key in retired) {
                return
            }
            val intentId = auditIntentId(admission.key)
            StartupFaultGateway.event(
                name = "startup_refresh_admitted",
                detail = "flightId=$processLaunchEpoch;intentId=$intentId;serviceId=${admission.key.serviceId.value};generation=${admission.key.generation};facet=${admission.key.facet.name}",
            )
            // Launching while the lock is held means a cancelForeground or retireServices either
            // runs first and is caught by the guard above, or makes its coordinator cancel call
            // after this launch.
            coordinator.launch(
                serviceId = admission.key.serviceId,
                generation = admission.key.generation,
                facets = setOf(admission.key.facet),
                lease = RefreshLease.CONFIGURATION_WARMUP,
                auditFlightId = processLaunchEpoch,
                auditIntentId = intentId,
            )
        }
    }

    // Joins the key parts with '-' after replacing characters unsafe for log ids.
    private fun auditIntentId(key: Key): String =
        listOf(key.serviceId.value, key.generation, key.facet.name).joinToString("-") {
            // For example, serviceId "a b" and generation "7:1" give "a_b-7_1-" followed by the
            // facet name.
            it.replace(Regex("[^A-Za-z0-9_.-]"), "_")
        }
}
