package dev.calvelor.nzb720.service.media

import dev.calvelor.nzb720.core.model.ItemKind
import java.security.MessageDigest

/** Service type id for Tautulli. */
const val TAUTULLI_SERVICE_TYPE = "tautulli"

/**
 * Maps a Tautulli `media_type` onto [ItemKind]: `movie`, `show` / `series`
 * and `episode`; anything else stays [ItemKind.UNKNOWN].
 */
internal fun itemKindFor(mediaType: String): ItemKind = when (mediaType.lowercase()) {
    "movie" -> ItemKind.MOVIE
    "show", "series" -> ItemKind.SERIES
    "episode" -> ItemKind.EPISODE
    else -> ItemKind.UNKNOWN
}

/**
 * Stable local id for a Tautulli history row: SHA-256 hex of its identifiers
 * and watch time.
 */
internal fun historyHash(entry: TautulliHistoryEntry): String =
    listOf(entry.historyId, entry.referenceId, entry.ratingKey, entry.watchedAt?.epochSecond)
        .joinToString("|")
        .let { key ->
            MessageDigest.getInstance("SHA-256")
                .digest(key.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }
