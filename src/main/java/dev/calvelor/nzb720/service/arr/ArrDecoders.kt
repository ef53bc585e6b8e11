/*
 * Turns parsed ArrJson responses into typed models, keeping the source object as raw on each one.
 * Every item decoder first requires an object through requiredObject. Required fields throw
 * ArrJsonException when missing. Optional fields fall back to other keys, to ids inside nested
 * objects, or to fixed defaults. List decoders go through records, which accepts a bare array or
 * an object holding a records array. Queue, history and blocklist go through page, which also
 * works out paging numbers. Because every list is mapped eagerly, one bad element makes the whole
 * call throw.
 */
package dev.calvelor.nzb720.service.arr

object ArrDecoders {
    fun systemStatus(value: ArrJson): ArrSystemStatus {
        val obj = value.requiredObject("system status")
        // The name comes from appName, then applicationName, then an empty string. It is trimmed
        // along with version when the model is built.
        val appName = obj.string("appName") ?: obj.string("applicationName") ?: ""
        val version = obj.string("version") ?: ""
        return ArrSystemStatus(
            appName = appName.trim(),
            version = version.trim(),
            instanceName = obj.string("instanceName"),
            startupPath = obj.string("startupPath"),
            isDebug = obj.boolean("isDebug"),
            raw = obj,
        )
    }

    /**
     * Accepts a bare array or an object with a records array, as resolved by records.
     */
    fun movies(value: ArrJson): List<ArrMovie> = records(value).map(::movie)

    fun movie(value: ArrJson): ArrMovie {
        val obj = value.requiredObject("movie")
        // id and title are required, but monitored defaults to false. When hasFile is absent, a
        // present movieFile object counts as having a file.
        return ArrMovie(
            id = obj.requiredLong("id", "movie"),
            title = obj.requiredString("title", "movie"),
            year = obj.int("year"),
            monitored = obj.boolean("monitored") ?: false,
            hasFile = obj.boolean("hasFile") ?: (obj.objectValue("movieFile") != null),
            status = obj.string("status"),
            qualityProfileId = obj.long("qualityProfileId"),
            rootFolderPath = obj.string("rootFolderPath"),
            tmdbId = obj.long("tmdbId"),
            tags = obj.longList("tags"),
            added = obj.instant("added"),
            raw = obj,
        )
    }

    fun series(value: ArrJson): List<ArrSeries> = records(value).map(::seriesItem)

    fun seriesItem(value: ArrJson): ArrSeries {
        val obj = value.requiredObject("series")
        // Same required fields and defaults as movie. There is no file flag, and the external id
        // read is tvdbId instead of tmdbId.
        return ArrSeries(
            id = obj.requiredLong("id", "series"),
            title = obj.requiredString("title", "series"),
            year = obj.int("year"),
            monitored = obj.boolean("monitored") ?: false,
            status = obj.string("status"),
            qualityProfileId = obj.long("qualityProfileId"),
            rootFolderPath = obj.string("rootFolderPath"),
            tvdbId = obj.long("tvdbId"),
            tags = obj.longList("tags"),
            added = obj.instant("added"),
            raw = obj,
        )
    }

    fun episodes(value: ArrJson): List<ArrEpisode> = records(value).map(::episode)

    fun episode(value: ArrJson): ArrEpisode {
        val obj = value.requiredObject("episode")
        val id = obj.requiredLong("id", "episode")
        // The series id comes from a top-level seriesId, then from the id of a nested series
        // object. If neither exists, decoding throws, and so does the whole episodes list
        // containing this episode.
        val seriesId = obj.long("seriesId")
            ?: obj.objectValue("series")?.let { it.long("id") }
            ?: throw ArrJsonException("Episode has no series id")
        // Missing season or episode numbers become 0 and a missing title becomes "Episode".
        // hasFile falls back to whether an episodeFile object is present.
        return ArrEpisode(
            id = id,
            seriesId = seriesId,
            seasonNumber = obj.int("seasonNumber") ?: 0,
            episodeNumber = obj.int("episodeNumber") ?: 0,
            title = obj.string("title") ?: "Episode",
            monitored = obj.boolean("monitored") ?: false,
            hasFile = obj.boolean("hasFile") ?: (obj.objectValue("episodeFile") != null),
            airDateUtc = obj.instant("airDateUtc"),
            raw = obj,
        )
    }

    fun queue(value: ArrJson): ArrPage<ArrQueueItem> = page(value, ::queueItem)

    fun queueItem(value: ArrJson): ArrQueueItem {
        val obj = value.requiredObject("queue item")
        // When episodeIds yields an empty list, ids are taken from the episodes array instead.
        // Elements that are not objects, or objects without an id, are skipped. For example,
        // episodes [{"id":5},"x",{}] gives [5].
        val episodeIds = obj.longList("episodeIds")
            .ifEmpty {
                obj.arrayValue("episodes")?.values.orEmpty().mapNotNull { item ->
                    (item as? ArrJson.Object)?.let { it.long("id") }
                }
            }
        // The title tries title, then sourceTitle, then "Queue item". The download id tries
        // trackedDownloadId, then downloadId. size falls back to sizeleft, which is the remaining
        // amount rather than the total.
        return ArrQueueItem(
            id = obj.requiredLong("id", "queue item"),
            title = obj.string("title") ?: obj.string("sourceTitle") ?: "Queue item",
            status = obj.string("status"),
            trackedDownloadId = obj.string("trackedDownloadId") ?: obj.string("downloadId"),
            protocol = obj.string("protocol"),
            size = obj.long("size") ?: obj.long("sizeleft"),
            timeleft = obj.string("timeleft"),
            movieId = obj.long("movieId") ?: obj.objectValue("movie")?.let { it.long("id") },
            seriesId = obj.long("seriesId") ?: obj.objectValue("series")?.let { it.long("id") },
            episodeIds = episodeIds,
            raw = obj,
        )
    }

    fun history(value: ArrJson): ArrPage<ArrHistoryRecord> = page(value, ::historyRecord)

    fun historyRecord(value: ArrJson): ArrHistoryRecord {
        val obj = value.requiredObject("history record")
        // Unlike the other records here, a history record must have a date and throws without one.
        // sourceTitle and downloadId fall back to the same keys inside a nested data object.
        return ArrHistoryRecord(
            id = obj.requiredLong("id", "history record"),
            eventType = obj.string("eventType") ?: "unknown",
            date = obj.instant("date") ?: throw ArrJsonException("History record has no date"),
            movieId = obj.long("movieId") ?: obj.objectValue("movie")?.let { it.long("id") },
            seriesId = obj.long("seriesId") ?: obj.objectValue("series")?.let { it.long("id") },
            episodeId = obj.long("episodeId") ?: obj.objectValue("episode")?.let { it.long("id") },
            sourceTitle = obj.string("sourceTitle") ?: obj.objectValue("data")?.let { it.string("sourceTitle") },
            downloadId = obj.string("downloadId") ?: obj.objectValue("data")?.let { it.string("downloadId") },
            raw = obj,
        )
    }

    fun blocklist(value: ArrJson): ArrPage<ArrBlocklistItem> = page(value, ::blocklistItem)

    fun blocklistItem(value: ArrJson): ArrBlocklistItem {
        val obj = value.requiredObject("blocklist item")
        // The date is optional here, unlike in historyRecord. A missing sourceTitle becomes
        // "Blocklisted release".
        return ArrBlocklistItem(
            id = obj.requiredLong("id", "blocklist item"),
            sourceTitle = obj.string("sourceTitle") ?: "Blocklisted release",
            date = obj.instant("date"),
            movieId = obj.long("movieId") ?: obj.objectValue("movie")?.let { it.long("id") },
            seriesId = obj.long("seriesId") ?: obj.objectValue("series")?.let { it.long("id") },
            episodeIds = obj.longList("episodeIds"),
            downloadId = obj.string("downloadId") ?: obj.objectValue("data")?.let { it.string("downloadId") },
            raw = obj,
        )
    }

    /**
     * Each candidate needs a path. Without an id, one is built from the list position and the
     * path's hashCode. For example, index 2 and hash 12345 give "manual-2-12345", and a negative
     * hash gives a double hyphen. Such ids only stay the same while order and path do.
     */
    fun manualImports(value: ArrJson): List<ArrManualImportCandidate> = records(value).mapIndexed { index, item ->
        val obj = item.requiredObject("manual import candidate")
        val path = obj.requiredString("path", "manual import candidate")
        // quality is read two levels deep from quality.quality.name. A rejection that is a string
        // is kept as is. A rejection object gives reason, then message. Anything else, or an
        // object with neither key, is dropped.
        ArrManualImportCandidate(
            id = obj.string("id") ?: "manual-$index-${path.hashCode()}",
            path = path,
            relativePath = obj.string("relativePath"),
            quality = obj.objectValue("quality")
                ?.let { it.objectValue("quality") }
                ?.let { it.string("name") },
            customFormatScore = obj.int("customFormatScore"),
            rejections = obj.arrayValue("rejections")?.values.orEmpty().mapNotNull { rejection ->
                when (rejection) {
                    is ArrJson.StringValue -> rejection.value
                    is ArrJson.Object -> rejection.string("reason") ?: rejection.string("message")
                    else -> null
                }
            },
            movieId = obj.long("movieId") ?: obj.objectValue("movie")?.let { it.long("id") },
            seriesId = obj.long("seriesId") ?: obj.objectValue("series")?.let { it.long("id") },
            episodeIds = obj.longList("episodeIds"),
            raw = obj,
        )
    }

    fun releases(value: ArrJson): List<ArrRelease> = records(value).map(::release)

    /**
     * No field is required, so guid may be null. The title falls back to releaseTitle and then to
     * "Release".
     */
    fun release(value: ArrJson): ArrRelease {
        val obj = value.requiredObject("release")
        return ArrRelease(
            guid = obj.string("guid"),
            title = obj.string("title") ?: obj.string("releaseTitle") ?: "Release",
            indexerId = obj.long("indexerId"),
            downloadUrl = obj.string("downloadUrl"),
            approved = obj.boolean("approved"),
            rejected = obj.boolean("rejected"),
            raw = obj,
        )
    }

    /**
     * Tags are built positionally: a required id and label, then the raw object.
     */
    fun tags(value: ArrJson): List<ArrTag> = records(value).map {
        val obj = it.requiredObject("tag")
        ArrTag(obj.requiredLong("id", "tag"), obj.requiredString("label", "tag"), obj)
    }

    /**
     * upgradeAllowed is left nullable rather than defaulted.
     */
    fun qualityProfiles(value: ArrJson): List<ArrQualityProfile> = records(value).map {
        val obj = it.requiredObject("quality profile")
        ArrQualityProfile(obj.requiredLong("id", "quality profile"), obj.requiredString("name", "quality profile"), obj.boolean("upgradeAllowed"), obj)
    }

    /**
     * Decoded the same way as qualityProfiles, with required id and name and a nullable
     * upgradeAllowed, but into a separate model type.
     */
    fun editableProfiles(value: ArrJson): List<ArrEditableProfile> = records(value).map {
        val obj = it.requiredObject("editable profile")
        ArrEditableProfile(obj.requiredLong("id", "editable profile"), obj.requiredString("name", "editable profile"), obj.boolean("upgradeAllowed"), obj)
    }

    /**
     * Only id and path are required. accessible and freeSpace stay null when absent.
     */
    fun rootFolders(value: ArrJson): List<ArrRootFolder> = records(value).map {
        val obj = it.requiredObject("root folder")
        ArrRootFolder(obj.requiredLong("id", "root folder"), obj.requiredString("path", "root folder"), obj.boolean("accessible"), obj.long("freeSpace"), obj)
    }

    fun collections(value: ArrJson): List<ArrCollection> = records(value).map {
        val obj = it.requiredObject("collection")
        // Only id and title are required. monitored stays null when absent, unlike movie, which
        // defaults it to false.
        ArrCollection(obj.requiredLong("id", "collection"), obj.requiredString("title", "collection"), obj.boolean("monitored"), obj.long("tmdbId"), obj)
    }

    fun commands(value: ArrJson): List<ArrCommand> = records(value).map(::command)

    /**
     * The start and end times accept either started/ended or startedOn/endedOn, with the first key
     * winning.
     */
    fun command(value: ArrJson): ArrCommand {
        val obj = value.requiredObject("command")
        return ArrCommand(
            id = obj.requiredLong("id", "command"),
            name = obj.requiredString("name", "command"),
            status = obj.string("status"),
            started = obj.instant("started") ?: obj.instant("startedOn"),
            ended = obj.instant("ended") ?: obj.instant("endedOn"),
            raw = obj,
        )
    }

    /**
     * A bare array is returned unchanged. An object must carry a records array, and its paging
     * fields are ignored. Any other JSON kind throws.
     */
    private fun records(value: ArrJson): List<ArrJson> = when (value) {
        is ArrJson.Array -> value.values
        is ArrJson.Object -> value.arrayValue("records")?.values ?: throw ArrJsonException("Expected an array or a paged response")
        else -> throw ArrJsonException("Expected records")
    }

    private fun <T> page(value: ArrJson, decoder: (ArrJson) -> T): ArrPage<T> {
        // A bare array is treated as one complete page: page 1, pageSize equal to the count but at
        // least 1, and total equal to the count. An empty array gives page 1, pageSize 1 and total
        // 0.
        if (value is ArrJson.Array) {
            val all = value.values.map(decoder)
            return ArrPage(all, 1, all.size.coerceAtLeast(1), all.size)
        }
        val obj = value as? ArrJson.Object ?: throw ArrJsonException("Expected paged response")
        // A paged object without a records array throws rather than yielding an empty page.
        val rows = obj.arrayValue("records")?.values ?: throw ArrJsonException("Paged response has no records")
        // page defaults to 1. pageSize defaults to the row count and is raised to at least 1.
        // totalRecords is never below the rows actually returned. For example, pageSize 0 and
        // totalRecords 3 with 5 rows become pageSize 1 and total 5.
        return ArrPage(
            records = rows.map(decoder),
            page = obj.int("page") ?: 1,
            pageSize = (obj.int("pageSize") ?: rows.size).coerceAtLeast(1),
            totalRecords = (obj.int("totalRecords") ?: rows.size).coerceAtLeast(rows.size),
        )
    }
}
