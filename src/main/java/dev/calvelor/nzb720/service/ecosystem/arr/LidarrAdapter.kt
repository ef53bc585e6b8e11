/*
 * Sets up the shared library adapter for Lidarr by passing its service names, its artist and album
 * nouns and item kinds, its artistId and albumId field names, and an empty array. The clock
 * defaults to system UTC.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.core.network.EndpointBoundTransport
import java.time.Clock

class LidarrAdapter(
    serviceId: ServiceId,
    binding: EndpointBinding,
    transport: EndpointBoundTransport,
    clock: Clock = Clock.systemUTC(),
) : LibraryArrAdapter(
    serviceId = serviceId,
    binding = binding,
    transport = transport,
    clock = clock,
    nouns = LibraryArrAdapter.Nouns(
        "lidarr", "Lidarr", "artist", "album", "Artist", "Album",
        ItemKind.ARTIST,
        ItemKind.ALBUM, "artistId", "albumId", emptyArray(),
    ),
) {
    /**
     * Only forwards the draft and action id to the inherited addDraft and returns its
     * ActionResult.
     */
    suspend fun addArtist(draft: LibraryArrDraft, actionId: ActionId): ActionResult = addDraft(draft, actionId)
}
