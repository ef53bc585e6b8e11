/*
 * Turns a Trakt "watching" JSON body into a TraktWatchingNowResult through a private parser
 * object. parseTraktCached is the entry point and maps JSON errors to an Unavailable PARSE result.
 * normalizeUsername and toInstantOrNull are helpers that the client in the same package also
 * calls.
 */
package dev.calvelor.nzb720.service.discovery

import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ServiceFailure
import java.time.Instant

private const val TRAKT_ENVELOPE_BYTES = 12

private val parser = object : TraktWatchingNowClientParser {
    override fun parse(
        source: String,
        observedAt: Instant,
    ): TraktWatchingNowResult {
        val root = parseDiscoveryJson(source).objectValue("Trakt watching response")
        // Any "type" other than "movie" still yields MOVIE when a "movie" object is present.
        // Otherwise the item is treated as an episode.
        val kind = if (root.string("type") == "movie" || root.objectValue("movie") != null) TraktWatchingKind.MOVIE else TraktWatchingKind.EPISODE
        val media = root.objectValue(
            if (kind == TraktWatchingKind.MOVIE) {
                "movie"
            } else {
                "episode"
            },
        ) ?: throw DiscoveryJsonException("Missing Trakt media")
        val show = root.objectValue("show")
        val ids = media.objectValue("ids")
        val showIds = show?.objectValue("ids")
        val item = TraktWatchingItem(
            kind,
            media.string("title") ?: "Untitled",
            show?.string("title"),
            media.long("year")?.toInt() ?: show?.long("year")?.toInt(),
            if (kind == TraktWatchingKind.MOVIE) ids?.long("tmdb") else showIds?.long("tmdb"),
            if (kind == TraktWatchingKind.EPISODE) showIds?.long("tvdb") else null,
            ids?.long("trakt"),
            media.long("season")?.toInt(),
            media.long("number")?.toInt(),
            root.string("started_at")?.toInstantOrNull(),
            root.string("expires_at")?.toInstantOrNull(),
        )
        // An expiry equal to observedAt counts as expired, so expires_at 12:00:00Z observed at
        // 12:00:00Z gives Expired.
        return if (item.expiresAt != null && !item.expiresAt.isAfter(observedAt)) {
            TraktWatchingNowResult.Expired(item, observedAt)
        } else {
            TraktWatchingNowResult.Active(item, observedAt)
        }
    }
}

internal fun parseTraktCached(
    body: String,
    now: Instant,
): TraktWatchingNowResult = try {
    parser.parse(body, now)
} catch (_: DiscoveryJsonException) {
    TraktWatchingNowResult.Unavailable(
        ServiceFailure(
            FailureKind.PARSE,
            "Cached Trakt watching data is invalid",
        ),
        now,
    )
}

internal fun normalizeUsername(value: String): String {
    val normalized = value.trim()
    // Accepts 1 to 39 characters that start with a letter or digit, so "  bob_1 " becomes "bob_1"
    // while "_bob" throws IllegalArgumentException.
    require(normalized.matches(Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,38}"))) { "Trakt username is invalid" }
    return normalized
}

/**
 * A malformed timestamp becomes null instead of failing the whole parse.
 */
internal fun String.toInstantOrNull(): Instant? = runCatching { Instant.parse(this) }.getOrNull()
