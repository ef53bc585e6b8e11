/*
 * Suspending storage for configured services keyed by ServiceId, where writes report failure
 * through Result instead of throwing. Unless an implementation overrides prepare, it does exactly
 * what upsert does.
 */
package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.model.ServiceId

interface ServiceConfigurationStore {
    suspend fun list(): List<ConfiguredService>
    suspend fun find(serviceId: ServiceId): ConfiguredService?
    suspend fun upsert(service: ConfiguredService): Result<Unit>
    suspend fun prepare(service: ConfiguredService): Result<Unit> = upsert(service)
    suspend fun addAllAtomically(services: List<ConfiguredService>): Result<Unit>
    suspend fun remove(serviceId: ServiceId): Result<Unit>
}
