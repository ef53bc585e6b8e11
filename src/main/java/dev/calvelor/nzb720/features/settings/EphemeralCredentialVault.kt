/*
 * Keeps draft credentials in memory under ids from a counter that only grows, storing a copy of
 * each secret so the stored array is separate from the caller's. Both put and open accept only
 * operational-service access, and open also requires the binding given to put. delete and close
 * zero the stored bytes before dropping them. destroyPollingCopies has nothing to destroy and
 * reports 0.
 */
package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.security.CredentialVault
import dev.calvelor.nzb720.core.security.SecretMaterial
import dev.calvelor.nzb720.core.security.VaultAccess
import dev.calvelor.nzb720.core.security.VaultBinding
import dev.calvelor.nzb720.core.security.VaultId

import java.io.Closeable

internal class EphemeralCredentialVault : CredentialVault, Closeable {
    private data class Entry(val binding: VaultBinding, val bytes: ByteArray)

    private val entries = linkedMapOf<VaultId, Entry>()
    private var nextId = 1

    override suspend fun put(binding: VaultBinding, secret: ByteArray, access: VaultAccess): VaultId {
        require(access == VaultAccess.OPERATIONAL_SERVICE) { "Draft credentials require operational access" }
        // The first id is "draft-1", then "draft-2"; a deleted id is not handed out again.
        val id = VaultId("draft-${nextId++}")
        entries[id] = Entry(binding, secret.copyOf())
        return id
    }

    override suspend fun open(id: VaultId, binding: VaultBinding, access: VaultAccess): SecretMaterial {
        require(access == VaultAccess.OPERATIONAL_SERVICE) { "Draft credentials require operational access" }
        val entry = entries[id] ?: throw IllegalArgumentException("Draft credential does not exist")
        require(entry.binding == binding) { "Draft credential binding does not match" }
        // Returns a fresh copy, so a caller can wipe its SecretMaterial without touching the
        // stored entry.
        return SecretMaterial(entry.bytes.copyOf())
    }

    override suspend fun delete(id: VaultId): Boolean {
        val entry = entries.remove(id)?.also { it.bytes.fill(0) }
        return entry != null
    }

    override suspend fun destroyPollingCopies(serviceId: ServiceId): Int = 0

    override fun close() {
        entries.values.forEach { it.bytes.fill(0) }
        entries.clear()
    }
}
