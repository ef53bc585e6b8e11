/*
 * Routes each projection to the encoder registered for its key and enforces byte limits. encode
 * checks the projection's version against the key, looks up the codec, encodes, and rejects any
 * single row over 64 KiB. validateBatch then bounds a set of already-encoded rows by count and
 * total size, so rows are encoded first and validated together before writing.
 */
package dev.calvelor.nzb720.core.storage.presentation

class PresentationCodecs private constructor(
    private val encoders: Map<ProjectionKey, PresentationCodec<*>>,
) {
    fun encode(
        key: ProjectionKey,
        projection: PresentationProjection,
    ): ByteArray {
        val projectionVersion = key.projectionVersion
        require(projectionVersion == projection.version) {
            "Projection version does not match its registered key"
        }
        // A key with no registration, including a known service and kind at any version other than
        // 1, throws UnclassifiedProjectionException.
        val encoder = encoders[key] ?: throw UnclassifiedProjectionException(key)
        // The cast relies on each key being registered with the codec for its own projection type,
        // as reviewedDefaults pairs them.
        @Suppress("UNCHECKED_CAST")
        val typedEncoder = encoder as PresentationCodec<PresentationProjection>
        return typedEncoder.encode(projection).also {
            // The limit is checked after encoding, so an oversized projection is fully encoded
            // before it is rejected.
            require(it.size <= MAX_ROW_BYTES) {
                "Presentation projection exceeds the per-row limit"
            }
        }
    }

    companion object {
        const val MAX_ROW_BYTES: Int = 64 * 1024
        const val MAX_TRANSACTION_BYTES: Int = 2 * 1024 * 1024
        const val MAX_TRANSACTION_ROWS: Int = 200

        fun reviewedDefaults(): PresentationCodecs {
            val media = PresentationCodec<PresentationProjection.MediaCard>(TypedProjectionEncoder::encodeMedia)
            val timeline = PresentationCodec<PresentationProjection.TimelineCard>(TypedProjectionEncoder::encodeTimeline)
            val mediaKinds = setOf(
                "MOVIE", "SERIES", "SEASON", "EPISODE", "ARTIST", "ALBUM",
                "AUTHOR", "BOOK", "DOWNLOAD", "REQUEST",
            )
            val reviewed = setOf(
                "RADARR", "SONARR", "LIDARR", "READARR", "BAZARR", "SICKBEARD", "SICKRAGE",
                "SABNZBD", "NZBGET", "QBITTORRENT", "TRANSMISSION", "DELUGE", "UTORRENT", "RTORRENT",
                "SEERR", "TRAKT",
            )
            val registrations = buildMap {
                // 16 services times 10 media kinds gives 160 media keys; one TIMELINE key per
                // service makes 176 entries, with no overwrites because TIMELINE is not a media
                // kind.
                reviewed.forEach { service -> mediaKinds.forEach { kind -> put(ProjectionKey(service, kind, 1), media) } }
                reviewed.forEach { service -> put(ProjectionKey(service, "TIMELINE", 1), timeline) }
            }
            return PresentationCodecs(registrations)
        }

        fun validateBatch(rows: Collection<ByteArray>) {
            require(rows.size <= MAX_TRANSACTION_ROWS) { "Presentation transaction row limit exceeded" }
            // Example: 32 rows of exactly 64 KiB total 2,097,152 bytes and pass, while 33 reach
            // 2,162,688 and fail; an empty batch passes both checks.
            require(rows.sumOf { it.size } <= MAX_TRANSACTION_BYTES) {
                "Presentation transaction byte limit exceeded"
            }
        }
    }
}
