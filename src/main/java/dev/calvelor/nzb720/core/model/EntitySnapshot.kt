/*
 * Holds one item's reference, optional parent and sort time, coarse state, typed payload, etag and
 * update time.
 */
package dev.calvelor.nzb720.core.model

import java.time.Instant

data class EntitySnapshot(
    val ref: ItemRef,
    val parentId: RemoteId?,
    val sortTime: Instant?,
    val coarseState: String,
    val payload: Map<String, EntityValue>,
    val etag: String?,
    val updatedAt: Instant,
)
