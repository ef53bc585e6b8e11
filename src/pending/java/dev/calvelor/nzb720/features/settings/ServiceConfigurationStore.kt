package dev.calvelor.nzb720.features.settings

interface ServiceConfigurationStore {
    suspend fun list(): List<ConfiguredService>
    suspend fun find(serviceId: String): ConfiguredService?
    suspend fun upsert(service: ConfiguredService): Result<Unit>
    /**
     * Unless overridden, preparing a service is exactly an upsert.
     */
    suspend fun prepare(service: ConfiguredService): Result<Unit> = upsert(service)
    suspend fun addAllAtomically(services: List<ConfiguredService>): Result<Unit>
    suspend fun remove(serviceId: String): Result<Unit>
}
