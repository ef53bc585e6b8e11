/*
 * Turns each stored legacy service configuration into a bundle of public presentation entities:
 * the service, its endpoints, links, options, credential slots, trust records, dashboard layout
 * and wake-on-LAN settings. readAll reads each discovered service id in its own transactional read
 * and passes the id's index as the dashboard position. project builds every entity with one
 * configuration generation. Endpoints are projected first, because trust records are collected
 * while doing so and credential slots are bound to the projected endpoints. Invalid parts are
 * dropped or replaced instead of failing the service, and three error or warning codes on the
 * bundle report what happened.
 */
package dev.calvelor.nzb720.integration.migration

import dev.calvelor.nzb720.core.model.EndpointProfile
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.CredentialFreeEndpoint
import dev.calvelor.nzb720.core.network.EndpointCertificateTrust
import dev.calvelor.nzb720.core.storage.ServiceVaultReference
import dev.calvelor.nzb720.core.storage.SqliteServiceAccountStore
import dev.calvelor.nzb720.core.storage.StoredServiceConfiguration
import dev.calvelor.nzb720.core.storage.presentation.CredentialSlotEntity
import dev.calvelor.nzb720.core.storage.presentation.DashboardLayoutEntity
import dev.calvelor.nzb720.core.storage.presentation.EndpointPublicEntity
import dev.calvelor.nzb720.core.storage.presentation.PresentationIngressPolicy
import dev.calvelor.nzb720.core.storage.presentation.ServiceLinkPublicEntity
import dev.calvelor.nzb720.core.storage.presentation.ServiceOptionRegistry
import dev.calvelor.nzb720.core.storage.presentation.ServicePublicEntity
import dev.calvelor.nzb720.core.storage.presentation.TrustRecordPublicEntity
import dev.calvelor.nzb720.core.storage.presentation.WolPublicEntity

/**
 * With the default trustResolver every lookup yields null, so any endpoint that names a trust
 * record fails requireNotNull and is reported as INVALID_ENDPOINT.
 */
class TransactionalLegacyPresentationReader internal constructor(
    private val accounts: SqliteServiceAccountStore,
    private val trustResolver: (trustRecordId: String) -> EndpointCertificateTrust? = { null },
) : LegacyPresentationReader {
    override suspend fun discoverServiceIds() = accounts.serviceIds()

    override suspend fun readService(serviceId: ServiceId, dashboardPosition: Int): LegacyPublicServiceBundle? =
        accounts.configurationTransactionally(serviceId)
            ?.let { configuration -> project(configuration, dashboardPosition) }

    // The position is the index among discovered ids, not among returned bundles, so a missing
    // service leaves a gap: ids a, b, c with b unreadable give positions 0 and 2.
    suspend fun readAll(): List<LegacyPublicServiceBundle> = discoverServiceIds()
        .mapIndexedNotNull { position, serviceId -> readService(serviceId, position) }

    private fun project(
        value: StoredServiceConfiguration,
        dashboardPosition: Int,
    ): LegacyPublicServiceBundle {
        // Computed once so that every entity in this bundle carries the same generation.
        val generation = configurationGeneration(value)
        val source = sourceFingerprint(value)
        var endpointErrorCode: String? = null
        val trustRecords = linkedMapOf<String, TrustRecordPublicEntity>()
        // The index comes from the full profile list, so a failed endpoint leaves a gap in route
        // orders: with three profiles and the second invalid, routes 0 and 2 remain. Any exception
        // from toPublic, including the require checks, is caught here.
        val endpoints = value.endpoints.mapIndexedNotNull { index, profile ->
            runCatching {
                toPublic(profile, value.account.serviceId.value, generation, index, trustRecords)
            }.getOrElse { endpointErrorCode = "INVALID_ENDPOINT"; null }
        }
        // A service with no stored endpoints is also flagged, even though nothing failed. This
        // code later forces the health code to CONFIGURATION_REPAIR_REQUIRED.
        if (endpoints.size != value.endpoints.size || endpoints.isEmpty()) endpointErrorCode = "INVALID_ENDPOINT"

        // One shared warning slot: a later wake-on-LAN problem overwrites an earlier label
        // warning.
        var publicConfigurationWarningCode: String? = null
        val safeLabel = runCatching {
            PresentationIngressPolicy.validateDisplayText(value.account.label, "service label")
            value.account.label
        }.getOrElse {
            publicConfigurationWarningCode = "INVALID_DISPLAY_LABEL"
            // The fallback is the kind's enum name in lowercase with its first letter titlecased,
            // so DOWNLOADER becomes "Downloader". Underscores are kept.
            value.account.kind.name.lowercase().replaceFirstChar(Char::titlecase)
        }
        // No MAC means no entity and no warning. A null broadcast address is allowed and stays
        // null. The MAC is stored uppercased.
        val wakeOnLan = value.host.wakeOnLanMac?.let { mac ->
            if (!isValidMac(mac)) {
                publicConfigurationWarningCode = "INVALID_WAKE_ON_LAN"
                null
            } else {
                val broadcast = value.host.wakeOnLanBroadcast
                if (broadcast != null && !isValidBroadcast(broadcast)) {
                    publicConfigurationWarningCode = "INVALID_WAKE_ON_LAN"
                    null
                } else {
                    WolPublicEntity(
                        serviceId = value.account.serviceId.value,
                        configurationGeneration = generation,
                        macAddress = mac.uppercase(),
                        broadcastAddress = broadcast,
                    )
                }
            }
        }

        // Options that throw or project to null are dropped silently, without setting any code.
        val options = value.options.mapNotNull { (key, raw) ->
            runCatching { ServiceOptionRegistry.project(value.account.kind.name, key, raw) }
                .getOrNull()
                ?.copy(serviceId = value.account.serviceId.value, configurationGeneration = generation)
        }

        var credentialErrorCode: String? = null
        // A null slot (unknown or ambiguous endpoint, such as one whose projection failed) and a
        // thrown check both set the same credential code.
        val slots = value.references.mapNotNull { reference ->
            runCatching { toSlot(reference, value, generation, endpoints) }.getOrElse {
                credentialErrorCode = "CREDENTIAL_DESCRIPTOR_REENTRY_REQUIRED"
                null
            }.also { if (it == null) credentialErrorCode = "CREDENTIAL_DESCRIPTOR_REENTRY_REQUIRED" }
        }
        // Duplicate slot ids or duplicate vault ids are also a credential problem, even when every
        // reference projected on its own.
        val uniqueSlotError = slots
            .groupBy(CredentialSlotEntity::slotId)
            .any { it.value.size > 1 } ||
            slots.groupBy(CredentialSlotEntity::vaultId).any { it.value.size > 1 }
        if (uniqueSlotError) credentialErrorCode = "CREDENTIAL_DESCRIPTOR_REENTRY_REQUIRED"
        // Any credential problem keeps only the first slot per slot id and per vault id.
        val safeSlots = if (credentialErrorCode == null) {
            slots
        } else {
            // This keeps the first occurrence in reference order. Slots A(s1,v1), B(s1,v2),
            // C(s2,v1) reduce to A, C by slot id, then to A alone by vault id.
            slots.distinctBy(CredentialSlotEntity::slotId)
                .distinctBy(CredentialSlotEntity::vaultId)
        }

        // Only an endpoint error forces the repair code. Credential and display warnings leave the
        // account's own status untouched. A null publicStatusCode also falls back to the repair
        // code.
        val healthCode = value.account.status
            .takeUnless { endpointErrorCode != null }
            ?.publicStatusCode()
            ?: "CONFIGURATION_REPAIR_REQUIRED"
        // Every projected service is enabled, whatever its status.
        val service = ServicePublicEntity(
            serviceId = value.account.serviceId.value,
            kind = value.account.kind.name,
            displayLabel = safeLabel,
            enabled = true,
            statusCode = healthCode,
            configurationGeneration = generation,
            pollingEnrolled = value.account.unattendedPollingEnabled,
            lastProbeAt = value.account.lastProbeAt?.toEpochMilli(),
            lastSyncAt = value.account.lastSyncAt?.toEpochMilli(),
            sourceFingerprint = source,
        )
        // Links are copied as stored. Their target services are not checked against other bundles.
        val links = value.links.map { link ->
            ServiceLinkPublicEntity(
                sourceServiceId = link.sourceServiceId.value,
                role = link.role,
                targetServiceId = link.targetServiceId.value,
                configurationGeneration = generation,
            )
        }
        // Every service goes into the SERVICES section, at the position supplied by the caller.
        val layout = DashboardLayoutEntity(
            serviceId = value.account.serviceId.value,
            configurationGeneration = generation,
            position = dashboardPosition,
            enabled = true,
            section = "SERVICES",
        )
        // sourceRevision prefers the last sync time, then the last probe time, and is 0 when the
        // account has neither.
        return LegacyPublicServiceBundle(
            service = service,
            endpoints = endpoints,
            links = links,
            options = options,
            credentialSlots = safeSlots,
            trustRecords = trustRecords.values.toList(),
            dashboard = layout,
            wakeOnLan = wakeOnLan,
            sourceRevision = value.account.lastSyncAt?.toEpochMilli()
                ?: value.account.lastProbeAt?.toEpochMilli()
                ?: 0L,
            endpointErrorCode = endpointErrorCode,
            publicConfigurationWarningCode = publicConfigurationWarningCode,
            credentialErrorCode = credentialErrorCode,
        )
    }

    // Trust records are keyed by the uppercased fingerprint, so endpoints sharing a certificate
    // yield one record, labelled by the last endpoint written. A trust record that cannot be
    // resolved, or that belongs to another endpoint, throws, and project turns that into
    // INVALID_ENDPOINT.
    private fun toPublic(
        profile: EndpointProfile,
        serviceId: String,
        generation: String,
        routeOrder: Int,
        trustRecords: MutableMap<String, TrustRecordPublicEntity>,
    ): EndpointPublicEntity {
        val trust = profile.security.trustRecordId
            ?.let { requireNotNull(trustResolver(it)) { "Legacy trust record is unavailable" } }
        require(trust == null || trust.endpointId == profile.id) {
            "Legacy trust record belongs to another endpoint"
        }
        trust?.let {
            trustRecords[it.sha256Fingerprint.uppercase()] =
                TrustRecordPublicEntity(
                    fingerprintSha256 = it.sha256Fingerprint.uppercase(),
                    displayLabel = profile.id.value,
                    certificateFileName = it.recordId,
                    notAfterEpochMillis = it.certificate.notAfter.time,
                )
        }
        // Route 0 is the primary endpoint with no fallback group. Every later route joins
        // "legacy-fallback". This call may throw on invalid components, and project catches that.
        val endpoint = CredentialFreeEndpoint.fromStoredComponents(
            serviceId = ServiceId(serviceId),
            endpointId = profile.id,
            role = profile.role,
            routeOrder = routeOrder,
            fallbackGroup = if (routeOrder == 0) null else "legacy-fallback",
            scheme = profile.scheme.name,
            host = profile.host.value,
            port = profile.port,
            basePath = profile.basePath.value,
            cleartextOptIn = profile.security.cleartextOptedIn,
            trustFingerprint = trust?.sha256Fingerprint,
        )
        // Fields are read back from the built endpoint, not the profile, so the stored host is the
        // canonical form it produced.
        return EndpointPublicEntity(
            endpointId = endpoint.endpointId.value,
            serviceId = endpoint.serviceId.value,
            configurationGeneration = generation,
            role = endpoint.role.name,
            routeOrder = endpoint.routeOrder,
            fallbackGroup = endpoint.fallbackGroup,
            scheme = endpoint.scheme,
            canonicalHost = endpoint.canonicalHost,
            port = endpoint.port,
            basePath = endpoint.basePath,
            cleartextOptIn = endpoint.cleartextOptIn,
            trustFingerprint = endpoint.trustFingerprint,
        )
    }

    // Returns null when no single projected endpoint matches the reference, and throws when a
    // header name fails validation. project maps both to CREDENTIAL_DESCRIPTOR_REENTRY_REQUIRED.
    private fun toSlot(
        reference: ServiceVaultReference,
        configuration: StoredServiceConfiguration,
        generation: String,
        endpoints: List<EndpointPublicEntity>,
    ): CredentialSlotEntity? {
        // No slot when the referenced endpoint is missing or ambiguous.
        val endpoint = endpoints.singleOrNull { it.endpointId == reference.endpointId.value } ?: return null
        // Only POLLING_COPY references get the unattended access class. Every other purpose is
        // operational.
        val access = if (reference.purpose.name == "POLLING_COPY") {
            "UNATTENDED_POLLING"
        } else {
            "OPERATIONAL_SERVICE"
        }
        // USERNAME and PASSWORD both map to HTTP_BASIC. Any source purpose not listed here becomes
        // ADAPTER_DEFINED.
        val placement = when (reference.sourcePurpose.name) {
            "PASSWORD" -> "HTTP_BASIC"
            "API_KEY" -> "HEADER_OR_QUERY_BY_ADAPTER"
            "CUSTOM_HEADER" -> "CUSTOM_HEADER"
            "COOKIE" -> "COOKIE_HEADER"
            "USERNAME" -> "HTTP_BASIC"
            "CLIENT_CERTIFICATE" -> "TLS_CLIENT_CERTIFICATE"
            else -> "ADAPTER_DEFINED"
        }
        // The metadata is treated as a header name for every source purpose, and it is validated
        // whenever present, not only for custom headers.
        val headerName = reference.metadata
        if (headerName != null) require(isSafeHeaderName(headerName)) { "Credential header name is invalid" }
        require(!(reference.sourcePurpose.name == "CUSTOM_HEADER" && headerName == null)) {
            "Custom header credential has no safe header name"
        }
        // The digest binds the slot to every endpoint and placement property that affects where
        // the credential goes, so changing host, port, path, trust or scheme produces a different
        // binding id. The trailing "1" matches aadVersion below and must change with
        // it.
        val binding = listOf(
            configuration.account.serviceId.value,
            endpoint.endpointId,
            endpoint.scheme,
            endpoint.canonicalHost,
            endpoint.port.toString(),
            endpoint.basePath,
            endpoint.cleartextOptIn.toString(),
            endpoint.trustFingerprint.orEmpty(),
            configuration.account.authentication.name,
            placement,
            reference.purpose.name,
            reference.sourcePurpose.name,
            access,
            "1",
        ).lengthPrefixedDigest()
        // Two references with the same service, endpoint, purpose and source purpose get the same
        // id, for example "svc:ep1:POLLING_COPY:API_KEY". project flags that as a duplicate.
        return CredentialSlotEntity(
            slotId = "${configuration.account.serviceId.value}:${endpoint.endpointId}:" +
                "${reference.purpose.name}:${reference.sourcePurpose.name}",
            serviceId = configuration.account.serviceId.value,
            endpointId = endpoint.endpointId,
            configurationGeneration = generation,
            purpose = reference.purpose.name,
            sourcePurpose = reference.sourcePurpose.name,
            accessClass = access,
            authenticationKind = configuration.account.authentication.name,
            placement = placement,
            publicHeaderName = headerName,
            vaultId = reference.id.value,
            aadVersion = 1,
            authorizationDescriptorDigest = binding,
        )
    }
}
