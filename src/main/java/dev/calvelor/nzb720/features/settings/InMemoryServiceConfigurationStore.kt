/*
 * Keeps configured services in an insertion-ordered map keyed by service id. Each write runs
 * inside runCatching, so a failed check comes back as a failed Result instead of an exception.
 * prepare does nothing and always succeeds.
 */
package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.model.ServiceId

class InMemoryServiceConfigurationStore : ServiceConfigurationStore {
    private val services = linkedMapOf<ServiceId, ConfiguredService>()

    override suspend fun prepare(service: ConfiguredService): Result<Unit> = Result.success(Unit)

    override suspend fun upsert(service: ConfiguredService): Result<Unit> = runCatching {
        services[service.serviceId] = service
    }

    /**
     * Both checks run before anything is written, so a batch adds nothing if it fails either one.
     * For example, ids [a, a] fail the uniqueness check, and [b] fails when b is already stored.
     */
    override suspend fun addAllAtomically(services: List<ConfiguredService>): Result<Unit> = runCatching {
        val ids = services.map { it.serviceId }
        require(ids.distinct().size == services.size) { "Imported service IDs must be unique" }
        require(services.none { this.services.containsKey(it.serviceId) }) {
            "Imported service already exists"
        }
        this.services += services.associateBy { it.serviceId }
    }

    override suspend fun remove(serviceId: ServiceId): Result<Unit> = runCatching {
        // Removing an id that is not stored still returns success.
        services.remove(serviceId)
    }

    override suspend fun find(serviceId: ServiceId): ConfiguredService? = services[serviceId]

    /**
     * Sorted by displayName, not by insertion order.
     */
    override suspend fun list(): List<ConfiguredService> = services.values.sortedBy { it.displayName }
}
