package dev.calvelor.nzb720.service.arr

import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.adapter.TimelineSource
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ServiceAction

class ArrServiceAdapter(
    private val repository: ArrRepository,
    override val connection: ArrConnection,
) : ServiceAdapter, TimelineSource {
    private companion object

    // Adds a movie or series either from a raw JSON payload or from the action's kind, foreign ID and options.
    private suspend fun addFromAction(action: ServiceAction): ArrApiResult<Any> = try {
        // A supplied payload takes precedence: its raw fields go to addMedia unchanged, and every
        // kind, ID and option check below is skipped.
        if (action.parameters["payload"] != null) {
            val payload = actionPayload(action).getOrElse {
                return invalid(it.message ?: "Action payload is invalid")
            }
            return repository.api.addMedia(
                ArrMediaRequest(rawFields = payload.fields),
            )
        }
        val kind = action.target?.kind
            ?: text(action, "kind")?.uppercase()?.let { runCatching { ItemKind.valueOf(it) }.getOrNull() }
            ?: return invalid("Add requires a movie or series kind")
        // Any product other than Radarr is treated as a series service, so only Radarr accepts
        // MOVIE and every other product expects SERIES.
        val expectedKind = if (connection.product == ArrProduct.RADARR) {
            ItemKind.MOVIE
        } else {
            ItemKind.SERIES
        }
        if (kind != expectedKind) {
            return unsupported(
                "${connection.product.name.lowercase()} cannot add ${kind.name.lowercase()} items",
            )
        }
        val foreignId = text(action, "foreignId")
            ?: action.target?.remoteId?.value
            ?: return invalid("Add requires a TMDB or TVDB foreign ID")
        // Zero and negative IDs are rejected here, so only a positive number reaches the request;
        // "abc" or "0" returns an invalid result.
        val numericId = foreignId.toLongOrNull()?.takeIf { it > 0 }
            ?: return invalid("The TMDB or TVDB foreign ID must be a positive number")
        val title = text(action, "title")?.takeIf { it.isNotBlank() }
        val request = ArrMediaRequest(
            title = title,
            tmdbId = numericId.takeIf { connection.product == ArrProduct.RADARR },
            tvdbId = numericId.takeIf { connection.product == ArrProduct.SONARR },
            qualityProfileId = resolveQualityProfile(text(action, "qualityProfile")),
            rootFolderPath = resolveRootFolder(text(action, "rootFolder")),
            monitored = flagValue(action, "monitored") ?: true,
            tagIds = resolveTags(text(action, "tags")),
        )
        repository.api.addMedia(request)
    } catch (error: ArrRefreshException) {
        ArrApiResult.Failure(error.failure)
    } catch (error: IllegalArgumentException) {
        invalid(error.message ?: "The Arr add draft is invalid")
    }
}
