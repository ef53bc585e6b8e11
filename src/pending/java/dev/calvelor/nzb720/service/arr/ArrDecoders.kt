package dev.calvelor.nzb720.service.arr

object ArrDecoders {
    fun systemStatus(value: ArrJson): ArrSystemStatus {
        val obj = requiredObject(value, "system status")
        // Accepts either "appName" or "applicationName". Missing values become empty strings, so
        // appName and version are never null but may be blank after trimming.
        val appName = string(obj, "appName") ?: string(obj, "applicationName") ?: ""
        val version = string(obj, "version") ?: ""
        return ArrSystemStatus(
            appName = appName.trim(),
            version = version.trim(),
            instanceName = string(obj, "instanceName"),
            startupPath = string(obj, "startupPath"),
            isDebug = boolean(obj, "isDebug"),
            rawJson = obj,
        )
    }

    fun movies(value: ArrJson): List<ArrMovie> = records(value).map(::movie)

    fun movie(value: ArrJson): ArrMovie {
        val obj = requiredObject(value, "movie")
        return ArrMovie(
            id = obj.requiredLong("id", "movie"),
            title = obj.requiredString("title", "movie"),
            year = int(obj, "year"),
            monitored = boolean(obj, "monitored") ?: false,
            hasFile = boolean(obj, "hasFile") ?: (objectValue(obj, "movieFile") != null),
            status = string(obj, "status"),
            qualityProfileId = long(obj, "qualityProfileId"),
            rootFolderPath = string(obj, "rootFolderPath"),
            tmdbId = long(obj, "tmdbId"),
            tags = longList(obj, "tags"),
            added = instant(obj, "added"),
            rawJson = obj,
        )
    }

    fun series(value: ArrJson): List<ArrSeries> = records(value).map(::seriesItem)

    fun seriesItem(value: ArrJson): ArrSeries {
        val obj = requiredObject(value, "series")
        return ArrSeries(
            id = obj.requiredLong("id", "series"),
            title = obj.requiredString("title", "series"),
            year = int(obj, "year"),
            monitored = boolean(obj, "monitored") ?: false,
            status = string(obj, "status"),
            qualityProfileId = long(obj, "qualityProfileId"),
            rootFolderPath = string(obj, "rootFolderPath"),
            tvdbId = long(obj, "tvdbId"),
            tags = longList(obj, "tags"),
            added = instant(obj, "added"),
            rawJson = obj,
        )
    }

    fun episodes(value: ArrJson): List<ArrEpisode> = records(value).map(::episode)

    fun episode(value: ArrJson): ArrEpisode {
        val obj = requiredObject(value, "episode")
        val id = obj.requiredLong("id", "episode")
        // The series id may sit at top level or inside an embedded "series" object. An episode
        // must resolve to one of these, or it throws.
        val seriesId = long(obj, "seriesId")
            ?: objectValue(obj, "series")?.let { long(it, "id") }
            ?: throw ArrJsonException("Episode has no series id")
        return ArrEpisode(
            id = id,
            seriesId = seriesId,
            seasonNumber = int(obj, "seasonNumber") ?: 0,
            episodeNumber = int(obj, "episodeNumber") ?: 0,
            title = string(obj, "title") ?: "Episode",
            monitored = boolean(obj, "monitored") ?: false,
            hasFile = boolean(obj, "hasFile") ?: (objectValue(obj, "episodeFile") != null),
            airDate = instant(obj, "airDateUtc"),
            rawJson = obj,
        )
    }

    fun queue(value: ArrJson): ArrPage<ArrQueueItem> = page(value, ::queueItem)

    fun queueItem(value: ArrJson): ArrQueueItem {
        val obj = requiredObject(value, "queue item")
        // An explicit "episodeIds" list wins. Only when it is empty are ids taken from the
        // embedded "episodes" objects, skipping entries that aren't objects or lack an id.
        val episodeIds = longList(obj, "episodeIds")
            .ifEmpty {
                arrayValue(obj, "episodes")?.values.orEmpty().mapNotNull { item ->
                    (item as? ArrJson.Object)?.let { long(it, "id") }
                }
            }
        return ArrQueueItem(
            id = obj.requiredLong("id", "queue item"),
            title = string(obj, "title") ?: string(obj, "sourceTitle") ?: "Queue item",
            status = string(obj, "status"),
            trackedDownloadId = string(obj, "trackedDownloadId") ?: string(obj, "downloadId"),
            protocol = string(obj, "protocol"),
            sizeLeft = long(obj, "size") ?: long(obj, "sizeleft"),
            timeLeft = string(obj, "timeleft"),
            movieId = long(obj, "movieId") ?: objectValue(obj, "movie")?.let { long(it, "id") },
            seriesId = long(obj, "seriesId") ?: objectValue(obj, "series")?.let { long(it, "id") },
            episodeIds = episodeIds,
            rawJson = obj,
        )
    }

    fun history(value: ArrJson): ArrPage<ArrHistoryRecord> = page(value, ::historyRecord)

    fun historyRecord(value: ArrJson): ArrHistoryRecord {
        val obj = requiredObject(value, "history record")
        return ArrHistoryRecord(
            id = obj.requiredLong("id", "history record"),
            eventType = string(obj, "eventType") ?: "unknown",
            date = instant(obj, "date") ?: throw ArrJsonException("History record has no date"),
            movieId = long(obj, "movieId") ?: objectValue(obj, "movie")?.let { long(it, "id") },
            seriesId = long(obj, "seriesId") ?: objectValue(obj, "series")?.let { long(it, "id") },
            episodeId = long(obj, "episodeId") ?: objectValue(obj, "episode")?.let { long(it, "id") },
            sourceTitle = string(obj, "sourceTitle") ?: objectValue(obj, "data")?.let { string(it, "sourceTitle") },
            downloadId = string(obj, "downloadId") ?: objectValue(obj, "data")?.let { string(it, "downloadId") },
            rawJson = obj,
        )
    }

    fun blocklist(value: ArrJson): ArrPage<ArrBlocklistItem> = page(value, ::blocklistItem)

    fun blocklistItem(value: ArrJson): ArrBlocklistItem {
        val obj = requiredObject(value, "blocklist item")
        return ArrBlocklistItem(
            id = obj.requiredLong("id", "blocklist item"),
            sourceTitle = string(obj, "sourceTitle") ?: "Blocklisted release",
            date = instant(obj, "date"),
            movieId = long(obj, "movieId") ?: objectValue(obj, "movie")?.let { long(it, "id") },
            seriesId = long(obj, "seriesId") ?: objectValue(obj, "series")?.let { long(it, "id") },
            episodeIds = longList(obj, "episodeIds"),
            downloadId = string(obj, "downloadId") ?: objectValue(obj, "data")?.let { string(it, "downloadId") },
            rawJson = obj,
        )
    }

    /**
     * Candidates are decoded in order, and a single candidate without "path" throws for the whole
     * list.
     */
    fun manualImports(value: ArrJson): List<ArrManualImportCandidate> = records(value).mapIndexed { index, item ->
        val obj = requiredObject(item, "manual import candidate")
        val path = obj.requiredString("path", "manual import candidate")
        ArrManualImportCandidate(
            id = string(obj, "id") ?: "manual-$index-${path.hashCode()}",
            path = path,
            relativePath = string(obj, "relativePath"),
            quality = objectValue(obj, "quality")
                ?.let { objectValue(it, "quality") }
                ?.let { string(it, "name") },
            customFormatScore = int(obj, "customFormatScore"),
            rejections = arrayValue(obj, "rejections")?.values.orEmpty().mapNotNull { rejection ->
                when (rejection) {
                    is ArrJson.StringValue -> rejection.value
                    is ArrJson.Object -> string(rejection, "reason") ?: string(rejection, "message")
                    else -> null
                }
            },
            movieId = long(obj, "movieId") ?: objectValue(obj, "movie")?.let { long(it, "id") },
            seriesId = long(obj, "seriesId") ?: objectValue(obj, "series")?.let { long(it, "id") },
            episodeIds = longList(obj, "episodeIds"),
            rawJson = obj,
        )
    }

    fun releases(value: ArrJson): List<ArrRelease> = records(value).map(::release)

    fun release(value: ArrJson): ArrRelease {
        val obj = requiredObject(value, "release")
        return ArrRelease(
            guid = string(obj, "guid"),
            title = string(obj, "title") ?: string(obj, "releaseTitle") ?: "Release",
            indexerId = long(obj, "indexerId"),
            downloadUrl = string(obj, "downloadUrl"),
            approved = boolean(obj, "approved"),
            rejected = boolean(obj, "rejected"),
            rawJson = obj,
        )
    }

    fun tags(value: ArrJson): List<ArrTag> = records(value).map {
        val obj = requiredObject(it, "tag")
        ArrTag(obj.requiredLong("id", "tag"), obj.requiredString("label", "tag"), obj)
    }

    fun qualityProfiles(value: ArrJson): List<ArrQualityProfile> = records(value).map {
        val obj = requiredObject(it, "quality profile")
        ArrQualityProfile(obj.requiredLong("id", "quality profile"), obj.requiredString("name", "quality profile"), boolean(obj, "upgradeAllowed"), obj)
    }

    fun editableProfiles(value: ArrJson): List<ArrEditableProfile> = records(value).map {
        val obj = requiredObject(it, "editable profile")
        ArrEditableProfile(obj.requiredLong("id", "editable profile"), obj.requiredString("name", "editable profile"), boolean(obj, "upgradeAllowed"), obj)
    }

    fun rootFolders(value: ArrJson): List<ArrRootFolder> = records(value).map {
        val obj = requiredObject(it, "root folder")
        ArrRootFolder(obj.requiredLong("id", "root folder"), obj.requiredString("path", "root folder"), boolean(obj, "accessible"), long(obj, "freeSpace"), obj)
    }

    fun collections(value: ArrJson): List<ArrCollection> = records(value).map {
        val obj = requiredObject(it, "collection")
        ArrCollection(obj.requiredLong("id", "collection"), obj.requiredString("title", "collection"), boolean(obj, "monitored"), long(obj, "tmdbId"), obj)
    }

    fun commands(value: ArrJson): List<ArrCommand> = records(value).map(::command)

    fun command(value: ArrJson): ArrCommand {
        val obj = requiredObject(value, "command")
        return ArrCommand(
            id = obj.requiredLong("id", "command"),
            name = obj.requiredString("name", "command"),
            status = string(obj, "status"),
            started = instant(obj, "started") ?: instant(obj, "startedOn"),
            ended = instant(obj, "ended") ?: instant(obj, "endedOn"),
            rawJson = obj,
        )
    }

    /**
     * Accepts either a bare JSON array or a paged object wrapping a "records" array. Any other
     * shape, or an object without that array, throws ArrJsonException.
     */
    private fun records(value: ArrJson): List<ArrJson> = when (value) {
        is ArrJson.Array -> value.values
        is ArrJson.Object -> arrayValue(value, "records")?.values ?: throw ArrJsonException("Expected an array or a paged response")
        else -> throw ArrJsonException("Expected records")
    }

    private fun <T> page(value: ArrJson, decoder: (ArrJson) -> T): ArrPage<T> {
        if (value is ArrJson.Array) {
            val all = value.values.map(decoder)
            // A bare array is treated as one page holding every row. pageSize is kept at 1 or more
            // so an empty list still has a usable size: 0 rows gives page 1, pageSize 1,
            // totalRecords 0.
            return ArrPage(all, 1, all.size.coerceAtLeast(1), all.size)
        }
        val obj = value as? ArrJson.Object ?: throw ArrJsonException("Expected paged response")
        val rows = arrayValue(obj, "records")?.values ?: throw ArrJsonException("Paged response has no records")
        return ArrPage(
            records = rows.map(decoder),
            page = int(obj, "page") ?: 1,
            pageSize = (int(obj, "pageSize") ?: rows.size).coerceAtLeast(1),
            totalRecords = (int(obj, "totalRecords") ?: rows.size).coerceAtLeast(rows.size),
        )
    }
}
