package dev.calvelor.nzb720.integration

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex

object ServiceMutationLeases {
    private val leases = ConcurrentHashMap<String, Mutex>()

    suspend fun <T> withServiceLease(serviceId: String, action: suspend () -> T): T {
        require(serviceId.isNotBlank()) { "Service mutation identity is invalid" }

        // One mutex per service, so mutations of the same service run one at a time.
        val mutex = leases.computeIfAbsent(serviceId) { Mutex() }

        mutex.lock()
        return try {
            action()
        } finally {
            mutex.unlock()
        }
    }
}
