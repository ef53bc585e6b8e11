package dev.calvelor.nzb720.service.arr

import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.adapter.TimelineSource
import dev.calvelor.nzb720.core.model.ActionOutcome
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.core.model.ActionValue
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.EntityValue
import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.ServiceAction
import dev.calvelor.nzb720.core.model.ServiceFailure
import java.time.Clock
import java.time.Instant

class ArrServiceAdapter(
    private val clock: Clock,
    private val repository: ArrRepository,
) : ServiceAdapter, TimelineSource {
    private companion object

    private suspend fun resolveRootFolder(value: String?): String {
        // Blank or whitespace-only input counts as absent, so the server's folders are used
        // instead.
        val requested = value?.trim()?.takeIf { it.isNotBlank() }
        if (requested != null) return requested
        // A folder whose accessible flag is null counts as usable; only an explicit false skips
        // it, and the first match in server order wins.
        return orThrow(repository.api.rootFolders())
            .firstOrNull { it.accessible != false }
            ?.path
            ?: throw IllegalArgumentException("The Arr server has no accessible root folder")
    }

    // Tags may be given as numeric ids or as labels; labels are looked up on the server.
    private suspend fun resolveTags(value: String?): List<Long> {
        val requested = value.orEmpty().split(',').map { it.trim() }.filter { it.isNotBlank() }
        if (requested.isEmpty()) return emptyList()
        val numeric = requested.mapNotNull { it.toLongOrNull() }
        // Only when every entry parses as a number are the tags used as ids without a server call;
        // one label forces a lookup of the tag list.
        if (numeric.size == requested.size) return numeric
        val tags = orThrow(repository.api.tags())
        // Entries that parse as numbers stay ids even in a mixed list, and labels match
        // case-insensitively, so "1,Movies" gives 1 plus the id of "movies". The first unknown
        // label fails the whole call.
        return requested.map { name -> name.toLongOrNull() ?: tags.firstOrNull { it.label.equals(name, ignoreCase = true) }?.id
            ?: throw IllegalArgumentException("Unknown Arr tag: $name") }
    }

    private fun actionPayload(action: ServiceAction): Result<ArrJson.Object> = runCatching {
        // The payload must arrive as bytes, read as UTF-8; a parameter of any other type is
        // treated as missing.
        val bytes = (action.parameters["payload"] as? ActionValue.Bytes)?.value
            ?: throw IllegalArgumentException("Action requires a JSON payload parameter")
        // Valid JSON that is not an object, such as an array, is still rejected.
        ArrJsonCodec.decode(bytes.toString(Charsets.UTF_8)) as? ArrJson.Object
            ?: throw IllegalArgumentException("Action payload must be a JSON object")
    }

    private fun actionResult(actionId: String, result: ArrApiResult<*>): ActionResult = when (result) {
        is ArrApiResult.Failure -> ActionResult(actionId, ActionOutcome.FAILED, safeFailure = result.failure)
        is ArrApiResult.Success -> {
            val command = result.value as? ArrCommand
            // A returned ArrCommand or an HTTP 202 means the server queued the work, so the
            // outcome is ACCEPTED with no start time; any other success is COMPLETED at the
            // current instant.
            val accepted = command != null || result.statusCode == 202
            ActionResult(
                actionId = actionId,
                outcome = if (accepted) ActionOutcome.ACCEPTED else ActionOutcome.COMPLETED,
                startedAt = if (accepted) null else clock.instant(),
                serviceOperationId = command?.id?.toString(),
            )
        }
    }

    private fun rejected(actionId: String, message: String): ActionResult = ActionResult(
        actionId = actionId, outcome = ActionOutcome.REJECTED,
        safeFailure = ServiceFailure(FailureKind.POLICY, message),
    )

    private fun <T> invalid(message: String): ArrApiResult<T> = ArrApiResult.Failure(
        ServiceFailure(FailureKind.PARSE, message),
    )

    private fun <T> unsupported(message: String): ArrApiResult<T> = ArrApiResult.Failure(
        ServiceFailure(FailureKind.UNSUPPORTED, message),
    )

    private fun ServiceAction.flag(name: String): Boolean =
        flagValue(name) ?: false

    private fun ServiceAction.flagValue(name: String): Boolean? =
        (parameters[name] as? ActionValue.Flag)?.value

    private fun ServiceAction.text(name: String): String? =
        (parameters[name] as? ActionValue.Text)?.value

    private fun String.asLongOrNull(): Long? = toLongOrNull()

    private fun ArrMovie.toSnapshot(
        now: Instant,
        calendarAt: Instant? = null,
    ): EntitySnapshot {
        val file = raw.objectValue("movieFile")
        // An explicit calendar instant overrides the one read from the raw movie, and the chosen
        // value feeds both "airDateUtc" and the snapshot's time field.
        val availability = calendarAt ?: raw.calendarInstant()
        val artwork = raw.posterCandidates()
        // Entries whose value is null are dropped below, so a missing field leaves no key in the
        // map rather than a null entry.
        val values = mapOf<String, EntityValue?>(
            "title" to EntityValue.Text(title),
            "monitored" to EntityValue.Flag(monitored),
            "hasFile" to EntityValue.Flag(hasFile),
            "year" to year?.let { EntityValue.Number(it.toLong()) },
            "tmdbId" to tmdbId?.let { EntityValue.Number(it) },
            "qualityProfileName" to qualityProfileId?.let { EntityValue.Text(it.toString()) },
            "rootFolder" to rootFolderPath?.let { EntityValue.Text(it) },
            "airDateUtc" to availability?.let { EntityValue.Text(it.toString()) },
            "filesOrSeasons" to EntityValue.TextList(listOfNotNull(file?.fileDescription())),
            "fileSize" to file?.long("size")?.let { EntityValue.Number(it) },
            "customFormats" to EntityValue.TextList(file.customFormatDescriptions()),
            "customFormatScore" to file?.int("customFormatScore")?.let { EntityValue.Number(it.toLong()) },
            "ratings" to EntityValue.TextList(raw.ratingDescriptions()),
            "posterPath" to artwork?.authenticatedPath?.let { EntityValue.Text(it) },
            "posterFallbackUrl" to artwork?.publicFallbackUrl?.let { EntityValue.Text(it) },
            "cutoffUnmet" to raw.boolean("cutoffUnmet")?.let { EntityValue.Flag(it) },
            "tags" to EntityValue.TextList(tags.map { it.toString() }),
        ).mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
        return EntitySnapshot(
            ItemRef(serviceId, ItemKind.MOVIE, RemoteId(id.toString())),
            null,
            availability,
            when {
                hasFile -> "available"
                monitored -> "wanted"
                else -> "unmonitored"
            },
            values,
            null,
            now,
            null,
        )
    }

}
