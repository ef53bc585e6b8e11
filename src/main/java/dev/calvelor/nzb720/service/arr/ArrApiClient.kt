/*
 * Builds and runs the HTTP calls of a Radarr or Sonarr style `/api/v3` API for one connection, and
 * returns every outcome as an `ArrApiResult`. Public methods check their arguments, choose a
 * resource and query by product and item kind, and then call `decodeObject`, `decodeArray`,
 * `mutateObject` or `requestUnit`. All of these go through `requestJson`, which encodes the body,
 * sends it through the endpoint-bound transport, turns non-2xx statuses into failures, reads the
 * body on the IO dispatcher and parses JSON. `decode` then applies a typed decoder and turns
 * decoder exceptions into PARSE failures. Edits that change one field (move, monitor, tag changes)
 * first GET the current server object, change fields on it, and PUT the whole object back.
 */
package dev.calvelor.nzb720.service.arr

import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.ServiceFailure
import dev.calvelor.nzb720.core.network.BoundedResponseTooLargeException
import dev.calvelor.nzb720.core.network.EndpointBoundTransport
import dev.calvelor.nzb720.core.network.HttpFailureMapper
import dev.calvelor.nzb720.core.network.HttpMethod
import dev.calvelor.nzb720.core.network.TransportRequest
import dev.calvelor.nzb720.core.network.TransportResult
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Client for the Radarr/Sonarr v3 API of one connection. Every call builds its request from the
// connection's service and endpoint identifiers and runs it through the endpoint-bound transport.
public class ArrApiClient(
    public val connection: ArrConnection,
    private val transport: EndpointBoundTransport,
    private val clock: Clock = Clock.systemUTC(),
) {
    /**
     * Any failure passes through unchanged. On success, `decodeStatus` turns the JSON into the
     * typed status.
     */
    public suspend fun systemStatus(): ArrApiResult<ArrSystemStatus> =
        decodeObject({ value -> decodeStatus(value) }, "system/status")

    /** Reads the system status and the optional host, naming and media management configuration. */
    public suspend fun discoverConfiguration(): ArrApiResult<ArrConfiguration> {
        // Status comes first, and any failure stops the sequence. Each optional config call below
        // also stops the sequence on a failure, except a 404, which `optionalObject` turns into a
        // null value.
        val status = systemStatus()
        if (status is ArrApiResult.Failure) return status
        val host = optionalObject("config/host")
        if (host is ArrApiResult.Failure) return host
        val naming = optionalObject("config/naming")
        if (naming is ArrApiResult.Failure) return naming
        val media = optionalObject("config/mediamanagement")
        if (media is ArrApiResult.Failure) return media
        // These casts cannot fail, because each failure already returned above. The status code
        // and headers of the result come from the status call, not from the config calls.
        val success = status as ArrApiResult.Success
        return ArrApiResult.Success(
            ArrConfiguration(
                status = success.value,
                host = (host as ArrApiResult.Success).value,
                naming = (naming as ArrApiResult.Success).value,
                mediaManagement = (media as ArrApiResult.Success).value,
            ),
            success.statusCode,
            success.headers,
        )
    }

    /**
     * Picks the list by product and wraps each entry. The product check inside `movies` and
     * `series` always passes here, because the branch already matched the product.
     */
    public suspend fun library(): ArrApiResult<List<ArrLibraryItem>> = when (connection.product) {
        ArrProduct.RADARR -> movies().map { items -> items.map(ArrLibraryItem::MovieItem) }
        ArrProduct.SONARR -> series().map { items -> items.map(ArrLibraryItem::SeriesItem) }
    }

    /**
     * On a Sonarr connection `requireProduct` returns an UNSUPPORTED failure without sending any
     * request. The same holds for every Radarr-only or Sonarr-only method below.
     */
    public suspend fun movies(): ArrApiResult<List<ArrMovie>> = requireProduct(ArrProduct.RADARR) {
        decodeArray(ArrDecoders::movies, "movie")
    }

    public suspend fun movie(id: Long): ArrApiResult<ArrMovie> = requireProduct(ArrProduct.RADARR) {
        decodeObject(ArrDecoders::movie, "movie/$id")
    }

    public suspend fun series(): ArrApiResult<List<ArrSeries>> = requireProduct(ArrProduct.SONARR) {
        decodeArray(ArrDecoders::series, "series")
    }

    public suspend fun seriesItem(id: Long): ArrApiResult<ArrSeries> = requireProduct(ArrProduct.SONARR) {
        decodeObject(ArrDecoders::seriesItem, "series/$id")
    }

    public suspend fun episodes(seriesId: Long? = null): ArrApiResult<List<ArrEpisode>> =
        requireProduct(ArrProduct.SONARR) {
            // A null `seriesId` is dropped by `apiPath`, so the request becomes plain
            // `/api/v3/episode`. With `seriesId` 7 it becomes `/api/v3/episode?seriesId=7`.
            decodeArray(ArrDecoders::episodes, "episode", mapOf("seriesId" to seriesId?.toString()))
        }

    public suspend fun episode(id: Long): ArrApiResult<ArrEpisode> = requireProduct(ArrProduct.SONARR) {
        decodeObject(ArrDecoders::episode, "episode/$id")
    }

    /**
     * No product gate applies here. `objectRecords` accepts either a bare array or an object with
     * a `records` array.
     */
    public suspend fun calendar(query: ArrCalendarQuery): ArrApiResult<List<ArrJson.Object>> =
        decodeArray(
            ::objectRecords,
            "calendar",
            mapOf(
                "start" to query.start.toString(),
                "end" to query.end.toString(),
                "unmonitored" to query.includeUnmonitored.toString(),
            ),
        )

    public suspend fun queue(page: Int = 1, pageSize: Int = 100): ArrApiResult<ArrPage<ArrQueueItem>> {
        // `require` throws `IllegalArgumentException` straight to the caller for a bad page. It is
        // not turned into a failure result.
        requirePage(page, pageSize)
        return decodeObject(
            ArrDecoders::queue,
            "queue",
            mapOf("page" to page.toString(), "pageSize" to pageSize.toString()),
        )
    }

    /**
     * The event-type and download-id filters run on the client, after the page is fetched. A page
     * can therefore hold fewer records than `pageSize`, while the paging fields stay as the server
     * sent them. For example, `itemId` 5 on Radarr gives
     * `/api/v3/history/movie?movieId=5&page=1&pageSize=100&includeDetails=true`.
     */
    public suspend fun history(filter: ArrHistoryFilter = ArrHistoryFilter()): ArrApiResult<ArrPage<ArrHistoryRecord>> =
        decodeObject(
            ArrDecoders::history,
            historyResource(filter.itemId),
            mapOf(
                "page" to filter.page.toString(),
                "pageSize" to filter.pageSize.toString(),
                "includeDetails" to "true",
            ),
        ).filterPage { record ->
            (filter.eventTypes.isEmpty() || record.eventType in filter.eventTypes) &&
                (filter.downloadId == null || record.downloadId == filter.downloadId)
        }

    /**
     * This overload builds the reference with this connection's service id, so the service check
     * in the other overload always passes.
     */
    public suspend fun historyFor(
        kind: ItemKind,
        remoteId: RemoteId,
        page: Int = 1,
        pageSize: Int = 100,
        eventTypes: Set<String> = emptySet(),
    ): ArrApiResult<ArrPage<ArrHistoryRecord>> = historyFor(
        ItemRef(connection.serviceId, kind, remoteId),
        page,
        pageSize,
        eventTypes,
    )

    public suspend fun historyFor(
        item: ItemRef,
        page: Int = 1,
        pageSize: Int = 100,
        eventTypes: Set<String> = emptySet(),
    ): ArrApiResult<ArrPage<ArrHistoryRecord>> {
        // A reference from another service throws `IllegalArgumentException` instead of returning
        // a failure.
        require(item.serviceId == connection.serviceId) { "History item belongs to another service" }
        // This check runs before `requirePage`. An unsupported kind therefore returns a failure
        // even when the page arguments would have thrown.
        if (!itemKindSupported(item.kind)) {
            return unsupported("History is only available for movie, series, and episode items")
        }
        requirePage(page, pageSize)
        val result = when (connection.product to item.kind) {
            // Movie history uses the general history resource with a `movieIds` filter, newest
            // first. The final filter still drops records of other movies.
            ArrProduct.RADARR to ItemKind.MOVIE -> decodeObject(
                ArrDecoders::history,
                "history",
                mapOf(
                    "page" to page.toString(),
                    "pageSize" to pageSize.toString(),
                    "sortKey" to "date",
                    "sortDirection" to "descending",
                    "includeMovie" to "true",
                    "movieIds" to item.remoteId.value,
                ),
            )
            // Series history is already limited to the series by the server, so the final filter
            // does not check ownership for this branch.
            ArrProduct.SONARR to ItemKind.SERIES -> decodeObject(
                ArrDecoders::history,
                "history/series",
                mapOf(
                    "seriesId" to item.remoteId.value,
                    "includeSeries" to "true",
                    "includeEpisode" to "true",
                    "page" to page.toString(),
                    "pageSize" to pageSize.toString(),
                ),
            )
            ArrProduct.SONARR to ItemKind.EPISODE -> {
                // The newer episode-scoped history request is tried first.
                val modern = decodeObject(
                    ArrDecoders::history,
                    "history",
                    mapOf(
                        "episodeId" to item.remoteId.value,
                        "includeSeries" to "true",
                        "includeEpisode" to "true",
                        "page" to page.toString(),
                        "pageSize" to pageSize.toString(),
                    ),
                )
                // Only these client-error statuses trigger the fallback. Transport failures, and
                // failures whose status is not in the set, are returned as they are.
                if (modern is ArrApiResult.Failure && modern.failure.statusCode in setOf(400, 404, 405, 422)) {
                    // The fallback needs the episode's parent series id. Without it, the method
                    // returns UNSUPPORTED instead of guessing.
                    val seriesId = item.parentId ?: return unsupported(
                        "This older Sonarr needs the local series id for episode history fallback",
                    )
                    // The fallback fetches the whole series page. The `belongsTo` filter below
                    // then keeps only the records of the requested episode, so the page can come
                    // back short.
                    decodeObject(
                        ArrDecoders::history,
                        "history/series",
                        mapOf(
                            "seriesId" to seriesId.value,
                            "includeSeries" to "true",
                            "includeEpisode" to "true",
                            "page" to page.toString(),
                            "pageSize" to pageSize.toString(),
                        ),
                    )
                } else modern
            }
            else -> return unsupported("History is unavailable for this item")
        }
        // Sonarr series history is already scoped to the series; other responses keep only the records
        // of the requested item. The caller's event-type filter is applied on top.
        return result.filterPage { record ->
            val serverScoped = connection.product == ArrProduct.SONARR && item.kind == ItemKind.SERIES
            (serverScoped || record.belongsTo(item.kind, item.remoteId.value)) &&
                (eventTypes.isEmpty() || record.eventType in eventTypes)
        }
    }

    /**
     * A blank term throws. Otherwise the term is percent-encoded into `movie/lookup?term=…` or
     * `series/lookup?term=…`.
     */
    public suspend fun lookup(term: String): ArrApiResult<List<ArrJson.Object>> {
        require(term.isNotBlank()) { "Lookup term cannot be blank" }
        // The lookup shape is product-specific, so results are returned as raw objects.
        return decodeArray(::objectRecords, "${libraryResource()}/lookup", mapOf("term" to term))
    }

    /**
     * Same paging rules as `queue`. The page is decoded as the server sends it, with no client
     * filter.
     */
    public suspend fun blocklist(page: Int = 1, pageSize: Int = 100): ArrApiResult<ArrPage<ArrBlocklistItem>> {
        requirePage(page, pageSize)
        return decodeObject(
            ArrDecoders::blocklist,
            "blocklist",
            mapOf("page" to page.toString(), "pageSize" to pageSize.toString()),
        )
    }

    /**
     * `tag` is fetched on every product.
     */
    public suspend fun tags(): ArrApiResult<List<ArrTag>> = decodeArray(ArrDecoders::tags, "tag")

    /**
     * Only `label` is sent. The server's reply object is decoded through the list decoder by
     * `decodeTag`.
     */
    public suspend fun createTag(label: String): ArrApiResult<ArrTag> {
        require(label.isNotBlank()) { "Tag label cannot be blank" }
        return mutateObject(HttpMethod.POST, "tag", ArrJson.Object(mapOf("label" to ArrJson.StringValue(label))), ::decodeTag)
    }

    /**
     * The path id is also written into the body, so the two always agree. A negative id or a blank
     * label throws before any request.
     */
    public suspend fun editTag(id: Long, label: String): ArrApiResult<ArrTag> {
        require(id >= 0L) { "Tag id cannot be negative" }
        require(label.isNotBlank()) { "Tag label cannot be blank" }
        return mutateObject(
            HttpMethod.PUT,
            "tag/$id",
            ArrJson.Object(mapOf("id" to number(id), "label" to ArrJson.StringValue(label))),
            ::decodeTag,
        )
    }

    /**
     * The response body is parsed but then discarded. Success carries `Unit` with the server's
     * status and headers.
     */
    public suspend fun deleteTag(id: Long): ArrApiResult<Unit> = delete("tag/$id")

    public suspend fun qualityProfiles(): ArrApiResult<List<ArrQualityProfile>> =
        decodeArray(ArrDecoders::qualityProfiles, "qualityprofile")

    /**
     * A profile without a readable numeric `id` returns a PARSE failure and sends nothing.
     */
    public suspend fun updateQualityProfile(profile: ArrJson.Object): ArrApiResult<ArrJson.Object> {
        val id = profile.long("id") ?: return invalid("Quality profile has no id")
        // The profile object is sent back unchanged as the complete server object.
        return mutateObject(HttpMethod.PUT, "qualityprofile/$id", profile, ::asObject)
    }

    /**
     * Language profiles exist only on Sonarr connections here, and they share the editable-profile
     * decoder with custom formats.
     */
    public suspend fun languageProfiles(): ArrApiResult<List<ArrEditableProfile>> =
        requireProduct(ArrProduct.SONARR) {
            decodeArray(ArrDecoders::editableProfiles, "languageprofile")
        }

    public suspend fun updateLanguageProfile(profile: ArrJson.Object): ArrApiResult<ArrJson.Object> =
        requireProduct(ArrProduct.SONARR) {
            // The `return@requireProduct` inside the string template leaves the lambda with a
            // PARSE failure before `mutateObject` runs.
            mutateObject(
                HttpMethod.PUT,
                "languageprofile/${profile.long("id") ?: return@requireProduct invalid("Language profile has no id")}",
                profile,
                ::asObject,
            )
        }

    /**
     * Custom formats are fetched on every product.
     */
    public suspend fun customFormats(): ArrApiResult<List<ArrEditableProfile>> =
        decodeArray(ArrDecoders::editableProfiles, "customformat")

    /**
     * A blank name throws. The body keeps the order name, rename flag, then specifications.
     */
    public suspend fun createCustomFormat(name: String): ArrApiResult<ArrEditableProfile> {
        require(name.isNotBlank()) { "Custom format name cannot be blank" }
        // A new format starts without any specifications.
        return mutateObject(
            HttpMethod.POST,
            "customformat",
            ArrJson.Object(
                linkedMapOf(
                    "name" to ArrJson.StringValue(name),
                    "includeCustomFormatWhenRenaming" to ArrJson.BooleanValue(false),
                    "specifications" to ArrJson.Array(emptyList()),
                ),
            ),
            { value -> ArrDecoders.editableProfiles(ArrJson.Array(listOf(value))).single() },
        )
    }

    /**
     * Same rule as quality profiles: a missing `id` returns a PARSE failure, and the object is PUT
     * whole.
     */
    public suspend fun updateCustomFormat(profile: ArrJson.Object): ArrApiResult<ArrJson.Object> {
        val id = profile.long("id") ?: return invalid("Custom format has no id")
        return mutateObject(HttpMethod.PUT, "customformat/$id", profile, ::asObject)
    }

    public suspend fun deleteCustomFormat(id: Long): ArrApiResult<Unit> = delete("customformat/$id")

    public suspend fun rootFolders(): ArrApiResult<List<ArrRootFolder>> =
        decodeArray(ArrDecoders::rootFolders, "rootfolder")

    /**
     * The path is sent exactly as given, without trimming. Only a blank path is rejected.
     */
    public suspend fun createRootFolder(path: String): ArrApiResult<ArrRootFolder> {
        require(path.isNotBlank()) { "Root folder path cannot be blank" }
        return mutateObject(HttpMethod.POST, "rootfolder", ArrJson.Object(mapOf("path" to ArrJson.StringValue(path))), ::decodeRootFolder)
    }

    /**
     * The folder object's own `id` picks the resource, and the reply goes through
     * `decodeRootFolder`.
     */
    public suspend fun updateRootFolder(folder: ArrJson.Object): ArrApiResult<ArrRootFolder> {
        val id = folder.long("id") ?: return invalid("Root folder has no id")
        return mutateObject(HttpMethod.PUT, "rootfolder/$id", folder, ::decodeRootFolder)
    }

    public suspend fun deleteRootFolder(id: Long): ArrApiResult<Unit> = delete("rootfolder/$id")

    /**
     * Collections are available only on Radarr connections.
     */
    public suspend fun collections(): ArrApiResult<List<ArrCollection>> =
        requireProduct(ArrProduct.RADARR) { decodeArray(ArrDecoders::collections, "collection") }

    /**
     * The body comes from the `ArrCollectionRequest.toJson` extension below.
     */
    public suspend fun createCollection(request: ArrCollectionRequest): ArrApiResult<ArrCollection> =
        requireProduct(ArrProduct.RADARR) {
            mutateObject(HttpMethod.POST, "collection", request.toJson(), ::decodeCollection)
        }

    /**
     * The path id overwrites any `id` field already in the object.
     */
    public suspend fun updateCollection(id: Long, collection: ArrJson.Object): ArrApiResult<ArrCollection> =
        requireProduct(ArrProduct.RADARR) {
            mutateObject(
                HttpMethod.PUT,
                "collection/$id",
                collection.withField("id", number(id)),
                ::decodeCollection,
            )
        }

    public suspend fun deleteCollection(id: Long): ArrApiResult<Unit> =
        requireProduct(ArrProduct.RADARR) { delete("collection/$id") }

    /**
     * Posts to `movie` or `series`. The body's `addOptions` key depends on the product.
     */
    public suspend fun addMedia(request: ArrMediaRequest): ArrApiResult<ArrJson.Object> =
        mutateObject(HttpMethod.POST, libraryResource(), request.toJson(connection.product), ::asObject)

    /**
     * Forces `id` in the body to match the path, for the product's library resource.
     */
    public suspend fun editMedia(id: Long, update: ArrJson.Object): ArrApiResult<ArrJson.Object> =
        mutateObject(HttpMethod.PUT, "${libraryResource()}/$id", update.withField("id", number(id)), ::asObject)

    /**
     * Sonarr only. It follows the same id rule as `editMedia`, but on `episode/{id}`.
     */
    public suspend fun editEpisode(id: Long, update: ArrJson.Object): ArrApiResult<ArrJson.Object> =
        requireProduct(ArrProduct.SONARR) {
            mutateObject(HttpMethod.PUT, "episode/$id", update.withField("id", number(id)), ::asObject)
        }

    public suspend fun deleteMedia(
        kind: ItemKind,
        id: Long,
        deleteFiles: Boolean = false,
        addImportExclusion: Boolean = false,
    ): ArrApiResult<Unit> {
        // The kind must match the product, so a Radarr series or a Sonarr episode returns
        // UNSUPPORTED. By default both query flags are sent as `false`.
        if (!isPrimaryLibraryKind(kind)) return unsupported("Only a Radarr movie or Sonarr series can use the library delete resource")
        return delete("${libraryResource()}/$id", mapOf(
            "deleteFiles" to deleteFiles.toString(),
            "addImportExclusion" to addImportExclusion.toString(),
        ))
    }

    /** Moves a movie or series by changing its rootFolderPath; moveFiles tells the server whether to move the files. */
    public suspend fun moveMedia(
        kind: ItemKind,
        id: Long,
        destinationPath: String,
        moveFiles: Boolean,
    ): ArrApiResult<ArrJson.Object> {
        // The kind must match the product, as in `deleteMedia`.
        if (!isPrimaryLibraryKind(kind)) return unsupported("Only a Radarr movie or Sonarr series has a reviewed move resource")
        // Unlike `manualImport`, a bad path returns a PARSE failure instead of throwing. The 1,024
        // limit applies to the untrimmed string, and the blank check means the trimmed path is
        // never empty.
        if (destinationPath.isBlank() || destinationPath.length > 1_024 || destinationPath.any { it.isISOControl() }) {
            return invalid("Destination root folder is invalid")
        }
        // The product always matches here, because `isPrimaryLibraryKind` passed. Only the raw
        // object is kept, and it becomes the body of the PUT.
        val current = when (connection.product) {
            ArrProduct.RADARR -> movie(id).map { it.raw }
            ArrProduct.SONARR -> seriesItem(id).map { it.raw }
        }
        if (current is ArrApiResult.Failure) return current
        // For example, `"  /data/movies "` is sent as `"/data/movies"`, together with the path id.
        val body = (current as ArrApiResult.Success).value
            .withField("id", number(id))
            .withField("rootFolderPath", ArrJson.StringValue(destinationPath.trim()))
        // `moveFiles` travels as a query flag. The body carries the new `rootFolderPath`.
        return mutateObject(
            HttpMethod.PUT,
            "${libraryResource()}/$id",
            body,
            ::asObject,
            mapOf("moveFiles" to moveFiles.toString()),
        )
    }

    /** Starts the server's rename command for a movie or series. */
    public suspend fun renameFiles(kind: ItemKind, id: Long): ArrApiResult<ArrCommand> = when (connection.product to kind) {
        // Radarr takes an array of movie ids, while Sonarr takes a single series id.
        ArrProduct.RADARR to ItemKind.MOVIE -> sendCommand(
            ArrCommandRequest("RenameMovie", mapOf("movieIds" to ArrJson.Array(listOf(number(id))))),
        )
        // Any other product and kind pair, such as a Sonarr episode, falls to the UNSUPPORTED
        // branch.
        ArrProduct.SONARR to ItemKind.SERIES -> sendCommand(
            ArrCommandRequest("RenameSeries", mapOf("seriesId" to number(id))),
        )
        else -> unsupported("Rename files is available only for Radarr movies and Sonarr series")
    }

    /**
     * Each branch reads the current object, sets `monitored` on its raw JSON, and PUTs the whole
     * object back. A failed read is returned without a write.
     */
    public suspend fun setMonitored(kind: ItemKind, id: Long, monitored: Boolean): ArrApiResult<ArrJson.Object> =
        when (connection.product to kind) {
            ArrProduct.RADARR to ItemKind.MOVIE -> movie(id).let { result ->
                if (result is ArrApiResult.Failure) result
                else editMedia(id, (result as ArrApiResult.Success).value.raw.withField("monitored", ArrJson.BooleanValue(monitored)))
            }
            // Series go through `editMedia`, which resolves to `series/{id}` on Sonarr.
            ArrProduct.SONARR to ItemKind.SERIES -> seriesItem(id).let { result ->
                if (result is ArrApiResult.Failure) result
                else editMedia(id, (result as ArrApiResult.Success).value.raw.withField("monitored", ArrJson.BooleanValue(monitored)))
            }
            // Episodes are written through `editEpisode`, not the library resource.
            ArrProduct.SONARR to ItemKind.EPISODE -> episode(id).let { result ->
                if (result is ArrApiResult.Failure) result
                else editEpisode(id, (result as ArrApiResult.Success).value.raw.withField("monitored", ArrJson.BooleanValue(monitored)))
            }
            else -> unsupported("Monitoring is unavailable for this item")
        }

    /** Reads manual-import candidates for a folder on the server. */
    public suspend fun manualImport(
        folder: String,
        filterExistingFiles: Boolean = true,
    ): ArrApiResult<List<ArrManualImportCandidate>> {
        // Throws `IllegalArgumentException` for a blank folder, a folder over 1,024 characters or
        // one with control characters. The folder is percent-encoded into the query, so `/dl/a b`
        // is sent as `%2Fdl%2Fa%20b`.
        require(folder.isNotBlank() && folder.length <= 1_024 && folder.none(Char::isISOControl)) { "Manual import folder is invalid" }
        return decodeArray(
            ArrDecoders::manualImports,
            "manualimport",
            mapOf("folder" to folder, "filterExistingFiles" to filterExistingFiles.toString()),
        )
    }

    /** Submits the raw server rows of the selected candidates as a ManualImport command. */
    public suspend fun submitManualImport(candidates: List<ArrManualImportCandidate>): ArrApiResult<ArrCommand> {
        // An empty selection throws. The candidates' raw server rows become the `files` argument
        // unchanged.
        require(candidates.isNotEmpty()) { "Select at least one manual import candidate" }
        return sendCommand(
            ArrCommandRequest(
                "ManualImport",
                mapOf("files" to ArrJson.Array(candidates.map { it.raw })),
            ),
        )
    }

    /** Fetches exact movies, applies only the requested tag delta, and PUTs each resulting object once. */
    public suspend fun updateMovieTags(
        movieIds: Collection<Long>,
        add: Set<Long>,
        remove: Set<Long>,
    ): ArrApiResult<List<ArrJson.Object>> = requireProduct(ArrProduct.RADARR) {
        // These are the saved objects, in the order the distinct ids were processed.
        val updated = mutableListOf<ArrJson.Object>()
        // Duplicate ids are processed once. Each id gets its own GET then PUT, and the loop stops
        // at the first failure. Movies saved before that failure stay changed on the server.
        for (id in movieIds.distinct()) {
            when (val current = movie(id)) {
                is ArrApiResult.Failure -> return@requireProduct current
                is ArrApiResult.Success -> {
                    val raw = current.value.raw
                    // Every tag must be a JSON number that parses as a Long. Anything else, or a
                    // missing `tags` array, ends the whole call with a PARSE failure.
                    val existing = raw.arrayValue("tags")?.values?.map { value ->
                        value as? ArrJson.NumberValue ?: return@requireProduct invalid("Movie tag is unsupported")
                        value.raw.toLongOrNull() ?: return@requireProduct invalid("Movie tag is unsupported")
                    } ?: return@requireProduct invalid("Movie has no server tag list")
                    // Removal happens before addition, so an id in both sets ends up present. For
                    // example, existing `[3,1,5]` with remove `{5}` and add `{2}` gives `[1,2,3]`.
                    // The sorted set also drops duplicates.
                    val next = (existing.filterNot(remove::contains) + add).toSortedSet()
                    val body = raw.withField("tags", ArrJson.Array(next.map { number(it) }))
                    when (val saved = mutateObject(HttpMethod.PUT, "movie/$id", body, ::asObject)) {
                        is ArrApiResult.Failure -> return@requireProduct saved
                        is ArrApiResult.Success -> updated += saved.value
                    }
                }
            }
        }
        // This result is built locally, so the status is always 200 and the headers are empty, not
        // taken from any one response.
        ArrApiResult.Success(updated, 200, emptyMap())
    }

    /**
     * The query key depends on the product and kind. The id text is passed on as it is, without a
     * numeric check.
     */
    public suspend fun interactiveSearch(kind: ItemKind, remoteId: RemoteId): ArrApiResult<List<ArrRelease>> {
        val key = when (connection.product to kind) {
            ArrProduct.RADARR to ItemKind.MOVIE -> "movieId"
            ArrProduct.SONARR to ItemKind.SERIES -> "seriesId"
            ArrProduct.SONARR to ItemKind.EPISODE -> "episodeId"
            else -> return unsupported("Interactive release search is unavailable for this item")
        }
        return decodeArray(ArrDecoders::releases, "release", mapOf(key to remoteId.value))
    }

    /**
     * The body is the release's raw JSON as decoded earlier.
     */
    public suspend fun grabRelease(release: ArrRelease): ArrApiResult<ArrJson.Object> =
        // The release's raw server object is submitted unchanged; a non-object response is rejected.
        mutateObject(HttpMethod.POST, "release", release.raw, ::asObject)

    /**
     * Lists the commands known to the server.
     */
    public suspend fun commands(): ArrApiResult<List<ArrCommand>> = decodeArray(ArrDecoders::commands, "command")
    /**
     * Fetches one command by id through the same command decoder.
     */
    public suspend fun command(id: Long): ArrApiResult<ArrCommand> = decodeObject(ArrDecoders::command, "command/$id")

    /**
     * The `name` pair is added last, so it replaces any `name` key in the arguments.
     */
    public suspend fun sendCommand(request: ArrCommandRequest): ArrApiResult<ArrCommand> =
        mutateObject(
            HttpMethod.POST,
            "command",
            ArrJson.Object(request.arguments + ("name" to ArrJson.StringValue(request.name))),
            ArrDecoders::command,
        )

    /**
     * `ids` and `number` throw `ArrJsonException` for a non-numeric `remoteId`. This happens
     * outside `decode`, so the exception reaches the caller before any request.
     */
    public suspend fun automaticSearch(kind: ItemKind, remoteId: RemoteId): ArrApiResult<ArrCommand> {
        val request = when (connection.product to kind) {
            ArrProduct.RADARR to ItemKind.MOVIE -> ArrCommandRequest("MoviesSearch", mapOf("movieIds" to ids(remoteId.value)))
            ArrProduct.SONARR to ItemKind.SERIES -> ArrCommandRequest("SeriesSearch", mapOf("seriesId" to number(remoteId.value)))
            ArrProduct.SONARR to ItemKind.EPISODE -> ArrCommandRequest("EpisodeSearch", mapOf("episodeIds" to ids(remoteId.value)))
            else -> return unsupported("Automatic search is unavailable for this item")
        }
        return sendCommand(request)
    }

    /**
     * Any product other than Radarr gets the episode variant of the command.
     */
    public suspend fun searchMissing(): ArrApiResult<ArrCommand> =
        sendCommand(
            ArrCommandRequest(if (connection.product == ArrProduct.RADARR) "MissingMoviesSearch" else "MissingEpisodeSearch"),
        )

    /**
     * A non-null empty object is sent, so the request carries a JSON `{}` body with its
     * Content-Type header.
     */
    public suspend fun grabQueueItem(id: Long): ArrApiResult<ArrJson.Object> =
        // The response object is returned as the server sent it.
        mutateObject(HttpMethod.POST, "queue/grab/$id", ArrJson.Object(emptyMap()), ::asObject)

    /** Always sends both removal flags. */
    public suspend fun removeQueueItem(id: Long, removal: ArrQueueRemoval = ArrQueueRemoval()): ArrApiResult<Unit> =
        delete(
            "queue/$id",
            mapOf(
                "removeFromClient" to removal.removeFromClient.toString(),
                "blocklist" to removal.blocklist.toString(),
            ),
        )

    /**
     * An empty id list throws. The ids and both flags go in a JSON body of a DELETE, not in the
     * query.
     */
    public suspend fun removeQueueItems(ids: Collection<Long>, removal: ArrQueueRemoval = ArrQueueRemoval()): ArrApiResult<Unit> {
        require(ids.isNotEmpty()) { "At least one queue id is required" }
        return requestUnit(
            HttpMethod.DELETE,
            "queue/bulk",
            ArrJson.Object(mapOf(
                "ids" to ArrJson.Array(ids.map { number(it) }),
                "removeFromClient" to ArrJson.BooleanValue(removal.removeFromClient),
                "blocklist" to ArrJson.BooleanValue(removal.blocklist),
            )),
        )
    }

    /**
     * Deletes a blocklist entry by id, with no query flags.
     */
    public suspend fun deleteBlocklistItem(id: Long): ArrApiResult<Unit> = delete("blocklist/$id")

    /**
     * A success whose value is not an object, including an empty body decoded as `Null`, becomes a
     * PARSE failure. Only a NOT_FOUND failure is turned into a null success. Every other failure
     * passes through.
     */
    private suspend fun optionalObject(resource: String): ArrApiResult<ArrJson.Object?> {
        return when (val result = requestJson(HttpMethod.GET, resource, null, emptyMap())) {
            is ArrApiResult.Success -> ArrApiResult.Success(
                result.value as? ArrJson.Object ?: return ArrApiResult.Failure(parseFailure("Expected object response")),
                result.statusCode,
                result.headers,
            )
            is ArrApiResult.Failure -> if (result.failure.kind == FailureKind.NOT_FOUND) {
                // A missing configuration resource is reported as absent instead of as a failure.
                ArrApiResult.Success(null, 404, emptyMap())
            } else ArrApiResult.Failure(result.failure)
        }
    }

    /**
     * Its body is the same as `decodeArray`. The two differ only in name, and the decoder decides
     * the shape it expects.
     */
    private suspend fun <T> decodeObject(
        decoder: (ArrJson) -> T,
        resource: String,
        query: Map<String, String?> = emptyMap(),
    ): ArrApiResult<T> = decode(requestJson(HttpMethod.GET, resource, null, query), decoder)

    /**
     * Sends a GET with no body. Whether an array is required is up to `decoder`.
     */
    private suspend fun <T> decodeArray(
        decoder: (ArrJson) -> T,
        resource: String,
        query: Map<String, String?> = emptyMap(),
    ): ArrApiResult<T> = decode(requestJson(HttpMethod.GET, resource, null, query), decoder)

    /**
     * Used for POST and PUT with a body. The query is used only by `moveMedia`.
     */
    private suspend fun <T> mutateObject(
        method: HttpMethod,
        resource: String,
        body: ArrJson.Object?,
        decoder: (ArrJson) -> T,
        query: Map<String, String?> = emptyMap(),
    ): ArrApiResult<T> = decode(requestJson(method, resource, body, query), decoder)

    /**
     * The response is still parsed by `requestJson`, so a malformed non-empty body on a DELETE
     * gives a PARSE failure even though the value is discarded.
     */
    private suspend fun requestUnit(
        method: HttpMethod,
        resource: String,
        body: ArrJson.Object? = null,
        query: Map<String, String?> = emptyMap(),
    ): ArrApiResult<Unit> = when (val result = requestJson(method, resource, body, query)) {
        is ArrApiResult.Success -> ArrApiResult.Success(Unit, result.statusCode, result.headers)
        is ArrApiResult.Failure -> ArrApiResult.Failure(result.failure)
    }

    /**
     * Sends a DELETE with no body, passing query flags such as `deleteFiles` or `blocklist`.
     */
    private suspend fun delete(resource: String, query: Map<String, String?> = emptyMap()): ArrApiResult<Unit> =
        requestUnit(HttpMethod.DELETE, resource, query = query)

    /**
     * Used by `systemStatus`; it hands the value to the shared decoder.
     */
    private fun decodeStatus(value: ArrJson): ArrSystemStatus = ArrDecoders.systemStatus(value)

    /**
     * Only `ArrJsonException` and `IllegalArgumentException` from the decoder become PARSE
     * failures. Any other exception propagates to the caller.
     */
    private fun <T> decode(result: ArrApiResult<ArrJson>, decoder: (ArrJson) -> T): ArrApiResult<T> = when (result) {
        is ArrApiResult.Failure -> result
        is ArrApiResult.Success -> try {
            ArrApiResult.Success(decoder(result.value), result.statusCode, result.headers)
        } catch (_: ArrJsonException) {
            ArrApiResult.Failure(parseFailure("Server returned an unexpected response"))
        } catch (_: IllegalArgumentException) {
            ArrApiResult.Failure(parseFailure("Server returned an unexpected response"))
        }
    }

    private suspend fun requestJson(
        method: HttpMethod,
        resource: String,
        body: ArrJson.Object?,
        query: Map<String, String?>,
    ): ArrApiResult<ArrJson> {
        // The encoded body is sent as UTF-8 bytes. A null body means no bytes and no Content-Type
        // header.
        val bytes = body?.let { ArrJsonCodec.encode(it).encodeToByteArray() }
        // The transport gets the service and endpoint ids together with a relative path. Building
        // the full address is left to it.
        val request = TransportRequest(
            serviceId = connection.serviceId,
            endpointId = connection.endpointId,
            method = method,
            relativePath = apiPath(resource, query),
            publicHeaders = if (bytes == null) emptyMap() else mapOf("Content-Type" to "application/json; charset=utf-8"),
            body = bytes,
        )
        // Cancellation is rethrown so coroutine cancellation is not turned into a failure result.
        // Any other exception is mapped by `HttpFailureMapper`.
        val result = try {
            transport.execute(connection.endpoint, request)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Exception) {
            return ArrApiResult.Failure(HttpFailureMapper.exception(failure))
        }
        // `use` closes the response on every path, including the early returns.
        return when (result) {
            is TransportResult.Failure -> ArrApiResult.Failure(result.failure)
            is TransportResult.Success -> result.response.use { response ->
                if (response.statusCode !in 200..299) {
                    return@use ArrApiResult.Failure(httpFailure(response.statusCode, response.headers))
                }
                val responseBytes = try {
                    // The read runs on the IO dispatcher. Its size limit shows up as
                    // `BoundedResponseTooLargeException`.
                    withContext(Dispatchers.IO) { readResponseBytes(response) }
                } catch (tooLarge: BoundedResponseTooLargeException) {
                    return@use ArrApiResult.Failure(parseFailure("Server response exceeded the safe size limit"))
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (failure: Exception) {
                    return@use ArrApiResult.Failure(HttpFailureMapper.exception(failure))
                }
                // An empty 2xx body, which is common on DELETE, becomes `ArrJson.Null` instead of
                // a parse error.
                if (responseBytes.isEmpty()) {
                    return@use ArrApiResult.Success(ArrJson.Null, response.statusCode, response.headers)
                }
                try {
                    // Kotlin's `decodeToString` replaces bad UTF-8 sequences instead of throwing,
                    // so only JSON syntax errors fail here.
                    val text = responseBytes.decodeToString()
                    ArrApiResult.Success(ArrJsonCodec.decode(text), response.statusCode, response.headers)
                } catch (_: ArrJsonException) {
                    ArrApiResult.Failure(parseFailure("Server returned malformed JSON"))
                }
            }
        }
    }

    /**
     * A query already embedded in `resource` is kept verbatim and placed first. For example,
     * `history/movie?movieId=5` with page 1 becomes `/api/v3/history/movie?movieId=5&page=1`. Null
     * map values are skipped.
     */
    private fun apiPath(resource: String, query: Map<String, String?>): String {
        val resourceParts = resource.split('?', limit = 2)
        val allQuery = buildList {
            if (resourceParts.size == 2 && resourceParts[1].isNotBlank()) add(resourceParts[1])
            // Keys and values are percent-encoded, and they keep the map's insertion order.
            query.forEach { (key, value) -> if (value != null) add("${encodeQuery(key)}=${encodeQuery(value)}") }
        }
        // With no query parts, the suffix is empty and no `?` is added.
        val suffix = allQuery.takeIf(List<String>::isNotEmpty)?.joinToString(prefix = "?", separator = "&").orEmpty()
        return "/api/v3/${resourceParts[0]}$suffix"
    }

    /**
     * The header name is matched case-insensitively, and only its first value is used. The current
     * instant comes from the injected clock.
     */
    private fun httpFailure(status: Int, headers: Map<String, List<String>>): ServiceFailure {
        val retry = headers.entries.firstOrNull { (name, _) -> name.equals("Retry-After", ignoreCase = true) }
            ?.value
            ?.firstOrNull()
        return HttpFailureMapper.status(status, retry, clock.instant())
    }

    /**
     * Every parse failure has kind PARSE and carries the given message.
     */
    private fun parseFailure(message: String): ServiceFailure = ServiceFailure(FailureKind.PARSE, message)

    /**
     * An id is embedded as a query in the resource. Without one, the general history list is used.
     */
    private fun historyResource(itemId: Long?): String = when {
        itemId == null -> "history"
        connection.product == ArrProduct.RADARR -> "history/movie?movieId=$itemId"
        else -> "history/series?seriesId=$itemId"
    }

    /**
     * Every product other than Radarr maps to `series`.
     */
    private fun libraryResource(): String = if (connection.product == ArrProduct.RADARR) "movie" else "series"
    /**
     * True only for a Radarr movie or a Sonarr series.
     */
    private fun isPrimaryLibraryKind(kind: ItemKind): Boolean =
        (connection.product == ArrProduct.RADARR && kind == ItemKind.MOVIE) ||
            (connection.product == ArrProduct.SONARR && kind == ItemKind.SERIES)

    /**
     * Lists the kinds for which `historyFor` has a request.
     */
    private fun itemKindSupported(kind: ItemKind): Boolean = when (connection.product) {
        ArrProduct.RADARR -> kind == ItemKind.MOVIE
        ArrProduct.SONARR -> kind == ItemKind.SERIES || kind == ItemKind.EPISODE
    }

    /**
     * Pages are one-based, and a page size must be 1 to 1,000. Violations throw to the caller.
     */
    private fun requirePage(page: Int, pageSize: Int) {
        require(page >= 1) { "Page is one based" }
        require(pageSize in 1..1_000) { "Page size must be in 1..1000" }
    }

    /**
     * The block runs only on a matching product. Otherwise the message names the product in lower
     * case, such as `…supported by sonarr`.
     */
    private suspend fun <T> requireProduct(product: ArrProduct, block: suspend () -> ArrApiResult<T>): ArrApiResult<T> =
        if (connection.product == product) block() else unsupported("This endpoint is not supported by ${connection.product.name.lowercase()}")

    /**
     * Builds an UNSUPPORTED failure, used for calls that don't fit the connection's product or the
     * item kind.
     */
    private fun <T> unsupported(message: String): ArrApiResult<T> = ArrApiResult.Failure(
        ServiceFailure(FailureKind.UNSUPPORTED, message),
    )

    // Rejects a server response that is not a JSON object.
    private fun asObject(value: ArrJson): ArrJson.Object = value as? ArrJson.Object ?: throw ArrJsonException("Expected object response")

    // Reports input that cannot form a valid request as a parse failure.
    private fun <T> invalid(message: String): ArrApiResult<T> = ArrApiResult.Failure(parseFailure(message))

    /**
     * Status and headers are carried over. An exception thrown by `transform` is not caught.
     */
    private fun <T, R> ArrApiResult<T>.map(transform: (T) -> R): ArrApiResult<R> = when (this) {
        is ArrApiResult.Failure -> ArrApiResult.Failure(failure)
        is ArrApiResult.Success -> ArrApiResult.Success(transform(value), statusCode, headers)
    }

    // Keeps only the page records matching the predicate; the paging fields stay as the server sent them.
    private fun ArrApiResult<ArrPage<ArrHistoryRecord>>.filterPage(
        predicate: (ArrHistoryRecord) -> Boolean,
    ): ArrApiResult<ArrPage<ArrHistoryRecord>> = when (this) {
        is ArrApiResult.Failure -> this
        is ArrApiResult.Success -> ArrApiResult.Success(
            value.copy(records = value.records.filter(predicate)),
            statusCode,
            headers,
        )
    }

    // Single-object responses are decoded with the matching list decoders.
    private fun decodeTag(value: ArrJson): ArrTag = ArrDecoders.tags(ArrJson.Array(listOf(value))).single()

    /**
     * Wraps the single reply in an array for the list decoder and takes its only entry.
     */
    private fun decodeRootFolder(value: ArrJson): ArrRootFolder = ArrDecoders.rootFolders(ArrJson.Array(listOf(value))).single()
    /**
     * Uses the same wrap-and-`single` approach for a collection reply.
     */
    private fun decodeCollection(value: ArrJson): ArrCollection =
        ArrDecoders.collections(ArrJson.Array(listOf(value))).single()
    /**
     * Accepts a bare array or an object with a `records` array. Any other shape, or any non-object
     * element, throws `ArrJsonException`, which `decode` turns into a PARSE failure.
     */
    private fun objectRecords(value: ArrJson): List<ArrJson.Object> {
        val list = when (value) {
            is ArrJson.Array -> value.values
            is ArrJson.Object -> value.arrayValue("records")?.values ?: throw ArrJsonException("Expected records")
            else -> throw ArrJsonException("Expected records")
        }
        return list.map { it as? ArrJson.Object ?: throw ArrJsonException("Expected object record") }
    }
    /**
     * Null optional fields are left out of the body. `title` and `addOptions` are always present.
     */
    private fun ArrCollectionRequest.toJson(): ArrJson.Object = ArrJson.Object(
        buildMap {
            put("title", ArrJson.StringValue(title))
            tmdbId?.let { put("tmdbId", number(it)) }
            monitored?.let { put("monitored", ArrJson.BooleanValue(it)) }
            qualityProfileId?.let { put("qualityProfileId", number(it)) }
            rootFolderPath?.let { put("rootFolderPath", ArrJson.StringValue(it)) }
            put("addOptions", ArrJson.Object(mapOf("searchForMovie" to ArrJson.BooleanValue(searchOnAdd))))
        },
    )

    // Builds the add payload; only the name of the search-on-add option differs between products.
    private fun ArrMediaRequest.toJson(product: ArrProduct): ArrJson.Object = ArrJson.Object(
        buildMap {
            // The overrides go in first, so every explicit field below, and `addOptions` in every
            // case, replaces a key of the same name.
            putAll(rawOverrides)
            // Explicit fields are applied after the raw overrides, so they take precedence.
            title?.let { put("title", ArrJson.StringValue(it)) }
            tmdbId?.let { put("tmdbId", number(it)) }
            tvdbId?.let { put("tvdbId", number(it)) }
            qualityProfileId?.let { put("qualityProfileId", number(it)) }
            rootFolderPath?.let { put("rootFolderPath", ArrJson.StringValue(it)) }
            monitored?.let { put("monitored", ArrJson.BooleanValue(it)) }
            // An empty tag list leaves the key out, so a `tags` value from the overrides survives.
            if (tags.isNotEmpty()) put("tags", ArrJson.Array(tags.map { number(it) }))
            val searchParameter = if (product == ArrProduct.RADARR) "searchForMovie" else "searchForMissingEpisodes"
            put("addOptions", ArrJson.Object(mapOf(searchParameter to ArrJson.BooleanValue(searchOnAdd))))
        },
    )

    /**
     * The helpers here don't depend on the connection.
     */
    private companion object {
        private const val MAX_RESPONSE_BYTES: Int = 4 * 1_024 * 1_024

        // Builds a one-element numeric array. A non-numeric id throws.
        private fun ids(id: String): ArrJson.Array = ArrJson.Array(listOf(number(id)))
        // The number keeps the Long's decimal text.
        private fun number(value: Long): ArrJson.NumberValue = ArrJson.NumberValue(value.toString())

        // The text is normalized through Long parsing, so `"007"` becomes `7`. Text such as `"
        // 42"` or `"4.2"` throws `ArrJsonException`.
        private fun number(value: String): ArrJson.NumberValue {
            value.toLongOrNull()?.let { return number(it) }
            throw ArrJsonException("Expected a numeric server id")
        }

        // Percent-encodes the UTF-8 bytes of a query part, leaving only RFC 3986 unreserved characters as they are.
        private fun encodeQuery(value: String): String {
            // For example, `a b/é` becomes `a%20b%2F%C3%A9`, since `é` is the two bytes C3 A9.
            val encoded = StringBuilder()
            value.encodeToByteArray().forEach { byte ->
                val code = byte.toInt() and 0xFF
                // Only ASCII letters and digits count, because the checks run on byte values.
                val alphanumeric = code in 'a'.code..'z'.code || code in 'A'.code..'Z'.code || code in '0'.code..'9'.code
                val unreserved = alphanumeric || code in listOf('-'.code, '_'.code, '.'.code, '~'.code)
                if (unreserved) {
                    encoded.append(code.toChar())
                } else {
                    // Writes `%`, then the high and low nibbles as uppercase hex, so `/` (0x2F)
                    // becomes `%2F`.
                    encoded.append('%'); encoded.append("0123456789ABCDEF"[code ushr 4]); encoded.append("0123456789ABCDEF"[code and 0x0F])
                }
            }
            return encoded.toString()
        }
    }
}
