package dev.calvelor.nzb720.service.arr

import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.adapter.TimelineSource
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ServiceAction

class ArrServiceAdapter(
    private val repository: ArrRepository,
    private val connection: ArrConnection,
) : ServiceAdapter, TimelineSource {

    private suspend fun editFromAction(
        action: ServiceAction,
        ref: ItemRef,
    ): ArrApiResult<*> = try {
        val id = asLongOrNull(ref.remoteId) ?: return invalid("Target id is invalid")
        // A raw "payload" parameter replaces the field-by-field merge entirely and is sent as
        // given; no current resource is fetched in that case.
        if (action.parameters["payload"] != null) {
            val payload = actionPayload(action).getOrElse {
                return invalid(it.message ?: "Action payload is invalid")
            }
            return if (ref.kind == ItemKind.EPISODE) repository.api.editEpisode(id, payload)
            else repository.api.editMedia(id, payload)
        }
        // Starts from the server's current fields so that keys the action does not mention are
        // sent back unchanged.
        val current = currentResource(ref).orThrow()
        val updated = current.fields.toMutableMap()

        text(action, "title")?.takeIf { it.isNotBlank() }?.let {
            updated["title"] = ArrJson.StringValue(it)
        }
        flagValue(action, "monitored")?.let {
            updated["monitored"] = ArrJson.BooleanValue(it)
        }
        if (ref.kind != ItemKind.EPISODE) {
            text(action, "qualityProfile")?.takeIf { it.isNotBlank() }?.let {
                updated["qualityProfileId"] = ArrJson.NumberValue(resolveQualityProfile(it).toString())
            }
            text(action, "rootFolder")?.takeIf { it.isNotBlank() }?.let {
                updated["rootFolderPath"] = ArrJson.StringValue(it)
            }
            // Unlike the other fields, tags are applied even when blank, so an empty string can
            // replace the tag list.
            text(action, "tags")?.let { raw ->
                val ids = resolveTags(raw)
                updated["tags"] = ArrJson.Array(ids.map { tag -> ArrJson.NumberValue(tag.toString()) })
            }
        }
        val payload = ArrJson.Object(updated)
        if (ref.kind == ItemKind.EPISODE) repository.api.editEpisode(id, payload)
        else repository.api.editMedia(id, payload)
    } catch (e: ArrRefreshException) {
        ArrApiResult.Failure(e.failure)
    } catch (e: IllegalArgumentException) {
        invalid(e.message ?: "The Arr edit draft is invalid")
    }

    /**
     * Only the product and kind pairs listed here are editable; any other pairing is reported as
     * unsupported.
     */
    private suspend fun currentResource(ref: ItemRef): ArrApiResult<ArrJson.Object> {
        val id = asLongOrNull(ref.remoteId) ?: return invalid("Target id is invalid")
        // Nested collections and the episode's seriesTitle are cleared from the copy before it is
        // used as an edit base.
        return when (connection.product to ref.kind) {
            ArrProduct.RADARR to ItemKind.MOVIE -> mapValue(repository.api.movie(id)) { it.copy(rawMediaFiles = null) }
            ArrProduct.SONARR to ItemKind.SERIES -> mapValue(repository.api.seriesItem(id)) { it.copy(rawSeasons = null) }
            ArrProduct.SONARR to ItemKind.EPISODE -> mapValue(repository.api.episode(id)) {
                it.copy(
                    fields = it.fields - "seriesTitle",
                    rawSeries = null,
                    rawFile = null,
                )
            }
            else -> unsupported("This item is not managed by the selected Arr service")
        }
    }

    /**
     * Returns a non-negative numeric value as the profile id without contacting the server;
     * otherwise matches by name, ignoring case and surrounding spaces. An unmatched or null name
     * falls back to the server's first profile, and an empty profile list throws
     * IllegalArgumentException, which editFromAction turns into an invalid result.
     */
    private suspend fun resolveQualityProfile(value: String?): Long {
        value?.trim()?.toLongOrNull()?.takeIf { it >= 0 }?.let { return it }
        val profiles = repository.api.qualityProfiles().orThrow()
        val match = value?.takeIf { it.isNotBlank() }?.let { profile ->
            profiles.firstOrNull { it.name.equals(profile.trim(), ignoreCase = true) }?.id
        }
        return match ?: profiles.firstOrNull()?.id
            ?: throw IllegalArgumentException("The Arr server has no quality profile available")
    }

}
