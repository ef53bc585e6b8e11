/*
 * Keeps release candidates in memory by cache key and drops expired ones, checked against the
 * injected clock, before each put, get and size call. Remove and clearSource do not purge. A later
 * candidate with the same key replaces the earlier one.
 */
package dev.calvelor.nzb720.service.indexer

import dev.calvelor.nzb720.core.model.ServiceId
import java.time.Instant

class EphemeralReleaseCache(private val now: () -> Instant = { Instant.now() }) {
    private val values = mutableMapOf<String, ReleaseCandidate>()

    fun putAll(candidates: Iterable<ReleaseCandidate>) {
        purge()
        candidates.forEach { values[it.cacheKey] = it }
    }

    fun get(cacheKey: String): ReleaseCandidate? = purge().let { values[cacheKey] }

    fun remove(cacheKey: String): ReleaseCandidate? = values.remove(cacheKey)

    fun clearSource(serviceId: ServiceId) {
        values.entries.removeAll { it.value.sourceServiceId == serviceId }
    }

    fun size(): Int = purge().let { values.size }

    private fun purge() {
        val current = now()
        values.entries.removeAll { it.value.isExpired(current) }
    }
}
