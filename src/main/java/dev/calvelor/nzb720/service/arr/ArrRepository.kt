/*
 * Gives callers one entry point to an Arr server by forwarding each method to a single
 * ArrApiClient call, with the arguments unchanged, and returning its ArrApiResult untouched. The
 * class keeps no state of its own beyond the client, so calls may come in any order and results
 * are never cached. List endpoints start at page 1, and most take a page size of 100 by default.
 * Edits send raw ArrJson.Object payloads that the caller builds, while reads come back as parsed
 * types.
 */
package dev.calvelor.nzb720.service.arr

import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.RemoteId

/**
 * Because api is public, callers can also reach client calls that this class does not wrap.
 */
class ArrRepository(
    val api: ArrApiClient,
) {
    /**
     * Maps to systemStatus on the client; only the name differs.
     */
    suspend fun status(): ArrApiResult<ArrSystemStatus> = api.systemStatus()

    suspend fun discoverConfiguration(): ArrApiResult<ArrConfiguration> {
        return api.discoverConfiguration()
    }

    suspend fun library(): ArrApiResult<List<ArrLibraryItem>> = api.library()

    suspend fun calendar(query: ArrCalendarQuery): ArrApiResult<List<ArrJson.Object>> {
        return api.calendar(query)
    }

    /**
     * Both defaults are forwarded by position, so a call with no arguments asks the client for
     * page 1 holding up to 100 queue items.
     */
    suspend fun queue(
        page: Int = 1,
        pageSize: Int = 100,
    ): ArrApiResult<ArrPage<ArrQueueItem>> = api.queue(page, pageSize)

    /**
     * A new default ArrHistoryFilter is built for each call that omits one; the filter is not
     * shared between calls.
     */
    suspend fun history(
        filter: ArrHistoryFilter = ArrHistoryFilter(),
    ): ArrApiResult<ArrPage<ArrHistoryRecord>> = api.history(filter)

    /**
     * Unlike the media calls below, this takes a RemoteId rather than a Long, and has no pageSize,
     * so page size is whatever ArrApiClient uses.
     */
    suspend fun historyFor(
        kind: ItemKind,
        id: RemoteId,
        page: Int = 1,
    ): ArrApiResult<ArrPage<ArrHistoryRecord>> = api.historyFor(kind, id, page)

    /**
     * Uses the same paging defaults as queue, so with no arguments it asks for page 1 with 100
     * items.
     */
    suspend fun blocklist(
        page: Int = 1,
        pageSize: Int = 100,
    ): ArrApiResult<ArrPage<ArrBlocklistItem>> = api.blocklist(page, pageSize)

    suspend fun deleteBlocklistItem(id: Long): ArrApiResult<Unit> = api.deleteBlocklistItem(id)

    suspend fun tags(): ArrApiResult<List<ArrTag>> = api.tags()

    suspend fun createTag(label: String): ArrApiResult<ArrTag> = api.createTag(label)

    suspend fun editTag(id: Long, label: String): ArrApiResult<ArrTag> = api.editTag(id, label)

    suspend fun deleteTag(id: Long): ArrApiResult<Unit> = api.deleteTag(id)

    suspend fun qualityProfiles(): ArrApiResult<List<ArrQualityProfile>> =
        api.qualityProfiles()

    /**
     * The JSON object goes out as given and the raw reply comes back, with no parsing or checks at
     * this layer.
     */
    suspend fun updateQualityProfile(profile: ArrJson.Object): ArrApiResult<ArrJson.Object> =
        api.updateQualityProfile(profile)

    suspend fun languageProfiles(): ArrApiResult<List<ArrEditableProfile>> =
        api.languageProfiles()

    suspend fun updateLanguageProfile(profile: ArrJson.Object): ArrApiResult<ArrJson.Object> {
        return api.updateLanguageProfile(profile)
    }

    suspend fun customFormats(): ArrApiResult<List<ArrEditableProfile>> =
        api.customFormats()

    suspend fun createCustomFormat(name: String): ArrApiResult<ArrEditableProfile> =
        api.createCustomFormat(name)

    suspend fun updateCustomFormat(profile: ArrJson.Object): ArrApiResult<ArrJson.Object> {
        return api.updateCustomFormat(profile)
    }

    suspend fun deleteCustomFormat(id: Long): ArrApiResult<Unit> =
        api.deleteCustomFormat(id)

    suspend fun rootFolders(): ArrApiResult<List<ArrRootFolder>> = api.rootFolders()

    suspend fun createRootFolder(path: String): ArrApiResult<ArrRootFolder> =
        api.createRootFolder(path)

    /**
     * Unlike the profile and custom-format updates, this returns a parsed ArrRootFolder rather
     * than raw JSON.
     */
    suspend fun updateRootFolder(folder: ArrJson.Object): ArrApiResult<ArrRootFolder> =
        api.updateRootFolder(folder)

    suspend fun deleteRootFolder(id: Long): ArrApiResult<Unit> = api.deleteRootFolder(id)

    suspend fun collections(): ArrApiResult<List<ArrCollection>> = api.collections()

    suspend fun createCollection(
        request: ArrCollectionRequest,
    ): ArrApiResult<ArrCollection> = api.createCollection(request)

    /**
     * The id travels apart from the JSON body, so the client receives both and this layer does not
     * check that they match.
     */
    suspend fun updateCollection(
        id: Long,
        collection: ArrJson.Object,
    ): ArrApiResult<ArrCollection> = api.updateCollection(id, collection)

    suspend fun deleteCollection(id: Long): ArrApiResult<Unit> = api.deleteCollection(id)

    suspend fun addMedia(request: ArrMediaRequest): ArrApiResult<ArrJson.Object> =
        api.addMedia(request)

    suspend fun editMedia(id: Long, update: ArrJson.Object): ArrApiResult<ArrJson.Object> {
        return api.editMedia(id, update)
    }

    /**
     * Both flags reach the client unchanged, and whether files are removed or an exclusion is
     * added is decided there.
     */
    suspend fun deleteMedia(
        kind: ItemKind,
        id: Long,
        deleteFiles: Boolean,
        addImportExclusion: Boolean,
    ): ArrApiResult<Unit> {
        return api.deleteMedia(kind, id, deleteFiles, addImportExclusion)
    }

    suspend fun setMonitored(
        kind: ItemKind,
        id: Long,
        monitored: Boolean,
    ): ArrApiResult<ArrJson.Object> = api.setMonitored(kind, id, monitored)

    /**
     * Returns the ArrCommand from the client rather than search results.
     */
    suspend fun automaticSearch(kind: ItemKind, id: RemoteId): ArrApiResult<ArrCommand> {
        return api.automaticSearch(kind, id)
    }

    /**
     * Each ArrRelease returned here can be passed straight to grabRelease.
     */
    suspend fun interactiveSearch(kind: ItemKind, id: RemoteId): ArrApiResult<List<ArrRelease>> {
        return api.interactiveSearch(kind, id)
    }

    suspend fun grabRelease(release: ArrRelease): ArrApiResult<ArrJson.Object> {
        return api.grabRelease(release)
    }

    /**
     * Sends any ArrCommandRequest, not only searches, and returns the same ArrCommand type as
     * automaticSearch.
     */
    suspend fun sendCommand(request: ArrCommandRequest): ArrApiResult<ArrCommand> {
        return api.sendCommand(request)
    }

    suspend fun grabQueueItem(id: Long): ArrApiResult<ArrJson.Object> {
        return api.grabQueueItem(id)
    }

    suspend fun removeQueueItem(
        id: Long,
        removal: ArrQueueRemoval,
    ): ArrApiResult<Unit> = api.removeQueueItem(id, removal)

    /**
     * Batch form of removeQueueItem: one ArrQueueRemoval applies to every id in the collection.
     */
    suspend fun removeQueueItems(
        ids: Collection<Long>,
        removal: ArrQueueRemoval,
    ): ArrApiResult<Unit> = api.removeQueueItems(ids, removal)
}
