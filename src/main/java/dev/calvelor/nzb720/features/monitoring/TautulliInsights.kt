/*
 * Bundles one service's play history and home statistics for a window of days into one value.
 */
package dev.calvelor.nzb720.features.monitoring

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.service.media.TautulliHomeStat
import dev.calvelor.nzb720.service.media.TautulliPlaybackPoint

internal data class TautulliInsights(
    val serviceId: ServiceId,
    val days: Int,
    val plays: List<TautulliPlaybackPoint>,
    val homeStats: List<TautulliHomeStat>,
)
