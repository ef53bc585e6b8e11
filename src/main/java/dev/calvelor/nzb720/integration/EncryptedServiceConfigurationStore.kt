/*
 * Stores service configurations in a SQLite account store and publishes them as a sorted list
 * through a StateFlow. On the way in, each ConfiguredService is split into host, endpoint,
 * account, vault-reference, link and option rows. On the way out, those rows are rebuilt into a
 * ConfiguredService. Every public operation runs under one mutex. Each write re-reads all
 * services, runs the beforePublish hook, and then updates the flow. loadPresentation can fill the
 * flow from a separate presentation database instead of the account store.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.AuthenticationKind
import dev.calvelor.nzb720.core.model.CredentialHandle
import dev.calvelor.nzb720.core.model.EndpointHost
import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.EndpointPath
import dev.calvelor.nzb720.core.model.EndpointProfile
import dev.calvelor.nzb720.core.model.EndpointRole
import dev.calvelor.nzb720.core.model.EndpointScheme
import dev.calvelor.nzb720.core.model.EndpointSecurityPolicy
import dev.calvelor.nzb720.core.model.HostId
import dev.calvelor.nzb720.core.model.HostProfile
import dev.calvelor.nzb720.core.model.ServiceAccount
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.network.EndpointAddressParser
import dev.calvelor.nzb720.core.security.SecretPurpose
import dev.calvelor.nzb720.core.security.VaultId
import dev.calvelor.nzb720.core.storage.ServiceVaultReference
import dev.calvelor.nzb720.core.storage.SqliteServiceAccountStore
import dev.calvelor.nzb720.core.storage.StoredServiceConfiguration
import dev.calvelor.nzb720.core.storage.StoredServiceLink
import dev.calvelor.nzb720.core.storage.presentation.EndpointPublicEntity
import dev.calvelor.nzb720.core.storage.presentation.PresentationConfigurationDao
import dev.calvelor.nzb720.core.storage.presentation.PresentationDatabase
import dev.calvelor.nzb720.core.storage.presentation.ServiceOptionPublicEntity
import dev.calvelor.nzb720.core.storage.presentation.ServicePublicEntity
import dev.calvelor.nzb720.features.settings.ConfiguredEndpoint
import dev.calvelor.nzb720.features.settings.ConfiguredService
import dev.calvelor.nzb720.features.settings.ConfiguredServiceLink
import dev.calvelor.nzb720.features.settings.ConfiguredServiceLinkRole
import dev.calvelor.nzb720.features.settings.ServiceConfigurationStore
import dev.calvelor.nzb720.features.settings.StoredCredential
import dev.calvelor.nzb720.features.settings.canonicalServiceDisplayName

import java.net.URI
import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedServiceConfigurationStore internal constructor(
    private val accounts: SqliteServiceAccountStore,
) : ServiceConfigurationStore {
    /**
     * Serializes storage access and publishing, so the list in the flow reflects writes in the
     * order they completed.
     */
    private val mutex = Mutex()
    /**
     * Stays empty until load, loadPresentation or a successful write publishes a list.
     */
    private val mutableServices = MutableStateFlow<List<ConfiguredService>>(emptyList())
    /**
     * Volatile so that a callback installed from another thread is seen by the next publish; the
     * default does nothing.
     */
    @Volatile
    private var beforePublish: suspend (List<ConfiguredService>) -> Unit = {}

    val services: StateFlow<List<ConfiguredService>> = mutableServices.asStateFlow()

    /**
     * Replaces any earlier callback rather than chaining onto it, so only the most recent one
     * runs.
     */
    fun installBeforePublish(callback: suspend (List<ConfiguredService>) -> Unit) {
        beforePublish = callback
    }

    suspend fun load() = mutex.withLock {
        publishLocked(readAll())
    }

    /**
     * Reads only the presentation tables, not the account store. A service whose rebuild throws,
     * for example on an unknown enum name or a missing option value, is silently dropped, as is
     * one with no endpoint rows.
     */
    suspend fun loadPresentation(database: PresentationDatabase) = mutex.withLock {
        val dao = database.configurationDao()
        val presented = dao.servicesSnapshot().mapNotNull { service ->
            runCatching { dao.presentationOf(service) }.getOrNull()
        }.sortedBy { it.displayName.lowercase(Locale.ROOT) }
        publishLocked(presented)
    }

    /**
     * Writes only the host, endpoint and account rows, without references, links or options, and
     * publishes nothing. A validation failure in storageRows or toProfile comes back as a failed
     * Result.
     */
    override suspend fun prepare(service: ConfiguredService): Result<Unit> = runCatching {
        mutex.withLock {
            val storedRows = service.storageRows()
            accounts.prepare(
                host = storedRows.host,
                endpoints = storedRows.endpoints,
                account = storedRows.account,
            )
        }
    }

    /**
     * If beforePublish throws after the save, the rows stay written but the flow keeps its old
     * list, and the caller receives a failure.
     */
    override suspend fun upsert(service: ConfiguredService): Result<Unit> = runCatching {
        mutex.withLock {
            val storedRows = service.storageRows()
            accounts.saveConfiguration(
                host = storedRows.host,
                endpoints = storedRows.endpoints,
                account = storedRows.account,
                references = storedRows.references,
                links = storedRows.links,
                options = storedRows.options,
            )
            publishLocked(readAll())
        }
    }

    /**
     * Every service is converted before the store is called, so one invalid endpoint fails the
     * whole batch before anything is handed to the store.
     */
    override suspend fun addAllAtomically(services: List<ConfiguredService>): Result<Unit> = runCatching {
        mutex.withLock {
            accounts.addConfigurations(services.map { it.storageRows() })
            publishLocked(readAll())
        }
    }

    override suspend fun remove(serviceId: ServiceId): Result<Unit> = runCatching {
        mutex.withLock {
            accounts.delete(serviceId)
            publishLocked(readAll())
        }
    }

    /**
     * Reads straight from storage and never touches the published flow.
     */
    override suspend fun find(serviceId: ServiceId): ConfiguredService? = mutex.withLock {
        read(serviceId)
    }

    override suspend fun list(): List<ConfiguredService> = mutex.withLock {
        readAll()
    }

    /**
     * Reads only the rows belonging to the service's current configurationGeneration. The first
     * endpoint row becomes the primary endpoint and the remaining rows become fallbacks.
     */
    private suspend fun PresentationConfigurationDao.presentationOf(
        service: ServicePublicEntity,
    ): ConfiguredService? {
        val generation = service.configurationGeneration
        val serviceId = service.serviceId
        // Fingerprints are uppercased before the trust-record lookup. The record's certificate
        // file name, not the fingerprint, becomes the endpoint's trustRecordId.
        val endpoints = endpoints(serviceId, generation).map { endpoint ->
            val certificate = endpoint.trustFingerprint
                ?.uppercase(Locale.ROOT)
                ?.let { fingerprint -> trustRecord(fingerprint) }
            endpoint.toConfiguredEndpoint(certificateFileName = certificate?.certificateFileName)
        }
        val endpoint = endpoints.firstOrNull() ?: return null
        // The vault id string serves as both the VaultId and the CredentialHandle.
        val credentials = credentialSlots(serviceId, generation).map { slot ->
            StoredCredential(
                purpose = SecretPurpose.valueOf(slot.purpose),
                vaultId = VaultId(slot.vaultId),
                handle = CredentialHandle(slot.vaultId),
                endpointId = EndpointId(slot.endpointId),
                sourcePurpose = SecretPurpose.valueOf(slot.sourcePurpose),
                headerName = slot.publicHeaderName,
            )
        }
        val links = links(serviceId, generation).map { link ->
            ConfiguredServiceLink(
                role = ConfiguredServiceLinkRole.valueOf(link.role),
                targetServiceId = ServiceId(link.targetServiceId),
            )
        }
        // If two rows share a key, the later row's value wins.
        val options = options(serviceId, generation).associate { row -> row.key to row.optionValue() }
        val wakeOnLan = wakeOnLan(serviceId, generation)
        return ConfiguredService(
            serviceId = ServiceId(service.serviceId),
            kind = ServiceKind.valueOf(service.kind),
            displayName = service.displayLabel,
            endpoint = endpoint,
            credentials = credentials,
            wakeOnLanMac = wakeOnLan?.macAddress,
            wakeOnLanBroadcast = wakeOnLan?.broadcastAddress,
            fallbackEndpoints = endpoints.drop(1),
            unattendedPollingEnabled = service.pollingEnrolled,
            links = links,
            options = options,
        )
    }

    /**
     * Integers and booleans are turned into strings, such as "42" or "true". A null in the column
     * named by valueType, or an unknown type, throws.
     */
    private fun ServiceOptionPublicEntity.optionValue(): String = when (valueType) {
        "INTEGER" -> requireNotNull(integerValue).toString()
        "TEXT" -> requireNotNull(textValue)
        "BOOLEAN" -> requireNotNull(booleanValue).toString()
        else -> error("Unknown public option type")
    }

    private fun EndpointPublicEntity.toConfiguredEndpoint(certificateFileName: String?): ConfiguredEndpoint {
        val defaultPort = scheme.equals("https", ignoreCase = true) && port == 443 ||
            scheme.equals("http", ignoreCase = true) && port == 80
        val origin = URI(
            scheme,
            null,
            canonicalHost,
            if (defaultPort) -1 else port,
            null,
            null,
            null,
        )
        return ConfiguredEndpoint(
            endpointId = EndpointId(endpointId),
            origin = origin,
            basePath = basePath,
            cleartextOptIn = cleartextOptIn,
            role = EndpointRole.valueOf(role),
            trustRecordId = certificateFileName,
        )
    }

    /**
     * Callers must hold the mutex. The hook receives the list before collectors of the flow do.
     */
    private suspend fun publishLocked(services: List<ConfiguredService>) {
        beforePublish(services)
        mutableServices.value = services
    }

    /**
     * Accounts whose host is missing or that have no endpoints are skipped rather than failing the
     * whole list.
     */
    private suspend fun readAll(): List<ConfiguredService> =
        accounts.accounts()
            .mapNotNull { account -> read(account.serviceId) }
            .sortedBy { it.displayName.lowercase(Locale.ROOT) }

    /**
     * Endpoints are looked up by the account's host id. Since hostIdFor gives each service its own
     * host, the result holds that service's endpoints.
     */
    private suspend fun read(serviceId: ServiceId): ConfiguredService? {
        val account = accounts.account(serviceId) ?: return null
        val host = accounts.host(account.hostId) ?: return null
        val endpoints = accounts.endpoints(account.hostId).map { it.toConfigured() }
        val endpoint = endpoints.firstOrNull() ?: return null
        val credentials = accounts.vaultReferenceSlots(serviceId).map { reference ->
            StoredCredential(
                purpose = reference.purpose,
                vaultId = reference.id,
                handle = CredentialHandle(reference.id.value),
                endpointId = reference.endpointId,
                sourcePurpose = reference.sourcePurpose,
                headerName = reference.metadata,
            )
        }
        // Links whose role name does not match a ConfiguredServiceLinkRole are dropped
        // individually, whereas in presentationOf such a link discards the whole service.
        val links = accounts.links(serviceId).mapNotNull { link ->
            runCatching {
                ConfiguredServiceLink(
                    role = ConfiguredServiceLinkRole.valueOf(link.role),
                    targetServiceId = link.targetServiceId,
                )
            }.getOrNull()
        }
        return ConfiguredService(
            serviceId = account.serviceId,
            kind = account.kind,
            displayName = canonicalServiceDisplayName(account.kind, account.label),
            endpoint = endpoint,
            credentials = credentials,
            wakeOnLanMac = host.wakeOnLanMac,
            wakeOnLanBroadcast = host.wakeOnLanBroadcast,
            fallbackEndpoints = endpoints.drop(1),
            unattendedPollingEnabled = account.unattendedPollingEnabled,
            links = links,
            options = accounts.options(serviceId),
        )
    }

    /**
     * The origin must carry only the scheme, host and port, with the path either empty or "/".
     * This keeps the concatenation below unambiguous.
     */
    private fun ConfiguredEndpoint.toProfile(hostId: HostId, serviceId: ServiceId): EndpointProfile {
        require(origin.rawUserInfo == null && origin.rawQuery == null && origin.rawFragment == null) {
            "Endpoint origin cannot contain credentials, a query, or a fragment"
        }
        require(origin.rawPath.isNullOrEmpty() || origin.rawPath == "/") {
            "Endpoint origin cannot contain a path"
        }
        val binding = EndpointAddressParser.parseBinding(
            serviceId,
            endpointId,
            origin.toASCIIString().removeSuffix("/") + basePath,
            trustRecordId,
            cleartextOptIn,
        )
        // Any scheme other than https is stored as HTTP.
        val scheme = if (binding.origin.scheme.equals("https", ignoreCase = true)) {
            EndpointScheme.HTTPS
        } else {
            EndpointScheme.HTTP
        }
        // A missing port falls back to the scheme's default.
        val port = binding.origin.port.takeIf { it > 0 }
            ?: if (scheme == EndpointScheme.HTTPS) 443 else 80
        val host = requireNotNull(binding.origin.host) { "Endpoint host is required" }
        // The base path is stored without a trailing slash, and the root is stored as empty. For
        // example, "/sab/" becomes "/sab" and "/" becomes "", which toConfigured turns back into
        // "/".
        return EndpointProfile(
            id = endpointId,
            hostId = hostId,
            role = role,
            scheme = scheme,
            host = EndpointHost(host),
            port = port,
            basePath = EndpointPath(binding.basePath.removeSuffix("/").takeIf { it != "/" } ?: ""),
            security = EndpointSecurityPolicy(cleartextOptIn, trustRecordId),
        )
    }

    /**
     * Reverses toProfile. The scheme name is lowercased to build the URI, and default ports are
     * dropped again so that a round trip yields the same origin.
     */
    private fun EndpointProfile.toConfigured(): ConfiguredEndpoint {
        val defaultPort = scheme == EndpointScheme.HTTPS && port == 443 ||
            scheme == EndpointScheme.HTTP && port == 80
        return ConfiguredEndpoint(
            endpointId = id,
            origin = URI(
                scheme.name.lowercase(Locale.ROOT),
                null,
                host.value,
                if (defaultPort) -1 else port,
                null,
                null,
                null,
            ),
            basePath = basePath.value.ifBlank { "/" },
            cleartextOptIn = security.cleartextOptedIn,
            role = role,
            trustRecordId = security.trustRecordId,
        )
    }

    /**
     * The host id is derived from the service id, so saving the same service again targets the
     * same host row. The host and account both use the canonical display name as their label.
     */
    private fun ConfiguredService.storageRows(): StoredServiceConfiguration {
        val hostId = hostIdFor(serviceId)
        val label = canonicalDisplayName
        val host = HostProfile(
            id = hostId,
            name = label,
            endpointPolicy = "local-first-remote-fallback",
            wakeOnLanMac = wakeOnLanMac,
            wakeOnLanBroadcast = wakeOnLanBroadcast,
        )
        val endpointProfiles = endpoints.map { it.toProfile(hostId, serviceId) }
        val account = ServiceAccount(
            serviceId = serviceId,
            hostId = hostId,
            kind = kind,
            label = label,
            authentication = authentication(credentials),
            unattendedPollingEnabled = unattendedPollingEnabled,
        )
        // A credential that has no endpoint is attached to the primary endpoint.
        val vaultReferences = credentials.map { credential ->
            ServiceVaultReference(
                id = credential.vaultId,
                serviceId = serviceId,
                endpointId = credential.endpointId ?: endpoint.endpointId,
                purpose = credential.purpose,
                sourcePurpose = credential.sourcePurpose,
                metadata = credential.headerName,
            )
        }
        val links = links.map { link ->
            StoredServiceLink(serviceId, link.role.name, link.targetServiceId)
        }
        return StoredServiceConfiguration(host, endpointProfiles, account, vaultReferences, links, options)
    }

    /**
     * Checks run in fixed precedence, and the first match wins. An API key beats everything else.
     * Basic needs both a username and a password, so {USERNAME, COOKIE} resolves to COOKIE, and
     * {USERNAME} alone resolves to NONE.
     */
    private fun authentication(credentials: List<StoredCredential>): AuthenticationKind {
        val purposes = credentials.map { it.purpose }.toSet()
        return when {
            SecretPurpose.API_KEY in purposes -> AuthenticationKind.API_KEY
            SecretPurpose.USERNAME in purposes && SecretPurpose.PASSWORD in purposes -> AuthenticationKind.BASIC
            SecretPurpose.COOKIE in purposes -> AuthenticationKind.COOKIE
            SecretPurpose.CUSTOM_HEADER in purposes -> AuthenticationKind.CUSTOM_HEADER
            else -> AuthenticationKind.NONE
        }
    }

    /**
     * The mapping is deterministic. For example, a service id "abc" always maps to host
     * "service-host-abc".
     */
    private fun hostIdFor(serviceId: ServiceId): HostId =
        HostId("service-host-${serviceId.value}")
}
