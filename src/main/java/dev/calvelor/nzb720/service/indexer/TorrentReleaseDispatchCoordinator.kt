/*
 * Runs one torrent send as an ADD action on the chosen client's adapter and returns the outcome as
 * a Result. releases is called on each send to find the online target, and sources, keyed by
 * release source, fetches torrent files only when the file path is taken. Every failure, the
 * protocol check included, comes back as Result.failure; only cancellation is rethrown.
 */
package dev.calvelor.nzb720.service.indexer

import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionOutcome
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.ActionValue
import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ServiceAction
import dev.calvelor.nzb720.core.model.ServiceFailure
import dev.calvelor.nzb720.core.model.ServiceId
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

/**
 * Sends a torrent release to the torrent client the user picked: a magnet goes over as a URL when
 * the client takes magnets, otherwise the torrent file is fetched from its source and uploaded.
 */
class TorrentReleaseDispatchCoordinator internal constructor(
    private val sources: Map<ServiceId, EndpointBindingAndTransport>,
    private val releases: suspend () -> List<TorrentDispatchTarget>,
) {
    /**
     * Succeeds with the client's id for the new item, or null when the client reports none.
     */
    suspend fun send(
        release: ReleaseCandidate,
        targetServiceId: ServiceId,
        category: String?,
    ): Result<String?> = try {
        // The require throws IllegalArgumentException, which the catch below returns as a failure.
        require(release.protocol == ReleaseProtocol.TORRENT) { "Only torrent releases can be sent to a torrent client" }
        val target = releases().firstOrNull { it.online && it.serviceId == targetServiceId }
            ?: throw ReleaseDispatchException(
                ServiceFailure(FailureKind.OFFLINE, "The chosen torrent client is not online"),
            )
        val parameters = buildMap<String, ActionValue> {
            val magnet = release.magnetUri
            val locator = release.downloadLocator
            // A magnet wins when the client takes magnets; a client without magnet support falls
            // to the file upload, and one taking neither gets UNSUPPORTED.
            when {
                magnet != null && target.supportsMagnets -> put("sourceUrl", ActionValue.Text(magnet))
                locator != null && target.supportsTorrentFiles -> {
                    // A source removed since the search gives a POLICY failure.
                    val source = sources[release.sourceServiceId]
                        ?: throw ReleaseDispatchException(
                            ServiceFailure(FailureKind.POLICY, "The release source is no longer configured"),
                        )
                    put("torrentFile", ActionValue.Bytes(source.fetchTorrent(locator)))
                    // The title is cut to 120 characters before the suffix, so the name is at most
                    // 128 characters long.
                    put("name", ActionValue.Text("${release.title.take(120)}.torrent"))
                }
                else -> throw ReleaseDispatchException(
                    ServiceFailure(FailureKind.UNSUPPORTED, "This torrent client cannot take this release"),
                )
            }
            category?.let { put("category", ActionValue.Text(it)) }
        }
        val result = target.adapter.execute(
            ServiceAction(ActionType.ADD, null, parameters),
            ActionId(UUID.randomUUID().toString()),
        )
        // Only ACCEPTED or COMPLETED count; anything else throws with the adapter's failure, or
        // UNKNOWN when it gave none.
        if (result.outcome !in setOf(ActionOutcome.ACCEPTED, ActionOutcome.COMPLETED)) {
            throw ReleaseDispatchException(
                result.failure ?: ServiceFailure(FailureKind.UNKNOWN, "The torrent client rejected this release"),
            )
        }
        // A null commandId is still a success.
        Result.success(result.commandId)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        Result.failure(failure)
    }
}
