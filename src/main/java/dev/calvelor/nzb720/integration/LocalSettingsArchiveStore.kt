/*
 * Turns the app settings and the configured services into a line-based text archive and rebuilds
 * them from one. Export writes a version line and a single settings record, then for each service
 * a service record followed by its endpoint and link records. Fields are separated by '|', free
 * text is URL-safe Base64 so it cannot contain a separator or newline, and "-" marks a null.
 * Import parses every record and cross-checks counts, identifiers, endpoint order and link targets
 * before writing anything. The app lock settings never travel in the archive and are always kept
 * from the current state.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.EndpointRole
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.network.CredentialFreeEndpoint
import dev.calvelor.nzb720.core.network.WakeOnLan
import dev.calvelor.nzb720.core.storage.presentation.PresentationIngressPolicy
import dev.calvelor.nzb720.features.settings.AppLockSettings
import dev.calvelor.nzb720.features.settings.CacheSettings
import dev.calvelor.nzb720.features.settings.ConfiguredEndpoint
import dev.calvelor.nzb720.features.settings.ConfiguredService
import dev.calvelor.nzb720.features.settings.ConfiguredServiceLink
import dev.calvelor.nzb720.features.settings.ConfiguredServiceLinkRole
import dev.calvelor.nzb720.features.settings.DashboardCard
import dev.calvelor.nzb720.features.settings.NotificationPreview
import dev.calvelor.nzb720.features.settings.PrivacySettings
import dev.calvelor.nzb720.features.settings.ServiceConfigurationStore
import dev.calvelor.nzb720.features.settings.SettingsArchivePayloadStore
import dev.calvelor.nzb720.features.settings.SettingsState
import dev.calvelor.nzb720.features.settings.SettingsStore
import dev.calvelor.nzb720.features.settings.ThemePreference
import dev.calvelor.nzb720.features.settings.canonicalServiceDisplayName
import dev.calvelor.nzb720.features.settings.normalizeDashboardPreferences
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Base64

class LocalSettingsArchiveStore(
    private val settings: SettingsStore,
    private val configurations: ServiceConfigurationStore,
) : SettingsArchivePayloadStore {
    /**
     * Any exception thrown while building the archive, including a display text check, becomes a
     * failed Result instead of a partial payload.
     */
    override suspend fun exportPayload(): Result<ByteArray> = runCatching {
        val current = settings.settings.value
        val builder = StringBuilder()
        // Import treats the first non-blank line as the version, so it must come before every
        // record.
        builder.appendLine(VERSION)
        // Tag plus eight values gives the nine fields that parseSettings requires; enum values go
        // out as raw names and the dashboard order as comma-joined names.
        builder.append("settings|").append(current.theme.name)
            .append('|').append(current.dynamicColor)
            .append('|').append(current.privacy.notificationPreview.name)
            .append('|').append(current.privacy.unattendedPollingAllowed)
            .append('|').append(current.cache.maxAgeDays)
            .append('|').append(current.cache.maxSizeMegabytes)
            .append('|').append(current.cache.cacheArtworkOnMeteredNetwork)
            .append('|').append(current.dashboard.order.joinToString(",") { it.name })
            .appendLine()
        // The same display text checks run on import, so a label that would be rejected there
        // fails the export instead.
        configurations.list().forEach { service: ConfiguredService ->
            PresentationIngressPolicy.validateDisplayText(service.canonicalDisplayName, "service label")
            service.wakeOnLanMac?.let { PresentationIngressPolicy.validateDisplayText(it, "Wake-on-LAN MAC") }
            service.wakeOnLanBroadcast?.let { PresentationIngressPolicy.validateDisplayText(it, "Wake-on-LAN broadcast") }
            // Eight fields. The sixth is always false and import only checks that it parses, while
            // the endpoint count lets import confirm that every endpoint record arrived.
            builder.append("service|")
                .append(encoded(service.serviceId.value)).append('|')
                .append(service.kind.name).append('|')
                .append(encoded(service.canonicalDisplayName)).append('|')
                .append(encodedNullable(service.wakeOnLanMac)).append('|')
                .append(encodedNullable(service.wakeOnLanBroadcast)).append('|')
                .append(false).append('|')
                .append(service.endpoints.size)
                .appendLine()
            // The list index serves as the location here, whereas import derives the location from
            // the role through archiveOrder.
            service.endpoints.forEachIndexed { index, endpoint ->
                require(endpoint.basePath.startsWith('/')) { "Endpoint base path is invalid" }
                val publicEndpoint = CredentialFreeEndpoint.fromAddress(
                    serviceId = service.serviceId,
                    endpointId = endpoint.endpointId,
                    role = endpoint.role,
                    location = index,
                    address = endpoint.origin.toASCIIString().removeSuffix("/") + endpoint.basePath,
                    cleartextOptIn = endpoint.cleartextOptIn,
                )
                val binding = publicEndpoint.toBinding()
                // Nine fields; the seventh is always NULL_FIELD and the ninth is the fixed
                // TLS_POLICY, which import requires verbatim.
                builder.append("endpoint|")
                    .append(encoded(service.serviceId.value)).append('|')
                    .append(encoded(endpoint.endpointId.value)).append('|')
                    .append(endpoint.role.name).append('|')
                    .append(encoded(binding.origin.toASCIIString())).append('|')
                    .append(encoded(binding.basePath)).append('|')
                    .append(binding.cleartextOptIn).append('|')
                    .append(NULL_FIELD).append('|')
                    .append(TLS_POLICY)
                    .appendLine()
            }
            // Four fields: tag, source service, role, target service.
            service.links.forEach { link: ConfiguredServiceLink ->
                builder.append("link|")
                    .append(encoded(service.serviceId.value)).append('|')
                    .append(link.role.name).append('|')
                    .append(encoded(link.targetServiceId.value))
                    .appendLine()
            }
        }
        builder.toString().toByteArray(StandardCharsets.UTF_8)
    }

    override suspend fun replaceFromImport(payload: ByteArray): Result<Unit> = runCatching {
        // The size is checked before decoding, so a payload over 4 MiB is never turned into a
        // string.
        require(payload.size <= MAX_PAYLOAD_BYTES) { "Archive payload is too large" }
        // Blank lines are dropped, so a trailing newline is not counted as a record.
        val lines = String(payload, StandardCharsets.UTF_8).lineSequence().filter(String::isNotBlank).toList()
        require(lines.size <= MAX_RECORDS) { "Archive has too many records" }
        val version = lines.firstOrNull() ?: throw IllegalArgumentException("Archive version is missing")
        require(version in SUPPORTED_VERSIONS) { "Archive version is unsupported" }
        // singleOrNull returns null both when there is no settings line and when there are
        // several, so either case is rejected.
        val currentSettings = lines.singleOrNull { it.startsWith("settings|") }
            ?: throw IllegalArgumentException("Archive must contain exactly one settings record")
        // The archive carries no app lock values; the current ones are passed through unchanged.
        val parsedSettings = parseSettings(currentSettings, settings.settings.value.appLock)
        val endpointsByService = lines
            .filter { it.startsWith("endpoint|") }
            .map(::parseEndpoint)
            .groupBy { it.serviceId }
        // Only v3 and v4 archives may contain link records; in a v2 archive a link line fails the
        // unknown-record check below.
        val linksBySource = if (version == VERSION || version == "nzb720-settings-v3") {
            lines
                .filter { it.startsWith("link|") }
                .map(::parseLink)
                .groupBy { it.sourceServiceId }
        } else {
            emptyMap()
        }
        val importedServices = lines
            .filter { it.startsWith("service|") }
            .map { line ->
                val parsed = parseService(line, endpointsByService)
                // Links are attached by source id after parsing, because parseService always
                // creates services with an empty link list.
                parsed.copy(links = linksBySource[parsed.serviceId].orEmpty().map(LinkRecord::link))
            }
        // This runs after parsing, so a malformed known record fails with its own message first. A
        // line equal to any supported version string passes this check wherever it appears.
        require(lines.all { it in SUPPORTED_VERSIONS || it.startsWith("settings|") || it.startsWith("service|") || it.startsWith("endpoint|") || ((version == VERSION || version == "nzb720-settings-v3") && it.startsWith("link|")) }) { "Archive contains an unknown record type" }
        require(importedServices.map { it.serviceId }.distinct().size == importedServices.size) { "Archive repeats a service identifier" }
        // Set equality rejects endpoints naming an absent service, and a service without endpoint
        // records fails here too.
        require(endpointsByService.keys == importedServices.map(ConfiguredService::serviceId).toSet()) { "Archive contains endpoints without a matching service" }
        require(linksBySource.keys.all { source -> importedServices.any { it.serviceId == source } }) { "Archive contains links without a matching source service" }
        val currentServices = configurations.list()
        // Targets may be services that already exist or ones being imported; for a repeated id,
        // the imported entry wins because it comes later in the list.
        val servicesById = (currentServices + importedServices).associateBy(ConfiguredService::serviceId)
        importedServices.forEach { service ->
            val links = service.links
            require(links.map { it.role to it.targetServiceId }.distinct().size == links.size) { "Archive repeats a service link" }
            // Only BAZARR and TRAKT services may carry links.
            require(links.isEmpty() || service.kind == ServiceKind.BAZARR || service.kind == ServiceKind.TRAKT) { "Archive links belong to an unsupported source kind" }
            links.forEach { link ->
                val target = servicesById[link.targetServiceId]
                // The role must match the target's kind, for example a RADARR link must point at a
                // RADARR service.
                val valid = (link.role == ConfiguredServiceLinkRole.RADARR && target?.kind == ServiceKind.RADARR) ||
                    (link.role == ConfiguredServiceLinkRole.SONARR && target?.kind == ServiceKind.SONARR)
                require(target != null && valid) { "Archive service link target is invalid" }
            }
        }
        // All validation is finished before the first write. Settings are written first and
        // restored if storing the services fails, with any restore error attached as suppressed;
        // the rethrown failure ends up in the returned Result.
        val previousSettings = settings.settings.value
        settings.update { parsedSettings }
        // Restore the previous settings when the services could not be stored.
        configurations.addAllAtomically(importedServices).getOrElse { failure ->
            runCatching { settings.update { previousSettings } }.exceptionOrNull()?.let(failure::addSuppressed)
            throw failure
        }
    }

    /**
     * Exactly nine fields. Booleans accept only "true" or "false", and any unknown enum name makes
     * valueOf throw.
     */
    private fun parseSettings(line: String, retainedAppLock: AppLockSettings): SettingsState {
        val fields = line.split('|')
        require(fields.size == 9)
        // Repeated cards are dropped, keeping the first occurrence, before the list is passed as
        // both arguments to normalizeDashboardPreferences.
        val order = fields[8].split(',').map(DashboardCard::valueOf).distinct()
        val dashboard = normalizeDashboardPreferences(order, order)
        return SettingsState(
            theme = ThemePreference.valueOf(fields[1]),
            dynamicColor = fields[2].toBooleanStrict(),
            dashboard = dashboard,
            privacy = PrivacySettings(
                notificationPreview = NotificationPreview.valueOf(fields[3]),
                unattendedPollingAllowed = fields[4].toBooleanStrict(),
            ),
            appLock = retainedAppLock,
            cache = CacheSettings(
                maxAgeDays = fields[5].toInt(),
                maxSizeMegabytes = fields[6].toInt(),
                cacheArtworkOnMeteredNetwork = fields[7].toBooleanStrict(),
            ),
        )
    }

    private fun parseService(
        line: String,
        endpointsByService: Map<ServiceId, List<EndpointRecord>>,
    ): ConfiguredService {
        val fields = line.split('|')
        require(fields.size == 8) { "Service record has the wrong field count" }
        val serviceId = ServiceId(decoded(fields[1]))
        val endpointCount = fields[7].toInt()
        // From one to three endpoints per service, matching MAX_ENDPOINTS_PER_SERVICE.
        require(endpointCount in 1..MAX_ENDPOINTS_PER_SERVICE) { "Service endpoint count is invalid" }
        val endpoints = endpointsByService[serviceId].orEmpty().map(EndpointRecord::endpoint)
        require(endpoints.size == endpointCount) { "Service endpoint count does not match its records" }
        require(endpoints.map(ConfiguredEndpoint::endpointId).distinct().size == endpoints.size) { "Service repeats an endpoint identifier" }
        require(endpoints.map(ConfiguredEndpoint::role).distinct().size == endpoints.size) { "Service repeats an endpoint role" }
        require(endpoints.map { it.origin to it.basePath }.distinct().size == endpoints.size) { "Service repeats an endpoint address" }
        // With roles already distinct, the endpoints must appear strictly in LOCAL, PRIMARY,
        // REMOTE order: LOCAL then REMOTE passes, REMOTE then LOCAL fails. The first one becomes
        // the service's main endpoint.
        require(endpoints == endpoints.sortedBy { it.role.archiveOrder() }) { "Service endpoints are not ordered local-first" }
        val importedLabel = decoded(fields[3])
        PresentationIngressPolicy.validateDisplayText(importedLabel, "service label")
        val wakeOnLanMac = decodedNullable(fields[4])
        val wakeOnLanBroadcast = decodedNullable(fields[5])
        wakeOnLanMac?.let { PresentationIngressPolicy.validateDisplayText(it, "Wake-on-LAN MAC") }
        wakeOnLanBroadcast?.let { PresentationIngressPolicy.validateDisplayText(it, "Wake-on-LAN broadcast") }
        // The sixth field must parse as a strict boolean, but its value is discarded.
        fields[6].toBooleanStrict()
        require((wakeOnLanMac == null) == (wakeOnLanBroadcast == null)) { "Wake-on-LAN fields must be supplied together" }
        if (wakeOnLanMac != null && wakeOnLanBroadcast != null) {
            // The return values are discarded; these calls only reject values they throw on.
            WakeOnLan.magicPacket(wakeOnLanMac)
            WakeOnLan.validateBroadcast(wakeOnLanBroadcast)
        }
        val kind = ServiceKind.valueOf(fields[2])
        // The label is passed through canonicalServiceDisplayName for its kind, links start empty,
        // and the remaining endpoints follow the first.
        return ConfiguredService(
            serviceId,
            kind,
            canonicalServiceDisplayName(kind, importedLabel),
            endpoints.first(),
            emptyList(),
            wakeOnLanMac,
            wakeOnLanBroadcast,
            endpoints.drop(1),
            false,
        )
    }

    private fun parseEndpoint(line: String): EndpointRecord {
        val fields = line.split('|')
        require(fields.size == 9) { "Endpoint record has the wrong field count" }
        // Any TLS policy other than the single one export writes is refused.
        require(fields[8] == TLS_POLICY) { "Endpoint TLS policy is unsupported" }
        val origin = URI(decoded(fields[4]))
        val cleartextOptIn = fields[6].toBooleanStrict()
        require(origin.isAbsolute && !origin.isOpaque && origin.host?.isNotBlank() == true) { "Endpoint origin is invalid" }
        // Any path belongs in the base path field, so the origin may carry at most "/".
        require(origin.rawPath.isNullOrEmpty() || origin.rawPath == "/") { "Endpoint origin must not contain a path" }
        val basePath = decoded(fields[5])
        require(basePath.startsWith('/')) { "Endpoint base path is invalid" }
        // The seventh field is decoded only so that a value that is neither "-" nor valid Base64
        // is rejected; the result is discarded.
        decodedNullable(fields[7])
        val serviceId = ServiceId(decoded(fields[1]))
        val endpointId = EndpointId(decoded(fields[2]))
        val role = EndpointRole.valueOf(fields[3])
        // The location comes from the role, unlike export, which uses the list index.
        val location = role.archiveOrder()
        val publicEndpoint = CredentialFreeEndpoint.fromAddress(
            serviceId = serviceId,
            endpointId = endpointId,
            role = role,
            location = location,
            address = origin.toASCIIString().removeSuffix("/") + basePath,
            cleartextOptIn = cleartextOptIn,
        )
        val binding = publicEndpoint.toBinding()
        return EndpointRecord(
            serviceId = serviceId,
            endpoint = ConfiguredEndpoint(
                endpointId,
                binding.origin,
                binding.basePath,
                binding.cleartextOptIn,
                role,
                null,
            ),
        )
    }

    private fun parseLink(line: String): LinkRecord {
        val fields = line.split('|')
        require(fields.size == 4) { "Service link record has the wrong field count" }
        val source = ServiceId(decoded(fields[1]))
        val target = ServiceId(decoded(fields[3]))
        // A service cannot link to itself.
        require(source != target) { "Service link cannot target its source" }
        return LinkRecord(
            sourceServiceId = source,
            link = ConfiguredServiceLink(
                role = ConfiguredServiceLinkRole.valueOf(fields[2]),
                targetServiceId = target,
            ),
        )
    }

    /**
     * URL-safe Base64 without padding uses only letters, digits, '-' and '_'. Non-empty input
     * encodes to at least two characters, so it never matches the one-character NULL_FIELD.
     */
    private fun encoded(value: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray(StandardCharsets.UTF_8))

    private fun encodedNullable(value: String?): String =
        value?.let(::encoded) ?: NULL_FIELD

    /**
     * Invalid Base64 makes the decoder throw IllegalArgumentException, which import's runCatching
     * turns into a failed Result.
     */
    private fun decoded(value: String): String =
        String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8)

    private fun decodedNullable(value: String): String? =
        if (value == NULL_FIELD) null else decoded(value)

    private companion object {
        // Export always writes this version; import also reads v3 and v2.
        const val VERSION = "nzb720-settings-v4"
        val SUPPORTED_VERSIONS = setOf(VERSION, "nzb720-settings-v3", "nzb720-settings-v2")
        const val NULL_FIELD = "-"
        const val TLS_POLICY = "platform-or-endpoint-trust-v1"
        const val MAX_ENDPOINTS_PER_SERVICE = 3
        const val MAX_PAYLOAD_BYTES = 4 * 1024 * 1024
        const val MAX_RECORDS = 10_000
    }

    /**
     * Pairs a parsed endpoint with its service id so the endpoints can be grouped before their
     * services are parsed.
     */
    private data class EndpointRecord(
        val serviceId: ServiceId,
        val endpoint: ConfiguredEndpoint,
    )

    private data class LinkRecord(
        val sourceServiceId: ServiceId,
        val link: ConfiguredServiceLink,
    )
}

/**
 * The sort key for local-first endpoint order; because the when is exhaustive, adding a role
 * requires giving it a place here.
 */
internal fun EndpointRole.archiveOrder(): Int =
    when (this) {
        EndpointRole.LOCAL -> 0
        EndpointRole.PRIMARY -> 1
        EndpointRole.REMOTE -> 2
    }
