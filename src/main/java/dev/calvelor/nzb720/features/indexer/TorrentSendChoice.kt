/*
 * Pairs a target service with a nullable category, the same fields `SendTorrent` carries.
 */
package dev.calvelor.nzb720.features.indexer

import dev.calvelor.nzb720.core.model.ServiceId

internal data class TorrentSendChoice(
    val targetServiceId: ServiceId,
    val category: String?,
)
