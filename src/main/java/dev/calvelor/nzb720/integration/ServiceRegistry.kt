/*
 * Keeps one live map of configured services, each with a reusable adapter, its capability list,
 * its version and its connection state, and publishes it as a StateFlow. replace rebuilds the map
 * from saved configurations, and negotiate probes one service and writes the outcome back through
 * updateIfCurrent. Both take the same mutex, so a probe result is dropped if the service changed
 * while the probe was running. Every adapter and helper object gets an endpoint transport built by
 * directTransport, with credentials chosen by authentication. The dispatch helpers choose their
 * targets from the services whose last probe came back COMPATIBLE.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.model.ProbeResult
import dev.calvelor.nzb720.core.model.RequestContext
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.network.ArtworkAddressPolicy
import dev.calvelor.nzb720.core.network.EndpointAuthentication
import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.core.network.EndpointBoundTransport
import dev.calvelor.nzb720.core.network.EndpointTransportRoute
import dev.calvelor.nzb720.core.network.HttpClientFactory
import dev.calvelor.nzb720.core.network.HttpFailureMapper
import dev.calvelor.nzb720.core.network.HttpMethod
import dev.calvelor.nzb720.core.network.LocalFirstFailoverTransport
import dev.calvelor.nzb720.core.network.PlatformTlsConfiguration
import dev.calvelor.nzb720.core.network.ScopedTlsConfiguration
import dev.calvelor.nzb720.core.network.TransportRequest
import dev.calvelor.nzb720.core.network.TransportResult
import dev.calvelor.nzb720.core.network.VaultSecretReference
import dev.calvelor.nzb720.core.network.readBoundedResponse
import dev.calvelor.nzb720.core.network.supportedArtworkBytes
import dev.calvelor.nzb720.core.network.supportedArtworkContentType
import dev.calvelor.nzb720.core.security.CredentialVault
import dev.calvelor.nzb720.core.security.SecretPurpose
import dev.calvelor.nzb720.core.security.VaultAccess
import dev.calvelor.nzb720.core.storage.SqliteCapabilityStore
import dev.calvelor.nzb720.features.settings.ConfiguredEndpoint
import dev.calvelor.nzb720.features.settings.ConfiguredService
import dev.calvelor.nzb720.features.settings.ConfiguredServiceLinkRole
import dev.calvelor.nzb720.features.settings.StoredCredential
import dev.calvelor.nzb720.service.arr.ArrConnection
import dev.calvelor.nzb720.service.arr.ArrProduct
import dev.calvelor.nzb720.service.arr.ArrServiceAdapter
import dev.calvelor.nzb720.service.bazarr.BazarrLinkedServiceRole
import dev.calvelor.nzb720.service.bazarr.BazarrMediaLinkResolver
import dev.calvelor.nzb720.service.bazarr.BazarrServiceLink
import dev.calvelor.nzb720.service.bazarr.BazarrSubtitleRepository
import dev.calvelor.nzb720.service.discovery.ArrAddProduct
import dev.calvelor.nzb720.service.discovery.ArrDiscoveryGateway
import dev.calvelor.nzb720.service.discovery.TmdbServiceAdapter
import dev.calvelor.nzb720.service.discovery.TraktServiceAdapter
import dev.calvelor.nzb720.service.download.DelugeAdapter
import dev.calvelor.nzb720.service.download.DownloadClientConfig
import dev.calvelor.nzb720.service.download.DownloadTransport
import dev.calvelor.nzb720.service.download.NzbgetAdapter
import dev.calvelor.nzb720.service.download.QbittorrentAdapter
import dev.calvelor.nzb720.service.download.RTorrentAdapter
import dev.calvelor.nzb720.service.download.SabnzbdAdapter
import dev.calvelor.nzb720.service.download.TorrentCategoryProvider
import dev.calvelor.nzb720.service.download.TransmissionAdapter
import dev.calvelor.nzb720.service.download.UTorrentAdapter
import dev.calvelor.nzb720.service.ecosystem.arr.BazarrAdapter
import dev.calvelor.nzb720.service.ecosystem.arr.LidarrAdapter
import dev.calvelor.nzb720.service.ecosystem.arr.ProwlarrAdapter
import dev.calvelor.nzb720.service.ecosystem.arr.ReadarrAdapter
import dev.calvelor.nzb720.service.ecosystem.arr.TracearrAdapter
import dev.calvelor.nzb720.service.ecosystem.arr.UnraidAdapter
import dev.calvelor.nzb720.service.indexer.EndpointBindingAndTransport
import dev.calvelor.nzb720.service.indexer.EndpointReleaseDispatchRepository
import dev.calvelor.nzb720.service.indexer.IndexerReleaseAdapter
import dev.calvelor.nzb720.service.indexer.JackettReleaseAdapter
import dev.calvelor.nzb720.service.indexer.NewznabReleaseAdapter
import dev.calvelor.nzb720.service.indexer.NzbHydra2ReleaseAdapter
import dev.calvelor.nzb720.service.indexer.ProwlarrReleaseAdapter
import dev.calvelor.nzb720.service.indexer.ReleaseDispatchCoordinator
import dev.calvelor.nzb720.service.indexer.TorrentDispatchTarget
import dev.calvelor.nzb720.service.indexer.TorrentReleaseDispatchCoordinator
import dev.calvelor.nzb720.service.indexer.UsenetDispatchTarget
import dev.calvelor.nzb720.service.indexer.UsenetDispatchTargetKind
import dev.calvelor.nzb720.service.legacytv.LegacyTvAdapter
import dev.calvelor.nzb720.service.legacytv.SickBeardLegacyTvAdapter
import dev.calvelor.nzb720.service.legacytv.SickRageLegacyTvAdapter
import dev.calvelor.nzb720.service.media.SeerrAdapter
import dev.calvelor.nzb720.service.media.TautulliAdapter

import java.time.Clock
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Coordinates persisted identity, stable adapter instances, capability negotiation and health state. */
class ServiceRegistry(
    private val vault: CredentialVault,
    private val capabilityStore: SqliteCapabilityStore,
    private val downloadTransport: EndpointDownloadTransport,
    private val pollingDownloadTransport: EndpointDownloadTransport = downloadTransport,
    private val tls: ScopedTlsConfiguration = PlatformTlsConfiguration,
    private val clock: Clock = Clock.systemUTC(),
) {
    /**
     * Serialises every write to mutableServices, so replace and updateIfCurrent never overwrite
     * each other's map.
     */
    private val mutex = Mutex()
    /**
     * Each write swaps in a whole new map, so readers that take .value without the lock still see
     * one consistent snapshot.
     */
    private val mutableServices = MutableStateFlow<Map<ServiceId, RegisteredService>>(emptyMap())
    val services: StateFlow<Map<ServiceId, RegisteredService>> = mutableServices.asStateFlow()

    /**
     * The new map holds only the ids in configurations, so any service left out of the list is
     * dropped. If the list repeats an id, associate keeps the last entry.
     */
    suspend fun replace(configurations: List<ConfiguredService>) = mutex.withLock {
        val currentById = mutableServices.value
        mutableServices.value = configurations.associate { configuration ->
            val id = configuration.serviceId
            val current = currentById[id]
            // An unchanged configuration keeps the same RegisteredService, so its adapter
            // instance, state and version survive the rebuild.
            val reusable = current?.takeIf { it.configuration == configuration }
            // A changed configuration clears its stored capabilities. runCatching ignores a store
            // failure, so one bad write cannot stop the rebuild.
            if (current != null && reusable == null) {
                runCatching {
                    capabilityStore.replace(configuration.serviceId, emptyList(), clock.instant())
                }
            }
            // A service seen for the first time is seeded from the persisted capabilities, with an
            // empty list if the read fails. A changed service starts with no capabilities at all.
            val cached = if (current == null || reusable != null) {
                runCatching { capabilityStore.capabilities(configuration.serviceId) }.getOrDefault(emptyList())
            } else emptyList()
            id to (reusable ?: RegisteredService(
                configuration = configuration,
                adapter = createAdapter(configuration),
                capabilities = cached,
                safeMessage = cached.archivedUpstreamWarning(),
            ))
        }
    }

    /**
     * Reads the current snapshot without the lock and returns null for an unknown id.
     */
    fun adapter(serviceId: ServiceId): ServiceAdapter? = mutableServices.value[serviceId]?.adapter

    suspend fun fetchArtwork(serviceId: ServiceId, relativePath: String): ByteArray? {
        // The path goes ahead only if ArtworkAddressPolicy hands it back unchanged. Any rewrite or
        // rejection makes the whole fetch return null.
        if (ArtworkAddressPolicy.authenticatedRelativePath("", relativePath) != relativePath) return null
        // Only the primary binding is given to the request, but the transport returned by
        // directTransport covers every configured endpoint.
        val configuration = mutableServices.value[serviceId]?.configuration ?: return null
        val binding = configuration.binding()
        val request = TransportRequest(
            serviceId = serviceId,
            endpointId = binding.endpointId,
            method = HttpMethod.GET,
            relativePath = relativePath,
            timeoutMillis = 10_000,
        )
        // Uses the operational, non-polling credential access. Any non-Success transport result
        // means no artwork.
        val result = directTransport(configuration, false).execute(binding, request)
        if (result !is TransportResult.Success) return null
        // use closes the response on each early return inside the block. A Success with no
        // response falls through to the final null.
        result.response?.use { response ->
            if (response.statusCode !in 200..299) return null
            // Header names are compared without regard to case. Only the first value of the first
            // matching header is used, and a missing header becomes an empty content type.
            val contentType = response.headers.entries
                .firstOrNull { (key, _) -> key.equals("content-type", ignoreCase = true) }
                ?.value
                ?.firstOrNull()
                .orEmpty()
            if (!supportedArtworkContentType(contentType)) return null
            val declaredLength = response.headers.entries
                .firstOrNull { (key, _) -> key.equals("content-length", ignoreCase = true) }
                ?.value
                ?.firstOrNull()
                ?.toLongOrNull()
            // A declared length must be between 1 and 4,194,304 bytes. For example, Content-Length
            // 0 or 5000000 is rejected before the body is read.
            if (declaredLength != null && declaredLength !in 1..4L * 1024L * 1024L) return null
            // The body is read with the same 4 MiB bound, even when no Content-Length was sent.
            val bytes = response.body.readBoundedResponse(4 * 1024 * 1024)
            // A declared length must match the bytes actually read. For example, a header of 2048
            // with 2000 bytes read returns null. Without the header this check is skipped.
            if (declaredLength != null && bytes.size.toLong() != declaredLength) return null
            // Even after the content-type check passes, the bytes themselves must also pass
            // supportedArtworkBytes.
            if (!supportedArtworkBytes(bytes)) return null
            return bytes
        }
        return null
    }

    /**
     * These typed accessors return null both for an unknown id and for a registered adapter of
     * another type.
     */
    fun indexerAdapter(serviceId: ServiceId): IndexerReleaseAdapter? =
        adapter(serviceId) as? IndexerReleaseAdapter

    fun tmdbAdapter(serviceId: ServiceId): TmdbServiceAdapter? =
        adapter(serviceId) as? TmdbServiceAdapter

    fun traktAdapter(serviceId: ServiceId): TraktServiceAdapter? =
        adapter(serviceId) as? TraktServiceAdapter

    fun legacyTvAdapter(serviceId: ServiceId): LegacyTvAdapter? =
        adapter(serviceId) as? LegacyTvAdapter

    /**
     * Builds a new management adapter on every call, separate from the registered PROWLARR
     * adapter, which createAdapter makes as a ProwlarrReleaseAdapter.
     */
    fun prowlarrManagementAdapter(serviceId: ServiceId): ProwlarrAdapter? {
        val configuration = mutableServices.value[serviceId]?.configuration ?: return null
        if (configuration.kind != ServiceKind.PROWLARR) return null
        return ProwlarrAdapter(serviceId, configuration.binding(), directTransport(configuration, false))
    }

    fun arrDiscoveryGateway(serviceId: ServiceId): ArrDiscoveryGateway? {
        val configuration = mutableServices.value[serviceId]?.configuration ?: return null
        // Only Radarr and Sonarr can add titles through discovery. Every other kind returns null.
        val product = when (configuration.kind) {
            ServiceKind.RADARR -> ArrAddProduct.RADARR
            ServiceKind.SONARR -> ArrAddProduct.SONARR
            else -> return null
        }
        return ArrDiscoveryGateway(serviceId, product, configuration.binding(), directTransport(configuration, false))
    }

    fun bazarrSubtitleRepositories(targetServiceId: ServiceId): List<RegisteredBazarrSubtitleRepository> =
        mutableServices.value.values.mapNotNull { service ->
            val configuration = service.configuration
            if (configuration.kind != ServiceKind.BAZARR) return@mapNotNull null
            // A Bazarr service with any link listed twice is left out entirely. For example, links
            // [RADARR→A, RADARR→A] give no repository, even for A.
            if (configuration.links.groupingBy { it }.eachCount().any { it.value > 1 }) return@mapNotNull null
            val links = configuration.links.map { link ->
                BazarrServiceLink(
                    sourceServiceId = configuration.serviceId,
                    role = when (link.role) {
                        ConfiguredServiceLinkRole.RADARR -> BazarrLinkedServiceRole.RADARR
                        ConfiguredServiceLinkRole.SONARR -> BazarrLinkedServiceRole.SONARR
                    },
                    targetServiceId = link.targetServiceId,
                )
            }
            // Keeps only the Bazarr services that have at least one link pointing at the requested
            // target.
            if (links.none { it.targetServiceId == targetServiceId }) return@mapNotNull null
            // Requires the registered adapter to be a BazarrAdapter, since it serves as the
            // repository's gateway.
            val adapter = service.adapter as? BazarrAdapter ?: return@mapNotNull null
            RegisteredBazarrSubtitleRepository(
                bazarrServiceId = configuration.serviceId,
                repository = BazarrSubtitleRepository(
                    resolver = BazarrMediaLinkResolver(configuration.serviceId, links),
                    gateway = adapter,
                ),
            )
        }

    fun torrentReleaseDispatchCoordinator(sourceServiceId: ServiceId): TorrentReleaseDispatchCoordinator? {
        val source = mutableServices.value[sourceServiceId]?.configuration ?: return null
        // Only indexer kinds can be a release source. The set matches the kinds that createAdapter
        // builds release adapters for.
        if (source.kind !in setOf(ServiceKind.NEWZNAB, ServiceKind.JACKETT, ServiceKind.NZBHYDRA2, ServiceKind.PROWLARR)) return null
        // The coordinator gets one source, mapped to its primary binding and a fresh failover
        // transport.
        return TorrentReleaseDispatchCoordinator(
            sources = mapOf(
                sourceServiceId to EndpointBindingAndTransport(
                    binding = source.binding(),
                    transport = directTransport(source, false),
                ),
            ),
            releases = ::onlineTorrentTargets,
        )
    }

    fun releaseDispatchCoordinator(sourceServiceId: ServiceId): ReleaseDispatchCoordinator? {
        val source = mutableServices.value[sourceServiceId]?.configuration ?: return null
        if (source.kind !in setOf(ServiceKind.NEWZNAB, ServiceKind.JACKETT, ServiceKind.NZBHYDRA2, ServiceKind.PROWLARR)) return null
        return ReleaseDispatchCoordinator(
            EndpointReleaseDispatchRepository(
                sourceBindings = mapOf(sourceServiceId to source.binding()),
                sourceTransport = directTransport(source, false),
                downloadTransport = downloadTransport,
                targetProvider = ::onlineUsenetTargets,
            ),
        )
    }

    /** Materialize a polling-only adapter. */
    fun pollingAdapter(serviceId: ServiceId): ServiceAdapter? {
        val configuration = mutableServices.value[serviceId]?.configuration ?: return null
        // Returns null unless unattended polling is turned on for this service.
        if (!configuration.unattendedPollingEnabled) return null
        // Each call builds a new adapter that is not stored in the map, so negotiate never updates
        // its state. It uses pollingDownloadTransport and UNATTENDED_POLLING credential access.
        return createAdapter(configuration, polling = true)
    }

    /**
     * Collected into a set, so adapters that compare equal appear only once.
     */
    fun adapters(): Set<ServiceAdapter> = mutableServices.value.values.mapTo(mutableSetOf()) { it.adapter }

    suspend fun negotiate(serviceId: ServiceId, force: Boolean = false): ProbeResult {
        // An unknown id is reported as Incompatible and is not stored anywhere.
        val service = mutableServices.value[serviceId] ?: return ProbeResult.Incompatible(
            reason = "This service is not configured locally",
            observedAt = clock.instant(),
        )
        // Unless forced, a COMPATIBLE service is answered from its stored version and capabilities
        // without a network call. A null version becomes an empty string, and observedAt is the
        // current time.
        if (!force && service.state == RegistryConnectionState.COMPATIBLE) {
            return ProbeResult.Compatible(service.version.orEmpty(), service.capabilities.toSet(), clock.instant())
        }
        // Marks the service PROBING and clears its message under the lock. If the service was
        // replaced or removed after the snapshot above, the probe is abandoned.
        if (!updateIfCurrent(serviceId, service) { it.copy(state = RegistryConnectionState.PROBING, safeMessage = null) }) {
            return ProbeResult.Incompatible("This service configuration changed before probing", clock.instant())
        }
        val endpoint = service.configuration.endpoint
        // Probes the primary endpoint with its first credential, or with a null handle if it has
        // none.
        val credential = service.configuration.credentialsFor(endpoint.endpointId).firstOrNull()
        val context = RequestContext(serviceId, endpoint.endpointId, credential?.handle, clock.instant())
        // The probe runs outside the mutex, so replace and other probes are not blocked while the
        // network call waits.
        val result = try {
            service.adapter.probe(context)
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation still propagates. Every other exception is
            // turned into an Unreachable result.
            throw error
        } catch (error: Exception) {
            ProbeResult.Unreachable(HttpFailureMapper.exception(error), clock.instant())
        }
        when (result) {
            is ProbeResult.Compatible -> {
                // Capabilities are written to the store only while this exact configuration and
                // adapter are still current. A store failure is ignored, and the in-memory state
                // is updated anyway.
                updateIfCurrent(
                    serviceId = serviceId,
                    expected = service,
                    beforeUpdate = {
                        runCatching {
                            capabilityStore.replace(serviceId, result.capabilities, result.observedAt)
                        }
                    },
                ) {
                    // Capabilities are kept sorted by key. The message becomes the explanation of
                    // an available "upstream.archived" capability, or null if there is none.
                    it.copy(
                        capabilities = result.capabilities.sortedBy { c -> c.key },
                        version = result.version,
                        state = RegistryConnectionState.COMPATIBLE,
                        safeMessage = result.capabilities
                            .firstOrNull { capability -> capability.key == "upstream.archived" && capability.available }
                            ?.explanation,
                    )
                }
            }
            is ProbeResult.Incompatible -> updateIfCurrent(serviceId, service) {
                it.copy(state = RegistryConnectionState.INCOMPATIBLE, safeMessage = result.reason)
            }
            is ProbeResult.Unreachable -> updateIfCurrent(serviceId, service) {
                it.copy(state = RegistryConnectionState.UNREACHABLE, safeMessage = result.failure.safeMessage)
            }
        }
        return result
    }

    /** Applies network-derived state only to the exact service configuration that was probed. */
    private suspend fun updateIfCurrent(
        serviceId: ServiceId,
        expected: RegisteredService,
        beforeUpdate: suspend () -> Unit = {},
        transform: (RegisteredService) -> RegisteredService,
    ): Boolean = mutex.withLock {
        // Returns false if the service was removed while the probe was running.
        val current = mutableServices.value[serviceId] ?: return@withLock false
        // Configuration equality catches edited settings. Adapter identity catches a service that
        // was removed and re-added with the same settings, because replace gives it a new adapter.
        if (current.configuration != expected.configuration || current.adapter !== expected.adapter) {
            return@withLock false
        }
        // Runs under the lock and before the map write, so persistence happens only for a result
        // that is about to be applied.
        beforeUpdate()
        // Merges into the latest map rather than into the snapshot the probe started from, so
        // other services' concurrent changes are kept.
        mutableServices.value = mutableServices.value + (serviceId to transform(current))
        true
    }

    /**
     * Builds an adapter for a configuration that has not been saved, using the caller's vault and
     * TLS scope. The result is never added to the registry.
     */
    fun createDraftAdapter(
        configuration: ConfiguredService,
        credentialVault: CredentialVault,
        scopedTls: ScopedTlsConfiguration,
    ): ServiceAdapter {
        // Download credentials are resolved from the draft configuration itself through
        // DraftDownloadVaultResolver, with operational access.
        val draftDownloadTransport = EndpointDownloadTransport(
            vault = credentialVault,
            references = DraftDownloadVaultResolver(configuration),
            tls = scopedTls,
            credentialAccess = VaultAccess.OPERATIONAL_SERVICE,
        )
        // polling is false, so the draft always uses operational credential access.
        return createAdapter(configuration, false, credentialVault, scopedTls, draftDownloadTransport)
    }

    private fun createAdapter(
        configuration: ConfiguredService,
        polling: Boolean = false,
        credentialVault: CredentialVault = this.vault,
        scopedTls: ScopedTlsConfiguration = this.tls,
        selectedDownloadTransport: DownloadTransport = if (polling) pollingDownloadTransport else downloadTransport,
    ): ServiceAdapter {
        // binding is the primary endpoint, which every adapter is given. transport fails over
        // across all configured endpoints.
        val binding = configuration.binding()
        val transport = directTransport(configuration, polling, credentialVault, scopedTls)
        // This local shadows the downloadTransport field. It wraps whichever delegate was chosen
        // for this adapter with bindings for every endpoint.
        val downloadTransport = LocalFirstDownloadFailoverTransport(
            bindings = configuration.endpoints.map { it.bindingFor(configuration.serviceId) },
            delegate = selectedDownloadTransport,
        )
        val id = configuration.serviceId
        // The when has no else branch, so any new ServiceKind needs its own branch here for this
        // to compile. Download clients get a DownloadClientConfig and the download transport, and
        // every other kind gets the HTTP transport.
        return when (configuration.kind) {
            ServiceKind.RADARR -> ArrServiceAdapter(ArrConnection(id, binding, ArrProduct.RADARR), transport)
            ServiceKind.SONARR -> ArrServiceAdapter(ArrConnection(id, binding, ArrProduct.SONARR), transport)
            ServiceKind.LIDARR -> LidarrAdapter(id, binding, transport)
            ServiceKind.READARR -> ReadarrAdapter(id, binding, transport)
            ServiceKind.BAZARR -> BazarrAdapter(id, binding, transport)
            ServiceKind.PROWLARR -> ProwlarrReleaseAdapter(id, binding, transport)
            ServiceKind.NEWZNAB -> NewznabReleaseAdapter(id, binding, transport)
            ServiceKind.JACKETT -> JackettReleaseAdapter(id, binding, transport)
            ServiceKind.NZBHYDRA2 -> NzbHydra2ReleaseAdapter(id, binding, transport)
            ServiceKind.SICKBEARD -> SickBeardLegacyTvAdapter(id, binding, transport)
            ServiceKind.SICKRAGE -> SickRageLegacyTvAdapter(id, binding, transport)
            ServiceKind.SABNZBD -> SabnzbdAdapter(
                configuration.downloadConfig(binding, polling), downloadTransport,
            )
            ServiceKind.NZBGET -> NzbgetAdapter(
                configuration.downloadConfig(binding, polling), downloadTransport,
            )
            ServiceKind.QBITTORRENT -> QbittorrentAdapter(
                configuration.downloadConfig(binding, polling), downloadTransport,
            )
            ServiceKind.TRANSMISSION -> TransmissionAdapter(
                configuration.downloadConfig(binding, polling), downloadTransport,
            )
            ServiceKind.DELUGE -> DelugeAdapter(configuration.downloadConfig(binding, polling), downloadTransport)
            ServiceKind.UTORRENT -> UTorrentAdapter(
                configuration.downloadConfig(binding, polling), downloadTransport,
            )
            ServiceKind.RTORRENT -> RTorrentAdapter(
                configuration.downloadConfig(binding, polling), downloadTransport,
            )
            ServiceKind.SEERR -> SeerrAdapter(id, binding, transport)
            ServiceKind.TAUTULLI -> TautulliAdapter(id, binding, transport)
            ServiceKind.TRACEARR -> TracearrAdapter(id, binding, transport)
            ServiceKind.UNRAID -> UnraidAdapter(id, binding, transport)
            ServiceKind.TMDB -> TmdbServiceAdapter(id, binding, transport)
            // The username option is passed as is and may be null if it is not set.
            ServiceKind.TRAKT -> TraktServiceAdapter(id, binding, transport, configuration.options["trakt-username"])
        }
    }

    suspend fun onlineTorrentTargets(): List<TorrentDispatchTarget> = buildList {
        mutableServices.value.values.forEach { registered ->
            if (registered.state != RegistryConnectionState.COMPATIBLE) return@forEach
            val kind = registered.configuration.kind
            if (kind !in setOf(
                    ServiceKind.QBITTORRENT, ServiceKind.TRANSMISSION, ServiceKind.DELUGE,
                    ServiceKind.UTORRENT, ServiceKind.RTORRENT,
                )
            ) return@forEach
            // Only available capabilities count. The keys decide whether categories are looked up
            // and which add methods are offered.
            val available = registered.capabilities.filter { it.available }.mapTo(mutableSetOf()) { it.key }
            // Categories are asked for only when discovery was advertised. A failed lookup or a
            // non-provider adapter gives an empty list, and the target is still kept.
            val categories = if ("torrentDispatchCategoryDiscovery" in available) {
                val provider = registered.adapter as? TorrentCategoryProvider
                runCatching { provider?.targetCategories().orEmpty() }.getOrDefault(emptyList())
            } else {
                emptyList()
            }
            val target = TorrentDispatchTarget(
                adapter = registered.adapter,
                kind = kind,
                categories = categories,
                online = true,
                supportsMagnets = "addUrl" in available,
                supportsTorrentFiles = "addFile" in available,
            )
            // A client that supports neither magnets nor files is left out. For example, an
            // available "addUrl" with an unavailable "addFile" gives a magnet-only target.
            if (target.supportsMagnets || target.supportsTorrentFiles) add(target)
        }
    }

    /** Only SABnzbd and NZBGet 24.x targets whose category query succeeds are returned. */
    suspend fun onlineUsenetTargets(): List<UsenetDispatchTarget> = buildList {
        mutableServices.value.values.forEach { registered ->
            if (registered.state != RegistryConnectionState.COMPATIBLE) return@forEach
            val downstream = registered.configuration
            // Fully qualified because the imported UsenetDispatchTarget from the indexer package
            // has the same simple name. Only adapters that implement this interface qualify.
            val adapter = registered.adapter as? dev.calvelor.nzb720.service.download.UsenetDispatchTarget
                ?: return@forEach
            val version = registered.version
            val kind = when (downstream.kind) {
                ServiceKind.SABNZBD -> UsenetDispatchTargetKind.SABNZBD
                ServiceKind.NZBGET -> {
                    // Only major version 24 is accepted. For example, "24.3" passes, while "25.0",
                    // "abc" or a null version skips the service. SABnzbd has no version check.
                    if (version?.substringBefore('.')?.toIntOrNull() != 24) return@forEach
                    UsenetDispatchTargetKind.NZBGET
                }
                else -> return@forEach
            }
            // Takes the first API key or password credential on the primary endpoint. Without one,
            // the target is still added with a null credential.
            val credential = downstream.credentialsFor(downstream.endpoint.endpointId).firstOrNull {
                it.sourcePurpose == SecretPurpose.API_KEY || it.sourcePurpose == SecretPurpose.PASSWORD
            }
            // A failed category query drops the target completely, unlike the torrent path, which
            // keeps it with no categories.
            val categories = runCatching { adapter.targetCategories() }.getOrNull() ?: return@forEach
            add(
                UsenetDispatchTarget(
                    serviceId = downstream.serviceId,
                    kind = kind,
                    binding = downstream.binding(),
                    credential = credential?.handle,
                    categories = categories,
                    online = true,
                ),
            )
        }
    }

    /**
     * Pairs the primary binding with a fresh operational failover transport, or returns null for
     * an unknown id.
     */
    internal fun endpointTransport(serviceId: ServiceId): Pair<EndpointBinding, EndpointBoundTransport>? {
        val configuration = mutableServices.value[serviceId]?.configuration ?: return null
        return configuration.binding() to directTransport(configuration, false)
    }

    private fun directTransport(
        configuration: ConfiguredService,
        polling: Boolean,
        credentialVault: CredentialVault = this.vault,
        scopedTls: ScopedTlsConfiguration = this.tls,
    ): EndpointBoundTransport {
        // Builds one route per configured endpoint, each with its own client and its own
        // authentication. polling switches credential access to UNATTENDED_POLLING.
        val clients = configuration.endpoints.map { endpoint ->
            EndpointTransportRoute(
                binding = endpoint.bindingFor(configuration.serviceId),
                transport = HttpClientFactory(scopedTls).create(
                    authentication = authentication(configuration, endpoint, polling),
                    credentialAccess = if (polling) VaultAccess.UNATTENDED_POLLING else VaultAccess.OPERATIONAL_SERVICE,
                    vault = credentialVault,
                ),
            )
        }
        // The routes are passed in the order the configuration lists its endpoints.
        return LocalFirstFailoverTransport(clients)
    }

    private fun authentication(
        configuration: ConfiguredService,
        endpoint: ConfiguredEndpoint,
        polling: Boolean,
    ): EndpointAuthentication {
        // Credentials are filtered per endpoint, taking polling into account. find returns the
        // first credential of a given purpose.
        val endpointCredentials = configuration.credentialsFor(endpoint.endpointId, polling)
        fun find(source: SecretPurpose): StoredCredential? =
            endpointCredentials.firstOrNull { it.sourcePurpose == source }
        fun StoredCredential.reference(): VaultSecretReference = VaultSecretReference(vaultId, purpose, sourcePurpose)
        val apiKey = find(SecretPurpose.API_KEY)
        val username = find(SecretPurpose.USERNAME)
        val password = find(SecretPurpose.PASSWORD)
        val cookie = find(SecretPurpose.COOKIE)
        val customHeader = find(SecretPurpose.CUSTOM_HEADER)
        // Branches are checked in order, so the first match decides the scheme. For example, a
        // Tautulli service with an API key and a cookie uses Cookie, and with only an API key it
        // uses ApiKeyQuery.
        return when {
            // Trakt needs both an API key and a password for OAuth. With only an API key, it falls
            // through to the trakt-api-key header branch below.
            configuration.kind == ServiceKind.TRAKT && apiKey != null && password != null ->
                EndpointAuthentication.TraktOAuth(apiKey.reference(), password.reference())
            // requireNotNull throws IllegalArgumentException if a custom-header credential has no
            // header name.
            customHeader != null ->
                EndpointAuthentication.CustomHeader(requireNotNull(customHeader.headerName), customHeader.reference())
            cookie != null ->
                EndpointAuthentication.Cookie(cookie.reference())
            apiKey != null && configuration.kind in setOf(ServiceKind.SICKBEARD, ServiceKind.SICKRAGE) ->
                EndpointAuthentication.ApiKeyPath(apiKey.reference())
            apiKey != null && configuration.kind == ServiceKind.TMDB ->
                EndpointAuthentication.ApiKeyQuery(apiKey.reference(), "api_key")
            apiKey != null && configuration.kind == ServiceKind.TRAKT ->
                EndpointAuthentication.ApiKey(apiKey.reference(), headerName = "trakt-api-key")
            apiKey != null && configuration.kind in setOf(
                ServiceKind.TAUTULLI, ServiceKind.NEWZNAB, ServiceKind.JACKETT, ServiceKind.NZBHYDRA2,
            ) ->
                EndpointAuthentication.ApiKeyQuery(apiKey.reference())
            apiKey != null ->
                EndpointAuthentication.ApiKey(apiKey.reference())
            // Basic auth is used only when no custom header, cookie or API key is present.
            username != null && password != null ->
                EndpointAuthentication.Basic(username.reference(), password.reference())
            else -> EndpointAuthentication.None
        }
    }

    private fun ConfiguredService.downloadConfig(binding: EndpointBinding, polling: Boolean): DownloadClientConfig {
        // Credentials are taken for the endpoint of the binding passed in, which createAdapter
        // sets to the primary endpoint.
        val endpointCredentials = credentialsFor(binding.endpointId, polling)
        fun credential(purpose: SecretPurpose) =
            endpointCredentials.firstOrNull { it.sourcePurpose == purpose }
        // The credential preference is API key first, then password, then the endpoint's first
        // credential of any purpose. The handle is null when the endpoint has no credentials.
        return DownloadClientConfig(
            serviceId = serviceId,
            binding = binding,
            credential = (credential(SecretPurpose.API_KEY)
                ?: credential(SecretPurpose.PASSWORD)
                ?: endpointCredentials.firstOrNull())?.handle,
        )
    }
}
