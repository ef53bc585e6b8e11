/*
 * Holds one search hit with its source service, display text, freshness and allowed actions.
 */
package dev.calvelor.nzb720.core.model

import java.time.Instant

data class SearchResult(
    val item: ItemRef?,
    val sourceServiceId: ServiceId,
    val title: String,
    val subtitle: String?,
    val freshness: Instant,
    val cached: Boolean,
    val actions: Set<ActionType>,
)
