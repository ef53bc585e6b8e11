/*
 * Prepares and submits "add to library" requests for one Radarr or Sonarr instance. A prepare call
 * first checks whether the library already holds the item by its external ID. If not, it fetches a
 * lookup record and gathers root folders, quality profiles, tags and product-specific options into
 * an ArrAddForm. An add call checks a draft against that form's options, layers the draft's
 * choices onto the raw lookup record and posts it. It returns a reference built from the ID in the
 * response. All HTTP goes through one DiscoveryEndpointClient, and malformed responses become
 * DiscoveryServiceException with a PARSE failure.
 */
package dev.calvelor.nzb720.service.discovery

import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.ServiceFailure
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.core.network.EndpointBoundTransport
import dev.calvelor.nzb720.service.arr.ArrJson
import dev.calvelor.nzb720.service.arr.ArrJsonCodec
import dev.calvelor.nzb720.service.arr.arrayValue
import dev.calvelor.nzb720.service.arr.long
import dev.calvelor.nzb720.service.arr.string
import dev.calvelor.nzb720.service.arr.withField
import java.time.Clock

/**
 * Each gateway serves one product, and every public method uses require to reject calls meant for
 * the other product.
 */
class ArrDiscoveryGateway internal constructor(
    val serviceId: ServiceId,
    private val product: ArrAddProduct,
    binding: EndpointBinding,
    transport: EndpointBoundTransport,
    clock: Clock = Clock.systemUTC(),
) {
    private val endpoint = DiscoveryEndpointClient(serviceId, binding, transport, clock)

    /**
     * The library check runs before the lookup, so no lookup or option requests are made when an
     * item with an id already exists.
     */
    suspend fun prepareRadarrMovie(tmdbId: Long): ArrAddPreparation {
        require(product == ArrAddProduct.RADARR) { "This target is not Radarr" }
        require(tmdbId > 0) { "TMDB ID must be positive" }
        val existing = existing("/api/v3/movie?tmdbId=$tmdbId", ItemKind.MOVIE)
        if (existing != null) return ArrAddPreparation.AlreadyInLibrary(existing)
        // The term is the percent-encoded form of "tmdb:" followed by the ID.
        val lookup = lookup("/api/v3/movie/lookup?term=tmdb%3A$tmdbId", tmdbId)
        return ArrAddPreparation.Ready(ArrAddForm(product, lookup, options()))
    }

    suspend fun prepareSonarrSeries(tvdbId: Long): ArrAddPreparation {
        require(product == ArrAddProduct.SONARR) { "This target is not Sonarr" }
        require(tvdbId > 0) { "TVDB ID must be positive" }
        val existing = existing("/api/v3/series?tvdbId=$tvdbId", ItemKind.SERIES)
        if (existing != null) return ArrAddPreparation.AlreadyInLibrary(existing)
        val lookup = lookup("/api/v3/series/lookup?term=tvdb%3A$tvdbId", tvdbId)
        return ArrAddPreparation.Ready(ArrAddForm(product, lookup, options()))
    }

    suspend fun addMovie(
        form: ArrAddForm,
        draft: RadarrMovieAddDraft,
    ): ArrAddSubmission {
        require(form.product == ArrAddProduct.RADARR && product == ArrAddProduct.RADARR) {
            "A Radarr add form is required"
        }
        // Validation throws before any request, so a draft whose choices are absent from the
        // form's options never reaches the POST; Radarr drafts pass no language profile.
        form.options.validate(draft.rootFolderPath, draft.qualityProfileId, null, draft.tags)
        // The body starts from the raw lookup record, so fields the lookup returned are sent back,
        // with the listed keys set on top; the minimum availability is trimmed first.
        val body = form.lookup.raw
            .withField("rootFolderPath", ArrJson.StringValue(draft.rootFolderPath))
            .withField("qualityProfileId", number(draft.qualityProfileId))
            .withField("minimumAvailability", ArrJson.StringValue(draft.minimumAvailability.trim()))
            .withField("monitored", ArrJson.BooleanValue(draft.monitored))
            .withField("tags", draft.tags.ids())
            .withField(
                "addOptions",
                ArrJson.Object(mapOf("searchForMovie" to ArrJson.BooleanValue(draft.searchOnAdd))),
            )
        val response = endpoint.postJson("/api/v3/movie", ArrJsonCodec.encode(body))
        // The response must decode to an object with a numeric id, otherwise a PARSE failure is
        // thrown.
        val id = decode(response.body).long("id") ?: throw invalid("Radarr did not return a movie ID")
        return ArrAddSubmission(ItemRef(serviceId, ItemKind.MOVIE, RemoteId(id.toString())))
    }

    suspend fun addSeries(
        form: ArrAddForm,
        draft: SonarrSeriesAddDraft,
    ): ArrAddSubmission {
        require(form.product == ArrAddProduct.SONARR && product == ArrAddProduct.SONARR) {
            "A Sonarr add form is required"
        }
        form.options.validate(draft.rootFolderPath, draft.qualityProfileId, draft.languageProfileId, draft.tags)
        // With a selection, each season object gets monitored set by whether its seasonNumber is
        // selected; entries that are not objects or lack a seasonNumber pass through unchanged.
        // For example, selection {1} over seasons 0, 1, 2 leaves only season 1 monitored. Without
        // a selection the lookup's own seasons field is reused, possibly null.
        val seasons = draft.monitoredSeasons?.let { selected ->
            val source = form.lookup.raw.arrayValue("seasons")?.values
                ?: throw invalid("Sonarr lookup did not advertise seasons")
            ArrJson.Array(
                source.map { value ->
                    val season = value as? ArrJson.Object ?: return@map value
                    val number = season.long("seasonNumber") ?: return@map value
                    season.withField("monitored", ArrJson.BooleanValue(number.toInt() in selected))
                },
            )
        } ?: form.lookup.raw.fields["seasons"]
        var body = form.lookup.raw
            .withField("rootFolderPath", ArrJson.StringValue(draft.rootFolderPath))
            .withField("qualityProfileId", number(draft.qualityProfileId))
            .withField("monitored", ArrJson.BooleanValue(draft.monitored))
            .withField("tags", draft.tags.ids())
            .withField(
                "addOptions",
                ArrJson.Object(
                    mapOf("searchForMissingEpisodes" to ArrJson.BooleanValue(draft.searchOnAdd)),
                ),
            )
        val languageProfileId = draft.languageProfileId
        // The draft's language profile is added only when it has one, and validate has already
        // required it to be among the advertised profiles.
        if (languageProfileId != null) {
            body = body.withField("languageProfileId", number(languageProfileId))
        }
        // Seasons is null only when no selection was given and the lookup had no seasons field, so
        // the body then carries no seasons key.
        if (seasons != null) body = body.withField("seasons", seasons)
        val response = endpoint.postJson("/api/v3/series", ArrJsonCodec.encode(body))
        val id = decode(response.body).long("id") ?: throw invalid("Sonarr did not return a series ID")
        return ArrAddSubmission(ItemRef(serviceId, ItemKind.SERIES, RemoteId(id.toString())))
    }

    /**
     * Only the first array element is checked: an empty or non-array response, or a first item
     * without an id, yields null.
     */
    private suspend fun existing(path: String, kind: ItemKind): ItemRef? {
        val first = decodeArray(endpoint.get(path).body).firstOrNull() ?: return null
        return ItemRef(serviceId, kind, RemoteId((first.long("id") ?: return null).toString()))
    }

    /**
     * The foreign ID in the result is the one requested, not one read from the record; a missing
     * title becomes "Untitled".
     */
    private suspend fun lookup(path: String, foreignId: Long): ArrAddLookup {
        val record = decodeArray(endpoint.get(path).body)
            .firstOrNull()
            ?: throw invalid("The Arr lookup returned no matching item")
        return ArrAddLookup(
            title = record.string("title") ?: "Untitled",
            year = record.long("year")?.toInt(),
            foreignId = foreignId,
            raw = record,
        )
    }

    /**
     * The option endpoints are fetched one after another. Root folders without a path are dropped
     * and duplicate paths are collapsed.
     */
    private suspend fun options(): ArrAddOptions {
        val roots = decodeArray(endpoint.get("/api/v3/rootfolder").body)
            .mapNotNull { it.string("path") }
            .distinct()
        val quality = decodeArray(endpoint.get("/api/v3/qualityprofile").body).choices()
        val tags = decodeArray(endpoint.get("/api/v3/tag").body).choices("label")
        // A missing language profile endpoint means the instance does not offer them.
        val languageResult = if (product == ArrAddProduct.SONARR) {
            try {
                // The Boolean records whether the endpoint answered, so validate can reject any
                // language profile ID when it did not.
                decodeArray(endpoint.get("/api/v3/languageprofile").body).choices() to true
            } catch (error: DiscoveryServiceException) {
                if (error.failure.kind == FailureKind.NOT_FOUND) emptyList<ArrAddChoice>() to false else throw error
            }
        } else emptyList<ArrAddChoice>() to false
        // The default availability is optional; any failure leaves it unset.
        val availability = if (product == ArrAddProduct.RADARR) {
            runCatching { decode(endpoint.get("/api/v3/config/mediamanagement").body).string("minimumAvailability") }
                .getOrNull()
        } else null
        return ArrAddOptions(
            rootFolders = roots,
            qualityProfiles = quality,
            languageProfiles = languageResult.first,
            languageProfilesAdvertised = languageResult.second,
            tags = tags,
            minimumAvailability = availability,
        )
    }

    /**
     * Every choice must come from these options: the root must equal a listed path exactly, and
     * the quality profile and every tag must match a listed id.
     */
    private fun ArrAddOptions.validate(
        root: String,
        qualityProfileId: Long,
        languageProfileId: Long?,
        tags: Set<Long>,
    ) {
        require(root in rootFolders) { "Select a root folder returned by this Arr instance" }
        require(qualityProfiles.any { it.id == qualityProfileId }) { "Select a quality profile returned by this Arr instance" }
        // A null language profile always passes; a non-null one needs the profiles to be
        // advertised and a matching id.
        require(
            languageProfileId == null ||
                (languageProfilesAdvertised && languageProfiles.any { it.id == languageProfileId }),
        ) { "Select a language profile returned by this Sonarr instance" }
        // An empty tag set passes.
        require(tags.all { candidate -> this@validate.tags.any { it.id == candidate } }) {
            "Select only tags returned by this Arr instance"
        }
    }

    /**
     * Entries missing either the id or the named text field are dropped rather than failing.
     */
    private fun List<ArrJson.Object>.choices(name: String = "name") =
        mapNotNull { value -> ArrAddChoice(value.long("id") ?: return@mapNotNull null, value.string(name) ?: return@mapNotNull null) }

    /**
     * Codec errors and non-object results are both reported as PARSE failures.
     */
    private fun decode(source: String): ArrJson.Object =
        try {
            ArrJsonCodec.decode(source) as? ArrJson.Object ?: throw invalid("Arr returned an invalid object")
        } catch (error: IllegalArgumentException) {
            throw invalid("Arr returned invalid JSON")
        }

    /**
     * A top-level value that is not an array yields an empty list instead of an error, and
     * non-object elements are skipped. Callers then see "nothing found" in existing and "no
     * matching item" in lookup.
     */
    private fun decodeArray(source: String): List<ArrJson.Object> =
        try {
            when (val value = ArrJsonCodec.decode(source)) {
                is ArrJson.Array -> value.values.filterIsInstance<ArrJson.Object>()
                else -> emptyList()
            }
        } catch (error: IllegalArgumentException) {
            throw invalid("Arr returned invalid JSON")
        }

    private fun invalid(message: String) =
        DiscoveryServiceException(ServiceFailure(FailureKind.PARSE, message))
}
