/*
 * Drives an older TV-show server through two APIs: a command-style V1 API that describes itself
 * through its help command, and a V2 REST API described by a swagger.json document, which is
 * probed only for Product.SICKRAGE. probe must run first. It reads which operations and parameter
 * names each API advertises, then stores them in the shared contract field. Every later action
 * reads that contract to choose V2 or V1, to use the server's own field spellings, or to reject
 * the action before any request is sent. All HTTP goes through request, which caps the body size,
 * decodes JSON and turns every error into a ServiceFailure value; queued then turns the reply into
 * an ActionResult, while refresh lists shows as series snapshots and search filters that listing
 * by title.
 */
package dev.calvelor.nzb720.service.legacytv

import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.adapter.TimelineSource
import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionOutcome
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.ActionValue
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.EntityValue
import dev.calvelor.nzb720.core.model.EventPage
import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.PageCursor
import dev.calvelor.nzb720.core.model.ProbeResult
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.RequestContext
import dev.calvelor.nzb720.core.model.SearchPage
import dev.calvelor.nzb720.core.model.SearchQuery
import dev.calvelor.nzb720.core.model.SearchResult
import dev.calvelor.nzb720.core.model.ServiceAction
import dev.calvelor.nzb720.core.model.ServiceFailure
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.SyncBatch
import dev.calvelor.nzb720.core.model.SyncCursor
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.core.network.BoundedResponseTooLargeException
import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.core.network.EndpointBoundTransport
import dev.calvelor.nzb720.core.network.HttpFailureMapper
import dev.calvelor.nzb720.core.network.HttpMethod
import dev.calvelor.nzb720.core.network.TransportRequest
import dev.calvelor.nzb720.core.network.TransportResult
import dev.calvelor.nzb720.core.network.readBoundedResponse
import dev.calvelor.nzb720.service.arr.ArrJson
import dev.calvelor.nzb720.service.arr.ArrJsonCodec
import dev.calvelor.nzb720.service.arr.arrayValue
import dev.calvelor.nzb720.service.arr.boolean
import dev.calvelor.nzb720.service.arr.objectValue
import dev.calvelor.nzb720.service.arr.string

import java.io.InputStream
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Clock
import java.time.Instant

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow

/**
 * SickBeard/SickRage adapter using the legacy V1 API plus SickRage's bounded Swagger V2 contract.
 *
 * V1 requests carry an API key placeholder in their path instead of the key itself.
 */
abstract class LegacyTvAdapter(
    override val serviceId: ServiceId,
    private val binding: EndpointBinding,
    private val transport: EndpointBoundTransport,
    private val product: Product,
    internal val clock: Clock = Clock.systemUTC(),
) : ServiceAdapter, TimelineSource {
    /**
     * The product decides which V1 identifier parameters are sent (tvdbid alone, or series_id plus
     * a provider) and whether the V2 API is probed at all.
     */
    enum class Product { SICKBEARD, SICKRAGE }

    /**
     * Set only by a probe that finds a usable API. While it is null, every action is rejected
     * before any request, and refresh falls back to the V1 shows command.
     */
    private var contract: NegotiatedContract? = null

    init {
        // Each request later pairs this binding with this adapter's serviceId, so a mismatched
        // pair is refused here with IllegalArgumentException.
        require(binding.serviceId == serviceId) { "A legacy TV adapter may only use its own endpoint binding" }
    }

    /**
     * Null until a probe succeeds. A probe that returns Incompatible exits before the assignment,
     * so it leaves any earlier contract in place.
     */
    val capabilities: LegacyTvCapabilities? get() = contract?.capabilities

    /**
     * A context bound to another service or endpoint is turned away without any network traffic.
     * Each capability counts as available when either API advertises it.
     */
    override suspend fun probe(context: RequestContext): ProbeResult {
        val now = clock.instant()
        if (context.serviceId != serviceId || context.endpointId != binding.endpointId) {
            return ProbeResult.Incompatible("The probe context is not bound to this service endpoint", now)
        }
        // V1 is probed first. V2 is probed only for SICKRAGE, so a SICKBEARD endpoint is never
        // asked for swagger.json.
        val v1 = probeV1()
        val v2 = if (product == Product.SICKRAGE) probeV2() else null
        val supported = buildSet {
            if (v1 != null) add(if (product == Product.SICKBEARD) LegacyTvApi.SICKBEARD_V1 else LegacyTvApi.SICKRAGE_V1)
            if (v2 != null) add(LegacyTvApi.SICKRAGE_V2)
        }
        // A V1 probe fails when show.addnew help is missing or lacks the identifier, and a V2
        // probe fails when swagger declares nothing usable; if both fail, the endpoint is
        // incompatible and contract is not touched.
        if (supported.isEmpty()) {
            return ProbeResult.Incompatible(
                reason = "The endpoint did not advertise the required SickBeard/SickRage operation schemas",
                observedAt = now,
            )
        }
        // V2 add fields are reported only when swagger declares a TVDB-style id field, the same
        // condition add uses to route to V2. Otherwise the V1 show.addnew parameters are reported,
        // or an empty set when V1 also failed.
        val addFields = when {
            v2?.addIdField != null -> v2.addFields
            else -> v1?.add?.parameterNames ?: emptySet()
        }
        // General field editing exists only through V2, so with V1 alone this map is empty.
        val editFields = v2?.editFields.orEmpty()
        // On V1, monitoring needs show.pause help that lists this product's identifier. Quality
        // also needs a parameter that normalizedField matches to quality or initial, the same test
        // setQuality applies later.
        val pausable = v2?.pauseField != null || v1?.pause?.hasIdentifier(product) == true
        val qualityable = v2?.qualityField != null || v1?.setQuality?.let {
            it.hasIdentifier(product) && it.parameter("quality", "initial") != null
        } == true
        // Disk scan and metadata refresh have no V2 route in this adapter, so they depend on V1
        // help alone.
        val refreshable = v1?.refresh?.hasIdentifier(product) == true
        val updatable = v1?.update?.hasIdentifier(product) == true
        val episodeSearch = v2?.episodeSearch == true || v1?.episodeSearch?.supportsEpisodeSearch(product) == true
        val capabilities = LegacyTvCapabilities(
            api = supported,
            addFields = addFields,
            v2EditableFields = editFields.keys,
            v2EditableFieldTypes = editFields,
            canMonitor = pausable,
            canSetQuality = qualityable,
            canScanDisk = refreshable,
            canRefreshMetadata = updatable,
            canSearchEpisode = episodeSearch,
        )
        // The contract is stored before the result is returned, so any action after a compatible
        // probe already sees it.
        contract = NegotiatedContract(v1, v2, capabilities)
        // The cases are checked in order. SICKRAGE with both APIs gets the first label, SICKRAGE
        // with only V2 the second, SICKBEARD (which never has V2) the third, and SICKRAGE with
        // only V1 the last.
        val version = when {
            LegacyTvApi.SICKRAGE_V2 in supported && v1 != null -> "SickRage V1 + V2 Swagger"
            LegacyTvApi.SICKRAGE_V2 in supported -> "SickRage V2 Swagger"
            product == Product.SICKBEARD -> "SickBeard V1 help"
            else -> "SickRage V1 help"
        }
        return ProbeResult.Compatible(version, capabilities.asServiceCapabilities(), now)
    }

    /**
     * Routes to V2 only when swagger declared an add id field; the draft's fields are first
     * renamed by v2Fields. Otherwise addV1 is used, and it rejects the add when V1 show.addnew is
     * absent.
     */
    suspend fun add(draft: LegacyTvAddDraft, actionId: ActionId): ActionResult {
        val current = currentContract(actionId) ?: return rejected(actionId, "Probe the service before adding a series")
        val v2 = current.v2
        if (v2?.addIdField != null) return addV2(SickRageV2SeriesDraft(draft.tvdbId, v2Fields(draft)), actionId)
        return addV1(draft, current.v1, actionId)
    }

    /**
     * The body is built in order: id field, then the provider field set to tvdb when declared,
     * then the draft fields. For example, with add fields {tvdb_id, quality}, a draft field named
     * paused is rejected as unsupported before anything is sent.
     */
    suspend fun addV2(draft: SickRageV2SeriesDraft, actionId: ActionId): ActionResult {
        val v2 = currentContract(actionId)?.v2 ?: return rejected(actionId, "SickRage V2 add is not advertised by Swagger")
        val idField = v2.addIdField ?: return rejected(actionId, "Swagger does not declare a TVDB identifier for V2 add")
        val body = linkedMapOf<String, ArrJson>(idField to ArrJson.StringValue(draft.tvdbId))
        v2.addProviderField?.let { body[it] = ArrJson.StringValue("tvdb") }
        val unsupported = draft.fields.keys - v2.addFields
        if (unsupported.isNotEmpty()) return rejected(actionId, "Swagger does not support add fields: ${unsupported.sorted().joinToString()}")
        // This blocks a draft field from overwriting the id or provider entries already placed in
        // the body. When no provider field is declared, the null lookup never matches.
        if (idField in draft.fields || v2.addProviderField in draft.fields) {
            return rejected(actionId, "TVDB identity is set by nzb720 and cannot be overridden")
        }
        draft.fields.forEach { (name, value) -> body[name] = value.toJson() }
        return request(HttpMethod.POST, "/api/v2/series", ArrJson.Object(body)).queued(actionId)
    }

    /**
     * Prefers a V2 edit of the declared pause field, always addressed with provider tvdb. Falls
     * back to V1 show.pause only when swagger declared no such field.
     */
    suspend fun setPaused(seriesId: RemoteId, paused: Boolean, actionId: ActionId): ActionResult {
        val current = currentContract(actionId) ?: return rejected(actionId, "Probe the service before changing monitoring")
        current.v2?.pauseField?.let {
            return editV2(
                seriesId,
                "tvdb",
                mapOf(it to LegacyTvFieldValue.Flag(paused)),
                actionId,
            )
        }
        val operation = current.v1?.pause ?: return rejected(actionId, "show.pause is not advertised by this endpoint")
        if (!operation.hasIdentifier(product)) return rejected(actionId, "show.pause lacks this product's series identifier")
        // Uses the advertised spelling that normalizedField maps to pause, or the literal pause
        // when there is none. For SICKBEARD, series 123 paused gives tvdbid=123 and pause=1.
        val args = v1Identifier(seriesId) + ((operation.pauseField ?: "pause") to if (paused) "1" else "0")
        return v1Request("show.pause", args).queued(actionId)
    }

    suspend fun setQuality(seriesId: RemoteId, quality: String, actionId: ActionId): ActionResult {
        // A blank quality is rejected before the contract is read, so it is rejected even when no
        // probe has run.
        if (quality.isBlank()) return rejected(actionId, "A quality value is required")
        val current = currentContract(actionId) ?: return rejected(actionId, "Probe the service before changing quality")
        current.v2?.qualityField?.let {
            return editV2(seriesId, "tvdb", mapOf(it to LegacyTvFieldValue.Text(quality)), actionId)
        }
        val operation = current.v1?.setQuality ?: return rejected(actionId, "show.setquality is not advertised by this endpoint")
        // The aliases match the capability test in probe, so canSetQuality and this method agree
        // on V1.
        val qualityField = operation.parameter("quality", "initial") ?: return rejected(actionId, "show.setquality does not advertise a quality field")
        if (!operation.hasIdentifier(product)) return rejected(actionId, "show.setquality lacks this product's series identifier")
        return v1Request("show.setquality", v1Identifier(seriesId) + (qualityField to quality)).queued(actionId)
    }

    /**
     * Disk scan is mapped to the V1 show.refresh command, and metadata refresh (below) to
     * show.update.
     */
    suspend fun scanDisk(seriesId: RemoteId, actionId: ActionId): ActionResult =
        v1SeriesCommand("show.refresh", currentContract(actionId)?.v1?.refresh, seriesId, actionId)

    suspend fun refreshMetadata(seriesId: RemoteId, actionId: ActionId): ActionResult =
        v1SeriesCommand("show.update", currentContract(actionId)?.v1?.update, seriesId, actionId)

    suspend fun searchV2Episode(seriesId: RemoteId, provider: String, season: Int, episode: Int, actionId: ActionId): ActionResult {
        // Limiting season and episode to 0..99 keeps the two-digit padding exact, and the regexes
        // admit only characters that pass through encoding unchanged. For example, series 81189,
        // provider tvdb, season 3 and episode 7 give
        // /api/v2/series/81189-tvdb/episodes/s03e07/search?useExistingQuality=true.
        if (season !in 0..99 || episode !in 0..99 || !PROVIDER.matches(provider) || !SERIES_SEGMENT.matches(seriesId.value)) {
            return rejected(actionId, "Episode search needs a safe series id, provider, season, and episode numbers")
        }
        val v2 = currentContract(actionId)?.v2
        if (v2?.episodeSearch != true) return rejected(actionId, "SickRage V2 episode search is not advertised by Swagger")
        val path = "/api/v2/series/${seriesId.value.pathSegment()}-${provider.pathSegment()}/episodes/" +
            "s${season.toString().padStart(2, '0')}e${episode.toString().padStart(2, '0')}/search?useExistingQuality=true"
        return request(HttpMethod.POST, path).queued(actionId)
    }

    suspend fun searchV1Episode(seriesId: RemoteId, season: Int, episode: Int, actionId: ActionId): ActionResult {
        if (season !in 0..99 || episode !in 0..99) return rejected(actionId, "Episode search needs season and episode numbers")
        // The season and episode field names come from the server's help reply, and the values are
        // sent as decimal strings.
        val operation = currentContract(actionId)?.v1?.episodeSearch ?: return rejected(actionId, "V1 episode search is not advertised")
        if (!operation.supportsEpisodeSearch(product)) return rejected(actionId, "V1 episode search lacks series, season, or episode fields")
        val seasonField = operation.parameter("season") ?: return rejected(actionId, "V1 episode search lacks a season field")
        val episodeField = operation.parameter("episode") ?: return rejected(actionId, "V1 episode search lacks an episode field")
        return v1Request(
            "episode.search",
            v1Identifier(seriesId) + (seasonField to season.toString()) + (episodeField to episode.toString()),
        ).queued(actionId)
    }

    suspend fun editV2(seriesId: RemoteId, provider: String, draft: LegacyTvEditDraft, actionId: ActionId): ActionResult =
        editV2(seriesId, provider, draft.fields, actionId)

    /**
     * Checks run in order: path-safe id and provider, a non-empty edit, V2 present, every name
     * declared by swagger, then each value of the declared kind. For example, a paused field
     * declared BOOLEAN but given Text("yes") is rejected as an unsatisfied type.
     */
    suspend fun editV2(seriesId: RemoteId, provider: String, fields: Map<String, LegacyTvFieldValue>, actionId: ActionId): ActionResult {
        if (!PROVIDER.matches(provider) || !SERIES_SEGMENT.matches(seriesId.value)) return rejected(actionId, "Series id or provider is invalid")
        if (fields.isEmpty()) return rejected(actionId, "Select at least one Swagger-supported field to edit")
        val v2 = currentContract(actionId)?.v2 ?: return rejected(actionId, "SickRage V2 editing is not advertised by Swagger")
        val unsupported = fields.keys - v2.editFields.keys
        if (unsupported.isNotEmpty()) return rejected(actionId, "Swagger does not support edit fields: ${unsupported.sorted().joinToString()}")
        val invalid = fields.keys.filterNot { name ->
            val expected = v2.editFields[name]
            when (expected) {
                LegacyTvFieldType.BOOLEAN -> fields[name] is LegacyTvFieldValue.Flag
                LegacyTvFieldType.NUMBER -> fields[name] is LegacyTvFieldValue.Number
                LegacyTvFieldType.TEXT -> fields[name] is LegacyTvFieldValue.Text
                null -> false
            }
        }
        if (invalid.isNotEmpty()) return rejected(actionId, "Swagger field types were not satisfied: ${invalid.sorted().joinToString()}")
        // The PATCH body holds only the supplied fields, so fields that are not named stay as they
        // are on the server.
        val body = ArrJson.Object(fields.mapValues { it.value.toJson() })
        val path = "/api/v2/series/${seriesId.value.pathSegment()}-${provider.pathSegment()}"
        return request(HttpMethod.PATCH, path, body).queued(actionId)
    }

    /**
     * The cursor is not read. Each call returns the full show listing with no removals and no next
     * cursor, even for an Item scope that names a single series.
     */
    override suspend fun refresh(scope: SyncScope, cursor: SyncCursor?): SyncBatch {
        val now = clock.instant()
        // Scopes that cannot include this service's series return an empty batch without sending a
        // request.
        when (scope) {
            is SyncScope.Kinds -> if (ItemKind.SERIES !in scope.kinds) return emptyBatch(now)
            is SyncScope.Item -> if (scope.ref.serviceId != serviceId || scope.ref.kind != ItemKind.SERIES) return emptyBatch(now)
            else -> Unit
        }
        // Uses the V2 listing only when the probe found V2. Otherwise, including before any probe,
        // it uses the V1 shows command.
        val response = if (contract?.v2 != null) request(HttpMethod.GET, "/api/v2/series") else v1Request("shows")
        // A failed listing is thrown as LegacyTvRequestException carrying the ServiceFailure. The
        // cast cannot fail because LegacyResponse has only these two variants.
        val body = (response as? LegacyResponse.Success)?.body ?: throw LegacyTvRequestException((response as LegacyResponse.Failure).failure)
        // Records without any recognised id are dropped by snapshot.
        val entities = body.records().mapNotNull { it.snapshot(now) }
        return SyncBatch(entities, emptySet(), emptyList(), null, now)
    }

    override fun search(query: SearchQuery): Flow<SearchPage> {
        // An empty sourceServices set means every service is searched.
        if (query.sourceServices.isNotEmpty() && serviceId !in query.sourceServices) return emptyFlow()
        return searchFlow(query, this)
    }

    /**
     * EDIT maps only to a quality change, monitoring maps to pausing, and any type not listed here
     * is rejected with its lowercased name. A target from another service or of another kind fails
     * takeIfSeries and is rejected.
     */
    override suspend fun execute(action: ServiceAction, actionId: ActionId): ActionResult = when (action.type) {
        ActionType.ADD -> action.addDraftOrNull()?.let { add(it, actionId) } ?: rejected(actionId, "Add requires a numeric tvdbId and supported fields")
        ActionType.MONITOR -> action.target?.takeIfSeries()?.let { setPaused(it.remoteId, false, actionId) } ?: rejected(actionId, "Monitor requires a series target")
        ActionType.UNMONITOR -> action.target?.takeIfSeries()?.let { setPaused(it.remoteId, true, actionId) } ?: rejected(actionId, "Unmonitor requires a series target")
        ActionType.EDIT -> {
            val target = action.target?.takeIfSeries() ?: return rejected(actionId, "Edit requires a series target")
            action.text("quality")?.let { setQuality(target.remoteId, it, actionId) }
                ?: rejected(actionId, "Legacy V1 edit only supports the advertised quality field")
        }
        ActionType.RECHECK -> action.target?.takeIfSeries()?.let { scanDisk(it.remoteId, actionId) } ?: rejected(actionId, "Disk scan requires a series target")
        ActionType.UPDATE -> action.target?.takeIfSeries()?.let { refreshMetadata(it.remoteId, actionId) } ?: rejected(actionId, "Metadata refresh requires a series target")
        ActionType.SEARCH -> searchFromAction(action, actionId)
        else -> rejected(actionId, action.type.name.lowercase() + " is unavailable for the negotiated legacy TV contract")
    }

    /**
     * This adapter keeps no event history. It returns an empty page with no next cursor for any
     * item or cursor.
     */
    override suspend fun events(item: ItemRef, page: PageCursor?): EventPage = EventPage(emptyList(), null, true)

    internal suspend fun searchFromAction(action: ServiceAction, actionId: ActionId): ActionResult {
        val target = action.target ?: return rejected(actionId, "Episode search requires an episode target")
        if (target.serviceId != serviceId || target.kind != ItemKind.EPISODE) return rejected(actionId, "Episode search requires a legacy TV episode")
        // An explicit seriesId text parameter takes precedence over the target's parentId.
        val seriesId = action.text("seriesId")?.let { RemoteId(it) } ?: target.parentId ?: return rejected(actionId, "Episode search requires the owning series id")
        val season = action.number("season")?.toInt() ?: return rejected(actionId, "Episode search requires a season")
        val episode = action.number("episode")?.toInt() ?: return rejected(actionId, "Episode search requires an episode number")
        val provider = action.text("provider")
        // V2 is used only when the probe saw V2 episode search and the caller supplied a provider.
        // Otherwise the action goes to V1, which rejects it if V1 search is unavailable.
        return if (contract?.v2?.episodeSearch == true && provider != null) {
            searchV2Episode(seriesId, provider, season, episode, actionId)
        } else {
            searchV1Episode(seriesId, season, episode, actionId)
        }
    }

    /**
     * Each argument name is the spelling the help reply advertised. Arguments are collected in
     * insertion order here, but v1Request sorts them anyway.
     */
    private suspend fun addV1(draft: LegacyTvAddDraft, contract: V1Contract?, actionId: ActionId): ActionResult {
        val operation = contract?.add ?: return rejected(actionId, "show.addnew is not advertised by this endpoint")
        val idField = operation.identifierField(product) ?: return rejected(actionId, "show.addnew lacks this product's TVDB identifier")
        val args = linkedMapOf(idField to draft.tvdbId)
        // SICKRAGE identifies shows by id plus provider, so the add is rejected when help lists no
        // provider parameter.
        if (product == Product.SICKRAGE) {
            val providerField = operation.parameter("series_provider_id", "provider") ?: return rejected(actionId, "SickRage add does not advertise series_provider_id")
            args[providerField] = "tvdb"
        }
        // Each optional value takes the first advertised alias. A value set on the draft whose
        // aliases are all unadvertised rejects the whole add; for example, initialQuality hd with
        // help listing initial sends initial=hd.
        listOf(
            draft.location to arrayOf("location", "location_path"),
            draft.initialQuality to arrayOf("initial_quality", "initialquality", "initial", "quality"),
            draft.archiveQuality to arrayOf("archive_quality", "archivequality", "archive"),
            draft.status to arrayOf("status"),
            draft.language to arrayOf("language", "lang"),
        ).forEach { (value, aliases) ->
            value?.let {
                val field = operation.parameter(*aliases) ?: return rejected(actionId, "show.addnew does not advertise ${aliases.first()}")
                args[field] = it
            }
        }
        // Every flag name must be advertised, and the missing names are reported in sorted order.
        // This check is why the checkNotNull on the next line cannot fail. Flag values are sent as
        // true or false.
        draft.flags.filterNot { (field, _) -> operation.parameter(field) != null }.keys.takeIf { it.isNotEmpty() }?.let {
            return rejected(actionId, "show.addnew does not advertise flags: ${it.sorted().joinToString()}")
        }
        draft.flags.forEach { (field, value) -> args[checkNotNull(operation.parameter(field))] = value.toString() }
        return v1Request("show.addnew", args).queued(actionId)
    }

    private suspend fun v1SeriesCommand(command: String, operation: V1Operation?, seriesId: RemoteId, actionId: ActionId): ActionResult {
        // This check only chooses the message: an unprobed adapter is told to probe, and a probed
        // one is told that the command is not advertised.
        currentContract(actionId) ?: return rejected(actionId, "Probe the service before running $command")
        if (operation?.hasIdentifier(product) != true) return rejected(actionId, "$command is not advertised by this endpoint")
        return v1Request(command, v1Identifier(seriesId)).queued(actionId)
    }

    private fun currentContract(actionId: ActionId): NegotiatedContract? = contract

    /**
     * These are fixed names, not the advertised spellings: SICKBEARD sends tvdbid, and SICKRAGE
     * sends series_id plus series_provider_id=tvdb.
     */
    private fun v1Identifier(seriesId: RemoteId): Map<String, String> = if (product == Product.SICKBEARD) {
        mapOf("tvdbid" to seriesId.value)
    } else {
        mapOf("series_id" to seriesId.value, "series_provider_id" to "tvdb")
    }

    /**
     * show.addnew help with this product's identifier is required. The other commands are optional
     * and stay null when their help request fails. A help reply with no recognisable names still
     * yields an operation, but with no parameters every identifier check on it fails.
     */
    private suspend fun probeV1(): V1Contract? {
        val add = help("show.addnew") ?: return null
        if (add.identifierField(product).isNullOrBlank()) return null
        return V1Contract(
            add = add,
            pause = help("show.pause"),
            setQuality = help("show.setquality"),
            refresh = help("show.refresh"),
            update = help("show.update"),
            episodeSearch = help("episode.search"),
        )
    }

    /**
     * Any failed request, a body that is not an object, or a missing paths object means no V2.
     * Episode search is accepted under the templated path or under a literal s01e02 example path.
     */
    private suspend fun probeV2(): V2Contract? {
        val response = request(HttpMethod.GET, "/api/v2/swagger.json") as? LegacyResponse.Success ?: return null
        val root = response.body as? ArrJson.Object ?: return null
        val paths = root.objectValue("paths") ?: return null
        val add = operationFieldTypes(root, paths, "/api/v2/series", "post")
        val edit = operationFieldTypes(root, paths, "/api/v2/series/{seriesId}-{provider}", "patch")
        val episodeSearch = paths.objectValue("/api/v2/series/{seriesId}-{provider}/episodes/s{season}e{episode}/search")?.objectValue("post") != null ||
            paths.objectValue("/api/v2/series/{seriesId}-{provider}/episodes/s01e02/search")?.objectValue("post") != null
        // Returns the swagger's own spelling. The first property in swagger order that matches any
        // candidate wins, not the first candidate listed.
        val id = add.keys.firstKnown("tvdb_id", "tvdbId", "tvdbid", "series_id", "seriesId")
        // V2 counts only when at least one of add-by-id, editing or episode search is available.
        // Add fields without an id still leave add on V1.
        if (id == null && edit.isEmpty() && !episodeSearch) return null
        return V2Contract(
            addFields = add.keys,
            editFields = edit,
            addIdField = id,
            addProviderField = add.keys.firstKnown("provider", "series_provider_id", "seriesProviderId"),
            pauseField = edit.keys.firstKnown("paused"),
            qualityField = edit.keys.firstKnown("quality", "quality_profile", "qualityProfile"),
            episodeSearch = episodeSearch,
        )
    }

    private suspend fun help(subject: String): V1Operation? {
        // Any failure becomes null, so probe treats the command as not advertised.
        val response = v1Request("help", mapOf("subject" to subject)) as? LegacyResponse.Success ?: return null
        return V1Operation(response.body.parameterNames())
    }

    /**
     * Arguments are sorted by name, and each name and value is percent-encoded. For example,
     * show.pause with {tvdbid: 12, pause: 1} ends in ?cmd=show.pause&pause=1&tvdbid=12.
     */
    private suspend fun v1Request(command: String, arguments: Map<String, String> = emptyMap()): LegacyResponse {
        val path = buildString {
            append("/api/__nzb720_api_key__/?cmd=")
            append(command.query())
            arguments.toSortedMap().forEach { (name, value) ->
                append('&')
                append(name.query())
                append('=')
                append(value.query())
            }
        }
        return request(HttpMethod.GET, path)
    }

    private suspend fun request(method: HttpMethod, path: String, body: ArrJson? = null): LegacyResponse {
        // The JSON Content-Type header is sent only when there is a body, which is encoded as
        // UTF-8.
        val request = TransportRequest(
            serviceId = serviceId,
            endpointId = binding.endpointId,
            method = method,
            relativePath = path,
            publicHeaders = if (body == null) emptyMap() else mapOf("Content-Type" to "application/json"),
            body = body?.let { ArrJsonCodec.encode(it).toByteArray(StandardCharsets.UTF_8) },
        )
        // Every exception is turned into a Failure value, so callers handle only LegacyResponse.
        // The size-limit catch must come before the generic one, or oversized bodies would be
        // mapped by HttpFailureMapper instead.
        return try {
            when (val result = transport.execute(binding, request)) {
                is TransportResult.Failure -> LegacyResponse.Failure(result.failure)
                is TransportResult.Success -> result.response.use { response ->
                    if (response.statusCode !in 200..299) {
                        // The header name is matched without regard to case, and only its first
                        // value is passed to the mapper along with the status code.
                        val retry = response.headers.entries.firstOrNull { it.key.equals("Retry-After", true) }?.value?.firstOrNull()
                        return LegacyResponse.Failure(HttpFailureMapper.status(response.statusCode, retry, clock.instant()))
                    }
                    // The read is capped at MAX_RESPONSE_BYTES. A longer body throws
                    // ResponseTooLargeException, which the outer catch reports.
                    val text = String(
                        response.body.readAtMost(MAX_RESPONSE_BYTES),
                        StandardCharsets.UTF_8,
                    ).trim()
                    val json = try {
                        // An empty body becomes ArrJson.Null and counts as success. Because
                        // commandAccepted returns true for non-objects, an empty 2xx reply to a
                        // command is treated as accepted.
                        if (text.isEmpty()) ArrJson.Null else ArrJsonCodec.decode(text)
                    } catch (malformed: IllegalArgumentException) {
                        // Decode failures are caught as IllegalArgumentException and reported as
                        // PARSE failures that keep the HTTP status code.
                        return LegacyResponse.Failure(
                            ServiceFailure(FailureKind.PARSE, "The legacy TV server returned malformed JSON", statusCode = response.statusCode),
                        )
                    }
                    LegacyResponse.Success(json)
                }
            }
        } catch (tooLarge: ResponseTooLargeException) {
            LegacyResponse.Failure(ServiceFailure(FailureKind.PARSE, "The legacy TV response exceeded the safe size limit"))
        } catch (exception: Exception) {
            LegacyResponse.Failure(HttpFailureMapper.exception(exception))
        }
    }

    /**
     * A 2xx reply whose body flags an error still counts as a SERVER failure. Otherwise the action
     * is ACCEPTED, and commandId comes from the reply when present.
     */
    private fun LegacyResponse.queued(actionId: ActionId): ActionResult = when (this) {
        is LegacyResponse.Failure -> failed(actionId, failure)
        is LegacyResponse.Success -> {
            if (!body.commandAccepted()) {
                failed(actionId, ServiceFailure(FailureKind.SERVER, "The legacy TV server did not accept the queued operation"))
            } else {
                ActionResult(actionId, ActionOutcome.ACCEPTED, clock.instant(), body.commandId(), null)
            }
        }
    }

    /**
     * UNSUPPORTED failures are reported with the REJECTED outcome by failed.
     */
    private fun rejected(actionId: ActionId, message: String): ActionResult =
        failed(actionId, ServiceFailure(FailureKind.UNSUPPORTED, message))

    /**
     * Only UNSUPPORTED and POLICY failures count as REJECTED; transport, parse and server errors
     * are FAILED. No command id is ever attached.
     */
    private fun failed(actionId: ActionId, failure: ServiceFailure): ActionResult =
        ActionResult(
            actionId = actionId,
            outcome = if (failure.kind == FailureKind.UNSUPPORTED || failure.kind == FailureKind.POLICY) ActionOutcome.REJECTED else ActionOutcome.FAILED,
            completedAt = clock.instant(),
            commandId = null,
            failure = failure,
        )

    /**
     * Accepts a bare array, or an object that holds an array under data, results or series (the
     * first present wins). Otherwise it recurses into data or result objects, so
     * {"result":"success","data":[{…},{…}]} yields two records. Non-object elements are skipped.
     */
    private fun ArrJson.records(): List<ArrJson.Object> = when (this) {
        is ArrJson.Array -> values.filterIsInstance<ArrJson.Object>()
        is ArrJson.Object -> {
            (arrayValue("data") ?: arrayValue("results") ?: arrayValue("series"))
                ?.values
                ?.filterIsInstance<ArrJson.Object>()
                ?: listOfNotNull(objectValue("data"), objectValue("result")).flatMap { it.records() }
        }
        else -> emptyList()
    }

    /**
     * The first present key among tvdbid, tvdb_id, series_id and id becomes the id, and the name
     * falls back to the id. For example, {"tvdbid":"5","paused":"true"} gives title 5, state
     * unmonitored and monitored false.
     */
    private fun ArrJson.Object.snapshot(now: Instant): EntitySnapshot? {
        val id = text("tvdbid", "tvdb_id", "series_id", "id") ?: return null
        val name = text("name", "title", "series_name") ?: id
        // When paused is not read as a boolean, only the exact strings true and false are
        // accepted; anything else leaves the paused state unknown.
        val paused = boolean("paused") ?: text("paused")?.toBooleanStrictOrNull()
        return EntitySnapshot(
            ItemRef(serviceId, ItemKind.SERIES, RemoteId(id)),
            null,
            null,
            if (paused == true) "unmonitored" else text("status") ?: "available",
            buildMap {
                put("title", EntityValue.Text(name))
                // monitored is written only when paused is known, so an unknown state is not
                // reported as monitored.
                if (paused != null) put("monitored", EntityValue.Flag(!paused))
                text("quality", "quality_profile")?.let { put("quality", EntityValue.Text(it)) }
            },
            null,
            now,
        )
    }

    /**
     * Returns the first listed name that has a string value.
     */
    private fun ArrJson.Object.text(vararg names: String): String? = names.firstNotNullOfOrNull { string(it) }

    private companion object {
        /**
         * The body cap is 2 MiB. FIELD limits harvested parameter names to a letter followed by up
         * to 63 letters, digits or underscores. PROVIDER and SERIES_SEGMENT limit the V2 path
         * parts.
         */
        const val MAX_RESPONSE_BYTES = 2 * 1024 * 1024
        val FIELD = Regex("[A-Za-z][A-Za-z0-9_]{0,63}")
        val PROVIDER = Regex("[A-Za-z][A-Za-z0-9_-]{0,31}")
        val SERIES_SEGMENT = Regex("[A-Za-z0-9_-]{1,80}")
    }

    /**
     * Walks the whole help reply. Names are collected in three ways: strings in arrays under a
     * container key, keys with scalar values in an object under a container key, and string values
     * of keys that normalize to name, parameter or key anywhere. A container is a key whose
     * normalizedField form is in PARAMETER_CONTAINERS, and the container context passes down to
     * every nested value.
     */
    private fun ArrJson.parameterNames(): Set<String> {
        val names = linkedSetOf<String>()
        fun visit(value: ArrJson, parameterContext: Boolean = false) {
            when (value) {
                is ArrJson.Array -> value.values.forEach {
                    if (parameterContext && it is ArrJson.StringValue && it.value.matches(FIELD)) names += it.value
                    visit(it, parameterContext)
                }
                is ArrJson.Object -> value.fields.forEach { (key, child) ->
                    val normalized = normalizedField(key)
                    val nextContext = normalized in PARAMETER_CONTAINERS
                    // A parameter described by a nested object or array is not added by its key
                    // here. It is found only if a name, parameter or key entry deeper inside names
                    // it.
                    if (nextContext && child is ArrJson.Object) {
                        child.fields.forEach { (name, nested) ->
                            if (nested !is ArrJson.Object && nested !is ArrJson.Array && name.matches(FIELD)) {
                                names += name
                            }
                        }
                    }
                    if (normalized in setOf("name", "parameter", "key") && child is ArrJson.StringValue && child.value.matches(FIELD)) {
                        names += child.value
                    }
                    visit(child, nextContext || parameterContext)
                }
                else -> Unit
            }
        }
        visit(this)
        return names
    }

    /**
     * Merges the schemas of every requestBody media type, then those of body-located parameters.
     * When a name appears twice, the later source's type wins.
     */
    private fun operationFieldTypes(root: ArrJson.Object, paths: ArrJson.Object, path: String, method: String): Map<String, LegacyTvFieldType> {
        val operation = paths.objectValue(path)?.objectValue(method) ?: return emptyMap()
        val out = linkedMapOf<String, LegacyTvFieldType>()
        operation.objectValue("requestBody")?.objectValue("content")?.fields?.values
            ?.filterIsInstance<ArrJson.Object>()?.forEach { media ->
                media.objectValue("schema")?.let { out += it.schemaFieldTypes(root) }
            }
        operation.arrayValue("parameters")?.values?.filterIsInstance<ArrJson.Object>()
            ?.filter { it.string("in") == "body" }?.forEach { it.objectValue("schema")?.let { schema -> out += schema.schemaFieldTypes(root) } }
        return out
    }

    /**
     * A $ref is looked up only under components/schemas, by its last path segment. Property types
     * map boolean to BOOLEAN, number or integer to NUMBER, and anything else, including a missing
     * type, to TEXT. allOf entries are merged after the object's own properties, so their types
     * overwrite.
     */
    private fun ArrJson.schemaFieldTypes(root: ArrJson.Object): Map<String, LegacyTvFieldType> {
        if (this !is ArrJson.Object) return emptyMap()
        string("\$ref")?.let { reference ->
            val name = reference.substringAfterLast('/')
            return root.objectValue("components")?.objectValue("schemas")?.objectValue(name)?.schemaFieldTypes(root) ?: emptyMap()
        }
        val out = linkedMapOf<String, LegacyTvFieldType>()
        objectValue("properties")?.fields?.filterKeys { it.matches(FIELD) }?.forEach { (name, schema) ->
            out[name] = when ((schema as? ArrJson.Object)?.string("type")?.lowercase()) {
                "boolean" -> LegacyTvFieldType.BOOLEAN
                "number", "integer" -> LegacyTvFieldType.NUMBER
                else -> LegacyTvFieldType.TEXT
            }
        }
        arrayValue("allOf")?.values?.forEach { out += it.schemaFieldTypes(root) }
        return out
    }

    /**
     * Non-object replies count as accepted. An object is refused when success is false, or when
     * status (checked before result) is error, failed or failure; for example,
     * {"result":"failure"} is refused and {"result":"success"} is accepted.
     */
    private fun ArrJson.commandAccepted(): Boolean {
        if (this !is ArrJson.Object) return true
        val success = boolean("success")
        val status = text("status", "result")?.lowercase()
        return success != false && status !in setOf("error", "failed", "failure")
    }

    private fun ArrJson.commandId(): String? = if (this is ArrJson.Object) text("id", "command_id", "commandId") else null

    /**
     * Renames the draft to V2 names: initialQuality becomes quality and archiveQuality becomes
     * archive_quality, while flags keep their names. Flags are put last, so a flag named like a
     * text field replaces it. addV2 then rejects any name that swagger does not declare.
     */
    private fun v2Fields(draft: LegacyTvAddDraft): Map<String, LegacyTvFieldValue> = buildMap {
        draft.location?.let { put("location", LegacyTvFieldValue.Text(it)) }
        draft.initialQuality?.let { put("quality", LegacyTvFieldValue.Text(it)) }
        draft.archiveQuality?.let { put("archive_quality", LegacyTvFieldValue.Text(it)) }
        draft.status?.let { put("status", LegacyTvFieldValue.Text(it)) }
        draft.language?.let { put("language", LegacyTvFieldValue.Text(it)) }
        draft.flags.forEach { (name, value) -> put(name, LegacyTvFieldValue.Flag(value)) }
    }

    /**
     * Numbers are carried as their decimal string in NumberValue.
     */
    private fun LegacyTvFieldValue.toJson(): ArrJson = when (this) {
        is LegacyTvFieldValue.Text -> ArrJson.StringValue(value)
        is LegacyTvFieldValue.Number -> ArrJson.NumberValue(value.toString())
        is LegacyTvFieldValue.Flag -> ArrJson.BooleanValue(value)
    }

    /**
     * The tvdbId must be a Text parameter, and every Flag parameter becomes a draft flag. A known
     * text field given with another value type is dropped silently, while an unknown non-Flag
     * parameter voids the draft.
     */
    internal fun ServiceAction.addDraftOrNull(): LegacyTvAddDraft? {
        val tvdbId = text("tvdbId") ?: text("tvdbid") ?: return null
        val flags = parameters.filterValues { it is ActionValue.Flag }
            .mapValues { (it.value as ActionValue.Flag).value }
            .filterKeys { it !in setOf("tvdbId", "tvdbid") }
        val known = setOf("tvdbId", "tvdbid", "location", "initialQuality", "archiveQuality", "status", "language") + flags.keys
        // Any parameter that does not map onto the draft invalidates the whole add request.
        if (parameters.keys.any { it !in known }) return null
        return LegacyTvAddDraft(
            tvdbId,
            text("location"),
            text("initialQuality"),
            text("archiveQuality"),
            text("status"),
            text("language"),
            flags,
        )
    }

    /**
     * Returns the ref only when it belongs to this adapter's service and is a series.
     */
    internal fun ItemRef.takeIfSeries(): ItemRef? =
        takeIf { it.serviceId == this@LegacyTvAdapter.serviceId && it.kind == ItemKind.SERIES }

    /**
     * A parameter of the wrong value type reads as absent.
     */
    private fun ServiceAction.text(vararg names: String): String? =
        names.firstNotNullOfOrNull { (parameters[it] as? ActionValue.Text)?.value }

    private fun ServiceAction.number(name: String): Long? = (parameters[name] as? ActionValue.Number)?.value

    private fun emptyBatch(now: Instant): SyncBatch = SyncBatch(emptyList(), emptySet(), emptyList(), null, now)

    private data class NegotiatedContract(val v1: V1Contract?, val v2: V2Contract?, val capabilities: LegacyTvCapabilities)
    private data class V1Contract(
        val add: V1Operation,
        val pause: V1Operation?,
        val setQuality: V1Operation?,
        val refresh: V1Operation?,
        val update: V1Operation?,
        val episodeSearch: V1Operation?,
    )
    /**
     * parameter compares names through normalizedField and returns the server's spelling, taking
     * the earliest match in advertised order.
     */
    private data class V1Operation(val parameterNames: Set<String>) {
        fun identifierField(product: Product): String? = if (product == Product.SICKBEARD) parameter("tvdbid") else parameter("series_id")
        fun hasIdentifier(product: Product): Boolean = identifierField(product) != null
        fun supportsEpisodeSearch(product: Product): Boolean =
            hasIdentifier(product) && parameter("season") != null && parameter("episode") != null
        fun parameter(vararg aliases: String): String? = parameterNames.firstOrNull { actual ->
            aliases.any { normalizedField(actual) == normalizedField(it) }
        }
        // Read by setPaused to send the pause value under the server's own spelling.
        val pauseField: String? get() = parameterNames.firstOrNull { normalizedField(it) == "pause" }
    }
    /**
     * Field names are the spellings declared in swagger, and editFields carries each name's
     * expected value kind for editV2's checks.
     */
    private data class V2Contract(
        val addFields: Set<String>,
        val editFields: Map<String, LegacyTvFieldType>,
        val addIdField: String?,
        val addProviderField: String?,
        val pauseField: String?,
        val qualityField: String?,
        val episodeSearch: Boolean,
    )

    /**
     * Keeps failures as values, so request never throws to its callers.
     */
    private sealed interface LegacyResponse {
        data class Success(val body: ArrJson) : LegacyResponse
        data class Failure(val failure: ServiceFailure) : LegacyResponse
    }
}

/**
 * Returns the set's own spelling, and the earliest element in set order wins.
 */
private fun Set<String>.firstKnown(vararg candidates: String): String? = firstOrNull { field ->
    candidates.any { normalizedField(it) == normalizedField(field) }
}

/**
 * URLEncoder encodes a literal plus as %2B, so only spaces are changed here: "a b+c" becomes
 * a%20b%2Bc.
 */
private fun String.query(): String = URLEncoder.encode(this, StandardCharsets.UTF_8.name()).replace("+", "%20")
/**
 * Inputs that pass PROVIDER and SERIES_SEGMENT contain only letters, digits, underscore and
 * hyphen, which this encoding leaves unchanged.
 */
private fun String.pathSegment(): String = query()
/**
 * Keys are compared after normalizedField, so spelling variants that normalize to these words also
 * open a parameter context.
 */
private val PARAMETER_CONTAINERS = setOf("parameters", "required", "optional", "args", "arguments", "fields")

/**
 * A longer body throws ResponseTooLargeException, which request reports as a PARSE failure.
 */
private suspend fun InputStream.readAtMost(limit: Int): ByteArray = try {
    readBoundedResponse(limit)
} catch (_: BoundedResponseTooLargeException) {
    // A separate exception type lets request report the size limit apart from other exceptions,
    // which go through HttpFailureMapper.
    throw ResponseTooLargeException()
}

/**
 * The adapter keeps no library of its own, so each search lists the server's shows afresh and
 * matches their titles without regard to case. Only the first pageSize matches are returned.
 */
private fun searchFlow(query: SearchQuery, adapter: LegacyTvAdapter): Flow<SearchPage> = flow {
    // Shows are the only kind this adapter lists, so a query for other kinds finds nothing.
    val batch = if (query.kinds.isEmpty() || ItemKind.SERIES in query.kinds) {
        // A failed listing throws LegacyTvRequestException out of refresh, and it reaches the
        // flow's collector.
        adapter.refresh(SyncScope.Kinds(setOf(ItemKind.SERIES)), null)
    } else {
        null
    }
    val results = batch?.upserts.orEmpty().mapNotNull { show ->
        val title = (show.payload["title"] as? EntityValue.Text)?.value ?: return@mapNotNull null
        // The query is trimmed but the title is not. A blank query matches every title, because
        // every string contains the empty string.
        if (!title.contains(query.text.trim(), ignoreCase = true)) return@mapNotNull null
        SearchResult(show.ref, adapter.serviceId, title, show.coarseState, show.updatedAt, false, emptySet())
    }.take(query.pageSize)
    // Emits a single page with no next cursor, even when nothing matched.
    emit(SearchPage(results, adapter.serviceId, null))
}
