package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.features.settings.ConfiguredService
import dev.calvelor.nzb720.features.settings.ConfiguredServiceLink
import dev.calvelor.nzb720.features.settings.OperationalCredentialMigrationResult
import dev.calvelor.nzb720.features.settings.StoredCredential
import java.security.MessageDigest

internal fun OperationalCredentialMigrationResult.toCapability(): ServiceCredentialCapability =
    when (this) {
        OperationalCredentialMigrationResult.NotNeeded,
        OperationalCredentialMigrationResult.Migrated -> ServiceCredentialCapability.Ready

        is OperationalCredentialMigrationResult.AuthorizationRequired ->
            ServiceCredentialCapability.ExplicitAuthorizationRequired

        is OperationalCredentialMigrationResult.ReentryRequired ->
            ServiceCredentialCapability.ReentryRequired

        is OperationalCredentialMigrationResult.Failed ->
            ServiceCredentialCapability.Unavailable("CREDENTIAL_MIGRATION_FAILED")
    }

/**
 * Derives a 32-hex-character fingerprint that changes whenever any field hashed here changes, so
 * equal configurations produce equal strings.
 */
internal fun configurationGeneration(service: ConfiguredService): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // Each field is written as a presence marker, then a big-endian length prefix and the UTF-8 bytes.
    fun update(value: String?) {
        // A null writes only the 0 marker, so null and the empty string (marker 1, length 0) hash
        // differently.
        if (value == null) {
            digest.update(0)
            return
        }
        digest.update(1)
        val bytes = value.toByteArray(Charsets.UTF_8)
        // The length prefix keeps field boundaries unambiguous: "ab","c" and "a","bc" feed
        // different bytes. For "abc" the prefix is 00 00 00 03.
        digest.update(
            byteArrayOf(
                (bytes.size ushr 24).toByte(),
                (bytes.size ushr 16).toByte(),
                (bytes.size ushr 8).toByte(),
                bytes.size.toByte(),
            ),
        )
        digest.update(bytes)
    }
    // Leading tag; changing it changes every generation string produced.
    update("nzb720-configuration-generation-v2")
    update(service.serviceId.value)
    update(service.kind.name)
    service.endpoints.forEachIndexed { index, endpoint ->
        update(index.toString())
        update(endpoint.endpointId.value)
        update(endpoint.role.name)
        update(endpoint.origin.scheme?.lowercase())
        update(endpoint.origin.host?.lowercase())
        update(
            when {
                // A default port for the scheme hashes the same as "-1", so "https" with port 443
                // and with port -1 give one generation.
                endpoint.origin.scheme.equals("https", ignoreCase = true) &&
                    endpoint.origin.port == 443 -> "-1"
                endpoint.origin.scheme.equals("http", ignoreCase = true) &&
                    endpoint.origin.port == 80 -> "-1"
                else -> endpoint.origin.port.toString()
            },
        )
        update(endpoint.basePath)
        update(endpoint.cleartextOptIn.toString())
        update(endpoint.trustRecordId)
    }
    // Credentials, links and options are sorted before hashing so their stored order does not
    // affect the result.
    service.credentials.sortedWith(
        compareBy<StoredCredential>({ it.endpointId?.value.orEmpty() }, { it.purpose.name }, { it.sourcePurpose.name }, { it.vaultId.value }, { it.headerName.orEmpty() }),
    ).forEach { credential ->
        update(credential.endpointId?.value)
        update(credential.purpose.name)
        update(credential.sourcePurpose.name)
        update(credential.vaultId.value)
        update(credential.handle.value)
        update(credential.headerName?.lowercase())
    }
    update(service.unattendedPollingEnabled.toString())
    service.links.sortedWith(
        compareBy<ConfiguredServiceLink>({ it.role.name }, { it.targetServiceId.value }),
    ).forEach { link ->
        update(link.role.name)
        update(link.targetServiceId.value)
    }
    service.options.toSortedMap().forEach { (key, value) ->
        update(key)
        update(value)
    }
    // Only the first 16 of the 32 SHA-256 bytes are kept, giving 32 lowercase hex characters.
    return digest.digest().take(16).joinToString("") { "%02x".format(it) }
}
