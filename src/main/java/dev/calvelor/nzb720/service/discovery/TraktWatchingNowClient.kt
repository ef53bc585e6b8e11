/*
 * Fetches what a Trakt user is watching now and posts sync changes through a
 * DiscoveryEndpointClient, which is built only after the binding is checked against api.trakt.tv.
 * fetch normalizes the username, takes one instant from the clock, issues the GET and turns each
 * outcome into a TraktWatchingNowResult. A 204 or blank body means NotWatching, any other body
 * goes through parseWatching, and service failures are mapped by kind. watching returns only that
 * result, while fetch also keeps the status code and raw body.
 */
package dev.calvelor.nzb720.service.discovery

import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ServiceFailure
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.core.network.EndpointBoundTransport
import java.time.Clock
import java.time.Instant

class TraktWatchingNowClient(
    val serviceId: ServiceId,
    binding: EndpointBinding,
    transport: EndpointBoundTransport,
    private val clock: Clock = Clock.systemUTC(),
) {
    private val endpoint: DiscoveryEndpointClient

    /**
     * The origin check comes before endpoint is assigned, so no request client is created until
     * the binding has been checked.
     */
    init {
        requireFixedDiscoveryOrigin(binding, TRAKT_HOST)
        endpoint = DiscoveryEndpointClient(
            serviceId = serviceId,
            binding = binding,
            transport = transport,
            clock = clock,
        )
    }

    suspend fun watching(username: String): TraktWatchingNowResult = fetch(username).value

    suspend fun sync(
        collection: String,
        remove: Boolean,
        body: String,
    ) {
        // Only these three collections are accepted, and any other name throws before a request is
        // made.
        require(collection in setOf("watchlist", "history", "collection")) { "Unsupported Trakt sync collection" }
        // Length is counted in characters and must be from 2 through 8192, so a body of 8193
        // characters is rejected.
        require(body.length in 2 until 8_193) { "Trakt sync body is invalid" }
        // For example, collection "history" with remove = true posts to "/sync/history/remove".
        endpoint.postJson("/sync/$collection${if (remove) "/remove" else ""}", body)
    }

    internal suspend fun fetch(username: String): TraktRawWatching {
        // An invalid username throws here, before any request and outside the try, so the caller
        // gets IllegalArgumentException rather than a result.
        val normalized = normalizeUsername(username)
        // Taken once before the request, so every result, error results included, carries the same
        // timestamp, and parseWatching uses it as the reference for expiry.
        val fetchedAt = clock.instant()
        return try {
            val response = endpoint
                .get(
                    path = "/users/${normalized.encodeDiscoveryQuery()}/watching",
                    headers = mapOf(TRAKT_API_VERSION to "2"),
                ).also { response ->
                    if (response.statusCode == NO_CONTENT || response.body.isBlank()) {
                        // The labeled return leaves fetch from inside also, so a 204 or a blank
                        // body never reaches the JSON parser.
                        return@fetch TraktRawWatching(
                            response.statusCode,
                            response.body,
                            TraktWatchingNowResult.NotWatching(fetchedAt),
                        )
                    }
                }
            TraktRawWatching(response.statusCode, response.body, response.body.parseWatching(fetchedAt))
        } catch (error: DiscoveryServiceException) {
            // No body is kept on failure, and the status code comes from the service failure.
            TraktRawWatching(
                error.failure.statusCode,
                null,
                when (error.failure.kind) {
                    // Authentication and authorization failures both become Unauthorized. Rate
                    // limits keep retryAfter, and any other kind stays Unavailable with the
                    // original failure.
                    FailureKind.AUTHENTICATION, FailureKind.AUTHORIZATION -> TraktWatchingNowResult.Unauthorized(fetchedAt)
                    FailureKind.RATE_LIMITED -> TraktWatchingNowResult.RateLimited(error.failure.retryAfter, fetchedAt)
                    else -> TraktWatchingNowResult.Unavailable(error.failure, fetchedAt)
                },
            )
        }
    }

    private fun String.parseWatching(fetchedAt: Instant): TraktWatchingNowResult {
        return try {
            val root = parseDiscoveryJson(this).objectValue("Trakt watching response")
            // An explicit "episode" type wins even when a "movie" object exists. Only a missing or
            // unknown type falls back to checking for a "movie" object.
            val kind = root.string("type")
                ?.let { if (it == "movie") TraktWatchingKind.MOVIE else if (it == "episode") TraktWatchingKind.EPISODE else null }
                ?: if (root.objectValue("movie") != null) TraktWatchingKind.MOVIE else TraktWatchingKind.EPISODE
            val media = root.objectValue(
                if (kind == TraktWatchingKind.MOVIE) {
                    "movie"
                } else {
                    "episode"
                },
            ) ?: throw DiscoveryJsonException("Trakt watching response has no media")
            val show = root.objectValue("show")
            val ids = media.objectValue("ids")
            val showIds = show?.objectValue("ids")
            // For episodes the TMDB and TVDB ids come from the show, while traktId, season and
            // number come from the episode object. Movies never get a TVDB id, and year falls back
            // to the show's year.
            val item = TraktWatchingItem(
                kind = kind,
                title = media.string("title")?.takeIf(String::isNotBlank) ?: "Untitled",
                seriesTitle = show?.string("title"),
                year = media.long("year")?.toInt() ?: show?.long("year")?.toInt(),
                tmdbId = if (kind == TraktWatchingKind.MOVIE) {
                    ids?.long("tmdb")
                } else {
                    showIds?.long("tmdb")
                },
                tvdbId = if (kind == TraktWatchingKind.EPISODE) showIds?.long("tvdb") else null,
                traktId = ids?.long("trakt"),
                seasonNumber = media.long("season")?.toInt(),
                episodeNumber = media.long("number")?.toInt(),
                startedAt = root.string("started_at")?.toInstantOrNull(),
                expiresAt = root.string("expires_at")?.toInstantOrNull(),
            )
            // An expiry at exactly fetchedAt counts as Expired, and a missing or unparseable
            // expiry counts as Active.
            if (item.expiresAt != null && !item.expiresAt.isAfter(fetchedAt)) {
                TraktWatchingNowResult.Expired(item, fetchedAt)
            } else {
                TraktWatchingNowResult.Active(item, fetchedAt)
            }
        } catch (_: DiscoveryJsonException) {
            // Only JSON errors become a PARSE failure here, and other exceptions propagate out of
            // fetch.
            TraktWatchingNowResult.Unavailable(
                ServiceFailure(FailureKind.PARSE, "Trakt returned invalid watching data"),
                fetchedAt,
            )
        }
    }

    private companion object {
        private const val TRAKT_HOST = "api.trakt.tv"
        private const val TRAKT_API_VERSION = "trakt-api-version"
        private const val NO_CONTENT = 204
    }
}
