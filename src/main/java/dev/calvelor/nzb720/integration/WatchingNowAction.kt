/*
 * Closed set of actions a library match can carry: open a library item, or add by TMDB or TVDB ID.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ServiceId

sealed interface WatchingNowAction {
    data class OpenLibrary(val target: ItemRef) : WatchingNowAction
    data class AddToRadarr(val tmdbId: Long, val targetServiceId: ServiceId) : WatchingNowAction
    data class AddToSonarr(val tvdbId: Long, val targetServiceId: ServiceId) : WatchingNowAction
}
