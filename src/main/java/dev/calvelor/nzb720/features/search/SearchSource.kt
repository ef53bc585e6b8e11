package dev.calvelor.nzb720.features.search

import dev.calvelor.nzb720.core.model.ServiceFailure
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind

/** A configured service that search can be limited to; only enabled sources can be selected. */
data class SearchSource(
    val serviceId: ServiceId,
    val label: String,
    val kind: ServiceKind,
    val enabled: Boolean = true,
    val failure: ServiceFailure? = null,
)
