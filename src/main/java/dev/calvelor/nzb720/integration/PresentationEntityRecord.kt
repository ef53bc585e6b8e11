/*
 * Pairs a cached media-card projection with its item reference, optional sort time, coarse state
 * string and last update time.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.storage.presentation.PresentationProjection
import java.time.Instant

data class PresentationEntityRecord(
    val ref: ItemRef,
    val sortTime: Instant?,
    val coarseState: String,
    val projection: PresentationProjection.MediaCard,
    val updatedAt: Instant,
)
