/*
 * Maps an item kind to the cache facet names a write to it can make stale, and merges two
 * per-service facet maps into one.
 */
package dev.calvelor.nzb720.core.storage

import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ServiceId

/** Classifies which encrypted surfaces a model write can make stale. */
fun cacheFacetsFor(kind: ItemKind): Set<String> = when (kind) {
    // Every kind, including unlisted ones through the else branch, yields SERVICE_DATA.
    ItemKind.MOVIE -> setOf("LIBRARY_MOVIES", "CALENDAR", "SERVICE_DATA")
    ItemKind.SERIES,
    ItemKind.SEASON,
    ItemKind.EPISODE -> setOf("LIBRARY_SERIES_EPISODES", "CALENDAR", "SERVICE_DATA")
    ItemKind.ARTIST,
    ItemKind.ALBUM -> setOf("LIBRARY_MUSIC", "SERVICE_DATA")
    ItemKind.AUTHOR,
    ItemKind.BOOK -> setOf("LIBRARY_BOOKS", "SERVICE_DATA")
    ItemKind.DOWNLOAD -> setOf("QUEUE", "SERVICE_DATA")
    else -> setOf("SERVICE_DATA")
}

/**
 * Facet sets are unioned per service, and a service found in only one map keeps its set unchanged.
 */
internal fun mergeInvalidations(
    first: Map<ServiceId, Set<String>>,
    second: Map<ServiceId, Set<String>>,
): Map<ServiceId, Set<String>> = (first.keys + second.keys).associateWith { serviceId ->
    (first[serviceId].orEmpty() + second[serviceId].orEmpty())
}
