/*
 * Derives migration journal rows, fingerprints and phase checks for legacy services, and validates
 * a few public fields. configurationGeneration hashes a normalized view of a
 * StoredServiceConfiguration in which references, links and options are sorted while endpoints
 * stay in list order. sourceFingerprint feeds that generation, plus raw account and endpoint
 * values, through lengthPrefixedDigest, so edits hidden by normalization still change the
 * fingerprint. The journal builder copies the fingerprint and generation already stored on the
 * bundle's service row.
 */
package dev.calvelor.nzb720.integration.migration

import dev.calvelor.nzb720.core.storage.ServiceVaultReference
import dev.calvelor.nzb720.core.storage.StoredServiceConfiguration
import dev.calvelor.nzb720.core.storage.StoredServiceLink
import dev.calvelor.nzb720.core.storage.presentation.MigrationJournalEntity
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * Builds a journal row for this bundle's current phase; cursor stays null, and the
 * record count is endpoints, links, options and credential slots plus one for the service row
 * itself.
 */
internal fun LegacyPublicServiceBundle.journal(
    phase: MigrationPhase,
    now: Long,
    error: String? = null,
    leaseOwner: String? = null,
    leaseExpiresAt: Long? = null,
) = MigrationJournalEntity(
    serviceId = service.serviceId,
    phase = phase.name,
    sourceFingerprint = service.sourceFingerprint,
    expectedDestinationGeneration = service.configurationGeneration,
    cursor = null,
    sourceRevision = sourceRevision,
    migratedRowCount = endpoints.size +
        1L +
        links.size +
        options.size +
        credentialSlots.size,
    leaseOwner = leaseOwner,
    leaseExpiresAt = leaseExpiresAt,
    attemptedAt = now,
    redactedErrorCode = error,
)

/**
 * True only for the ten listed phases, including the blocked and re-entry ones; every other phase
 * returns false. The set is rebuilt on each call.
 */
internal fun MigrationPhase.hasPublishedPublicConfiguration(): Boolean =
    this in setOf(
        MigrationPhase.PUBLIC_CONFIG_COMMITTED,
        MigrationPhase.ENTITIES_IN_PROGRESS,
        MigrationPhase.TIMELINE_IN_PROGRESS,
        MigrationPhase.WIDGET_SEARCH_IN_PROGRESS,
        MigrationPhase.CREDENTIALS_PENDING,
        MigrationPhase.CREDENTIALS_VERIFIED,
        MigrationPhase.ARTWORK_READ_THROUGH,
        MigrationPhase.COMPLETE_EXCEPT_LEGACY_ARTWORK,
        MigrationPhase.BLOCKED_INVALID_ENDPOINT,
        MigrationPhase.REENTRY_REQUIRED,
    )
/**
 * valueOf needs the exact constant name, so "complete" or an unknown name gives null instead of
 * throwing.
 */
internal fun String.toMigrationPhaseOrNull(): MigrationPhase? =
    runCatching { MigrationPhase.valueOf(this) }.getOrNull()

/**
 * Depends only on the id, so the same id always yields the same 64-hex-character value.
 */
internal fun discoveredFingerprint(serviceId: String): String =
    listOf("legacy-service-discovered", serviceId).lengthPrefixedDigest()

internal fun configurationGeneration(value: StoredServiceConfiguration): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // Frames each value as a 0 byte for null, or a 1 byte, a 4-byte big-endian length and the
    // UTF-8 bytes, so null differs from "" and neighbouring fields cannot run together.
    fun field(text: String?) {
        if (text == null) {
            digest.update(0.toByte())
            return
        }
        digest.update(1.toByte())
        val bytes = text.toByteArray(Charsets.UTF_8)
        digest.update(ByteBuffer.allocate(4).putInt(bytes.size).array())
        digest.update(bytes)
    }
    // The leading tag takes part in every hash, so changing it changes every generation.
    field("nzb720-configuration-generation-v2")
    field(value.account.serviceId.value)
    field(value.account.kind.name)
    value.endpoints.forEachIndexed { index, profile ->
        field(index.toString())
        field(profile.id.value)
        field(profile.role.name)
        field(profile.scheme.name.lowercase())
        field(profile.host.normalized())
        val explicitDefaultPort =
            profile.scheme.name == "HTTPS" && profile.port == 443 ||
                profile.scheme.name == "HTTP" && profile.port == 80
        // HTTPS on 443 and HTTP on 80 hash as "-1", so an explicit default port and port -1 give
        // the same generation.
        field(if (explicitDefaultPort) "-1" else profile.port.toString())
        // A blank base path hashes the same as "/".
        field(profile.basePath.value.ifBlank { "/" })
        field(profile.security.cleartextOptedIn.toString())
        field(profile.security.trustRecordId)
    }
    // Sorting makes the generation independent of reference order; null metadata sorts as empty.
    value.references.sortedWith(
        compareBy<ServiceVaultReference> { it.endpointId.value }
            .thenBy { it.purpose.name }
            .thenBy { it.sourcePurpose.name }
            .thenBy { it.id.value }
            .thenBy { it.metadata.orEmpty() },
    ).forEach { reference ->
        field(reference.endpointId.value)
        field(reference.purpose.name)
        field(reference.sourcePurpose.name)
        field(reference.id.value)
        field(reference.id.value)
        // Lowercasing means metadata that differs only in case does not change the generation.
        field(reference.metadata?.lowercase())
    }
    field(value.account.unattendedPollingEnabled.toString())
    value.links
        .sortedWith(compareBy<StoredServiceLink>({ it.role }, { it.targetServiceId.value }))
        .forEach { link ->
            field(link.role)
            field(link.targetServiceId.value)
        }
    // Options are hashed in natural key order, so map iteration order does not matter.
    value.options.toSortedMap().forEach { (key, optionValue) ->
        field(key)
        field(optionValue)
    }
    // Keeps the first 16 bytes of the SHA-256 digest, giving 32 lowercase hex characters.
    return digest.digest().take(16).joinToString("") { "%02x".format(it) }
}

/**
 * Hashes raw host, port and base path, unlike the generation, so 443 versus -1 or "" versus "/"
 * still changes the fingerprint.
 */
internal fun sourceFingerprint(value: StoredServiceConfiguration): String =
    listOf(
        "legacy-source-v7",
        value.host.id.value,
        value.account.serviceId.value,
        value.account.label,
        value.account.status,
        value.account.lastProbeAt?.toEpochMilli()?.toString().orEmpty(),
        value.account.lastSyncAt?.toEpochMilli()?.toString().orEmpty(),
        configurationGeneration(value),
    ).plus(
        value.endpoints.flatMap { profile ->
            listOf(
                profile.id.value,
                profile.scheme.name,
                profile.host.value,
                profile.port.toString(),
                profile.basePath.value,
            )
        },
    ).lengthPrefixedDigest()

internal fun List<String>.lengthPrefixedDigest(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    forEach { text ->
        val bytes = text.toByteArray(StandardCharsets.UTF_8)
        // Each string gets a 4-byte length prefix, so ["ab","c"] and ["a","bc"] hash differently.
        digest.update(ByteBuffer.allocate(4).putInt(bytes.size).array())
        digest.update(bytes)
    }
    // The full digest becomes 64 lowercase hex characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
}

/**
 * Matching ignores case, so "Online" gives AVAILABLE; any unlisted value, including an empty one,
 * gives UNKNOWN.
 */
internal fun String.publicStatusCode(): String =
    when (lowercase()) {
        "online", "available", "connected", "healthy" -> "AVAILABLE"
        "offline", "disconnected", "unavailable" -> "UNAVAILABLE"
        "configured" -> "CONFIGURED"
        "disabled" -> "DISABLED"
        else -> "UNKNOWN"
    }

/**
 * Accepts only six colon-separated hex pairs such as "AA:bb:01:23:45:67"; hyphen-separated forms
 * fail.
 */
internal fun isValidMac(value: String): Boolean =
    Regex("(?i)[0-9a-f]{2}(?::[0-9a-f]{2}){5}").matches(value)

/**
 * Checks only length and forbidden characters, not whether the value is an address or a host name.
 */
internal fun isValidBroadcast(value: String): Boolean =
    value.length in 1..253 && value.none {
        it.isWhitespace() || it in "/?#@"
    }

/**
 * Requires 1 to 128 HTTP token characters and rejects four credential or cookie header names
 * regardless of case.
 */
internal fun isSafeHeaderName(value: String): Boolean =
    Regex("[!#\$%&'*+.^_`|~0-9A-Za-z-]{1,128}").matches(value) &&
        value.lowercase() !in
        setOf("authorization", "proxy-authorization", "cookie", "set-cookie")
