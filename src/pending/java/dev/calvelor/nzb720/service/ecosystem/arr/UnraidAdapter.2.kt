package dev.calvelor.nzb720.service.ecosystem.arr

import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.EntityValue
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.SearchResult
import dev.calvelor.nzb720.core.security.DefaultDiagnosticRedactor
import java.time.Instant
import java.util.concurrent.CancellationException

// Failures yield null; cancellation is always rethrown.
internal suspend fun <T> optionalUnraidCall(block: suspend () -> T): T? =
    try {
        block()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        null
    }

internal fun ArrJson.graphQlDataOrNull(): ArrJson.Object? = asObject(this)?.objectField("data")
/**
 * A present but empty "errors" array counts as no errors.
 */
internal fun ArrJson.hasGraphQlErrors(): Boolean =
    asObject(this)?.fields?.get("errors")?.let(::asArray)?.values.orEmpty().isNotEmpty()

/**
 * Returns null when any required section or version is missing or fails validation.
 */
internal fun ArrJson.Object.unraidIdentity(): UnraidIdentity? {
    val info = objectField("info") ?: return null
    val os = info.objectField("os") ?: return null
    val versions = info.objectField("versions")?.objectField("core") ?: return null
    val osVersion =
        (versions.text("unraid") ?: os.text("release"))?.reviewedUnraidVersion()
            ?: return null
    val apiVersion = versions.text("api")?.reviewedUnraidVersion() ?: return null
    // Only Unraid 6.x and 7.x are supported.
    if (osVersion.substringBefore('.').toIntOrNull() !in setOf(6, 7)) return null
    return UnraidIdentity(osVersion, apiVersion)
}

/**
 * Accepts a numeric major with up to four dot-separated parts, such as "7.1.4-rc2". Anything over
 * 80 characters is rejected.
 */
private fun String.reviewedUnraidVersion(): String? =
    trim().takeIf { it.length <= 80 && it.matches(Regex("[0-9]+(?:[.][0-9A-Za-z-]+){0,4}")) }

internal fun ArrJson.Object.typeFields(alias: String): Set<String> =
    objectField(alias)?.objects("fields").orEmpty().mapNotNull { it.text("name") }.toSet()

internal fun ArrJson.Object.objectField(key: String): ArrJson.Object? = fields[key]?.let(::asObject)
internal fun ArrJson.Object.objects(key: String): List<ArrJson.Object> =
    fields[key]?.let(::asArray)?.values.orEmpty().mapNotNull(::asObject)

internal fun ArrJson.Object.firstArrayText(key: String): String? =
    fields[key]?.let(::asArray)?.values.orEmpty().firstNotNullOfOrNull(::scalarText)

internal fun ArrJson.Object.dockerContainers(): List<ArrJson.Object> =
    objectField("docker")?.objects("containers").orEmpty()

internal fun EntitySnapshot.searchText(): String = buildString {
    append(ref.remoteId.value)
    append(' ')
    append(coarseState)
    payload.values.forEach { value ->
        append(' ')
        when (value) {
            is EntityValue.Text -> append(value.value)
            is EntityValue.Number -> append(value.value)
            is EntityValue.Flag -> append(value.value)
            is EntityValue.TextList -> append(value.value.joinToString(" "))
        }
    }
}

internal fun EntitySnapshot.toSearchResult(features: UnraidFeatures, now: Instant): SearchResult =
    SearchResult(
        ref = ref,
        serviceLabel = ref.serviceId,
        title = payload.text("title") ?: ref.remoteId.value,
        summary = listOfNotNull(
            coarseState,
            payload.text("resourceType"),
            payload.text("health"),
            payload.text("updateStatus"),
        ).joinToString(" \u00b7 "),
        refreshedAt = now,
        mutating = false,
        availableActions = actionsFor(features, ref.kind),
    )

/**
 * Offers only the actions whose mutation names the server's schema advertises. Container update
 * checks depend on a root mutation, not a docker one.
 */
private fun actionsFor(features: UnraidFeatures, kind: ItemKind): Set<ActionType> = when (kind) {
    ItemKind.CONTAINER -> buildSet {
        if ("start" in features.dockerMutations) add(ActionType.START)
        if ("stop" in features.dockerMutations) add(ActionType.STOP)
        if ("restart" in features.dockerMutations) add(ActionType.RESTART)
        if ("pause" in features.dockerMutations) add(ActionType.PAUSE)
        // The schema's "unpause" maps to RESUME.
        if ("unpause" in features.dockerMutations) add(ActionType.RESUME)
        if ("updateContainer" in features.dockerMutations) add(ActionType.UPDATE)
        if ("updateAllContainers" in features.dockerMutations) add(ActionType.UPDATE_ALL)
        if ("refreshDockerDigests" in features.rootMutations) add(ActionType.CHECK_UPDATES)
    }

    ItemKind.VIRTUAL_MACHINE -> buildSet {
        if ("start" in features.vmMutations) add(ActionType.START)
        if ("stop" in features.vmMutations) add(ActionType.STOP)
        if ("pause" in features.vmMutations) add(ActionType.PAUSE)
        if ("resume" in features.vmMutations) add(ActionType.RESUME)
        if ("forceStop" in features.vmMutations) add(ActionType.FORCE_STOP)
        // The VM "reboot" mutation maps to RESTART.
        if ("reboot" in features.vmMutations) add(ActionType.RESTART)
        if ("reset" in features.vmMutations) add(ActionType.RESET)
    }

    else -> emptySet()
}

internal fun MutableMap<String, EntityValue>.putText(key: String, value: String?) {
    // safeLabel turns blank input into "Unknown", so the blank check only drops values that
    // redaction or trimming leaves blank in some other way.
    value?.safeLabel()?.takeIf { it.isNotBlank() }?.let { put(key, EntityValue.Text(it)) }
}

internal fun MutableMap<String, EntityValue>.putFlag(key: String, value: Boolean?) {
    value?.let { put(key, EntityValue.Flag(it)) }
}

/**
 * Numbers that do not parse or are not finite (NaN, infinity) are dropped. Text that parses as a
 * finite number is stored as a Number, so "42" becomes 42.0. Other JSON kinds are ignored.
 */
internal fun MutableMap<String, EntityValue>.putScalar(key: String, value: ArrJson) {
    when (value) {
        is ArrJson.Number -> value.raw.toDoubleOrNull()
            ?.takeIf { it.isFinite() }
            ?.let { put(key, EntityValue.Number(it)) }

        is ArrJson.Text -> {
            val number = value.value.toDoubleOrNull()?.takeIf { it.isFinite() }
            if (number != null) put(key, EntityValue.Number(number)) else putText(key, value.value)
        }

        is ArrJson.Flag -> put(key, EntityValue.Flag(value.value))
        else -> Unit
    }
}

internal fun Map<String, EntityValue>.text(key: String): String? =
    (this[key] as? EntityValue.Text)?.value

/**
 * Trims and redacts before truncating to 256 characters, so redaction sees the full text.
 */
internal fun String.safeLabel(): String =
    DefaultDiagnosticRedactor.redact(trim()).take(256).ifBlank { "Unknown" }

internal fun String.safeLogText(): String =
    DefaultDiagnosticRedactor.redact(trim()).take(512).ifBlank { "Log message redacted" }

/**
 * Truncates to 512 before escaping, so the escaped result can be longer than 512. Backslashes are
 * doubled first so the backslashes added for quotes and newlines are not doubled again.
 */
internal fun String.graphQlEscaped(): String =
    take(512).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
