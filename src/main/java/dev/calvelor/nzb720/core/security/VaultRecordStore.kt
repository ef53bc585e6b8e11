/*
 * Declares suspending save, lookup and delete of vault records by id, plus bulk deletion of one
 * service's polling-copy records, which returns an Int.
 */
package dev.calvelor.nzb720.core.security

import dev.calvelor.nzb720.core.model.ServiceId

public interface VaultRecordStore {
    public suspend fun save(record: VaultRecord)

    public suspend fun find(id: VaultId): VaultRecord?

    public suspend fun delete(id: VaultId): Boolean

    public suspend fun deletePollingCopies(serviceId: ServiceId): Int
}
