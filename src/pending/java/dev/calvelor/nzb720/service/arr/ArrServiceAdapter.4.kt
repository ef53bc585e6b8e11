package dev.calvelor.nzb720.service.arr

import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.adapter.TimelineSource
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import java.time.Clock
import java.time.Instant

class ArrServiceAdapter(
    private val clock: Clock,
    private val repository: ArrRepository,
    private val connection: ArrConnection,
) : ServiceAdapter, TimelineSource {

    private suspend fun refreshFull(): List<EntitySnapshot> {
        // One instant stamps every snapshot in this refresh, so they all share one timestamp.
        val now = clock.instant()
        // Any failing fetch throws through orThrow, and the whole refresh fails with nothing
        // partial returned.
        val authoritative = when (connection.product) {
            ArrProduct.RADARR -> repository.api.movies().orThrow().map { movie -> movie.toSnapshot(now) }
            ArrProduct.SONARR -> repository.api.series().orThrow().map { series -> series.toSnapshot(now) } +
                repository.api.episodes().orThrow().map { episode -> episode.toSnapshot(now) }
        }
        // Later snapshots for the same ref replace earlier ones.
        val merged = LinkedHashMap<ItemRef, EntitySnapshot>()
        (authoritative + allQueue().map { queue -> queue.toSnapshot(now) } + calendarSnapshots(now)).forEach { snapshot ->
            merged[snapshot.ref] = snapshot
        }
        // A ref keeps the list position of its first occurrence, so a queue or calendar snapshot
        // replaces a library entry's content in place without moving it to the end.
        return merged.values.toList()
    }

    private suspend fun refreshKinds(kinds: Set<ItemKind>, now: Instant): List<EntitySnapshot> {
        // A request covering every library kind is answered from the calendar alone.
        if (kinds.containsAll(setOf(ItemKind.MOVIE, ItemKind.SERIES, ItemKind.EPISODE))) return calendarSnapshots(now)
        // Nothing here removes duplicates. A kind the connected product does not serve adds
        // nothing, and an empty set returns an empty list.
        val snapshots = mutableListOf<EntitySnapshot>()
        if (connection.product == ArrProduct.RADARR && ItemKind.MOVIE in kinds) {
            snapshots += repository.api.movies().orThrow().map { it.toSnapshot(now) }
        }
        if (connection.product == ArrProduct.SONARR && ItemKind.SERIES in kinds) {
            snapshots += repository.api.series().orThrow().map { it.toSnapshot(now) }
        }
        if (connection.product == ArrProduct.SONARR && ItemKind.EPISODE in kinds) {
            snapshots += repository.api.episodes().orThrow().map { it.toSnapshot(now) }
        }
        // Queue items are fetched for either product.
        if (ItemKind.DOWNLOAD in kinds) snapshots += allQueue().map { it.toSnapshot(now) }
        return snapshots
    }

}
