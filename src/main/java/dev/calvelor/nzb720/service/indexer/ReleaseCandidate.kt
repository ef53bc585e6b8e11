/*
 * Holds one search result from a release source as an immutable value and rejects inconsistent
 * data at construction: a blank title, no identifier, negative counts, expiry before fetch time, a
 * protocol without the locator it needs, or a magnet link outside a narrow format. Callers use
 * cacheKey to identify a result and isExpired to decide whether a cached copy is stale.
 */
package dev.calvelor.nzb720.service.indexer

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.hasCredentialLikeQueryKey
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.time.Instant
import java.util.Locale

data class ReleaseCandidate(
    val sourceServiceId: ServiceId,
    val sourceKind: ReleaseSourceKind,
    val title: String,
    val sourceGuid: String?,
    val localResultId: String?,
    val protocol: ReleaseProtocol,
    val indexerId: String?,
    val indexerName: String?,
    val publishedAt: Instant?,
    val sizeBytes: Long?,
    val fileCount: Long?,
    val grabCount: Long?,
    val categories: List<ReleaseCategory>,
    val attributes: List<ReleaseAttribute>,
    val downloadLocator: EndpointReleaseLocator?,
    val informationLocator: EndpointReleaseLocator?,
    val commentLocator: EndpointReleaseLocator?,
    val magnetUri: String?,
    val infoHash: String?,
    val seeders: Int?,
    val leechers: Int?,
    val fetchedAt: Instant,
    val expiresAt: Instant,
) {
    init {
        require(title.isNotBlank()) { "Release title cannot be blank" }
        // Both identifiers may be present; only the case where both are null or blank is rejected.
        if (sourceGuid.isNullOrBlank() && localResultId.isNullOrBlank()) {
            throw IllegalArgumentException("A release needs a source GUID or local result id")
        }
        require(sizeBytes == null || sizeBytes >= 0) { "Release size cannot be negative" }
        require(fileCount == null || fileCount >= 0) { "Release file count cannot be negative" }
        require(grabCount == null || grabCount >= 0) { "Release grabs cannot be negative" }
        require(seeders == null || seeders >= 0) { "Release seeders cannot be negative" }
        require(leechers == null || leechers >= 0) { "Release leechers cannot be negative" }
        // Equal times are allowed, which gives a result that isExpired reports as expired from its
        // fetch time on.
        require(!expiresAt.isBefore(fetchedAt)) { "Release expiry cannot precede fetch time" }
        when (protocol) {
            // Usenet needs a download locator, while a torrent accepts either a magnet or a
            // download locator.
            ReleaseProtocol.USENET_NZB -> require(downloadLocator != null) {
                "Usenet results need an NZB locator"
            }

            ReleaseProtocol.TORRENT -> require(magnetUri != null || downloadLocator != null) {
                "Torrent results need a magnet or torrent locator"
            }
        }
        // Any supplied magnet is validated, whatever the protocol.
        if (magnetUri != null) validateMagnet(magnetUri)
    }

    /**
     * The local result id wins unless blank, then the GUID is used; a null indexer id leaves an
     * empty slot, so service "s", no indexer, blank local id and GUID "g1" give "s::g1".
     */
    val cacheKey: String
        get() = listOf(
            sourceServiceId.value,
            indexerId.orEmpty(),
            localResultId?.takeIf { it.isNotBlank() } ?: sourceGuid.orEmpty(),
        )
            .joinToString(":")

    val infoLocator: EndpointReleaseLocator? get() = informationLocator

    /**
     * Expiry is inclusive: at exactly expiresAt the result already counts as expired.
     */
    fun isExpired(now: Instant): Boolean = !now.isBefore(expiresAt)

    private fun validateMagnet(value: String) {
        require(value.length <= MAX_MAGNET_LENGTH) { "Magnet URI is too large" }
        // A syntactically malformed string makes this constructor throw URISyntaxException rather
        // than the require failure below.
        val uri = URI(value)
        require(
            uri.scheme.equals("magnet", ignoreCase = true) &&
                uri.userInfo == null &&
                uri.rawFragment == null,
        ) { "Torrent release needs a valid magnet URI" }
        // Opaque magnet URIs have no raw query, so fall back to the scheme-specific part.
        val encodedQuery = uri.rawQuery
            ?: uri.rawSchemeSpecificPart?.removePrefix("?")
            ?: ""
        require(!encodedQuery.hasCredentialLikeQueryKey()) { "Magnet URI cannot carry credentials" }
        // Pairs split on both '&' and ';'; only keys are decoded and lower-cased, and '+' becomes
        // "%2B" so it survives decoding instead of turning into a space.
        val parameters = encodedQuery.split('&', ';').map { encoded ->
            val key = runCatching {
                URLDecoder.decode(encoded.substringBefore('=').replace("+", "%2B"), StandardCharsets.UTF_8.name())
                    .lowercase(Locale.ROOT)
            }.getOrElse { throw IllegalArgumentException("Magnet parameter name is malformed") }
            key to encoded.substringAfter('=', missingDelimiterValue = "")
        }
        // An empty query yields one empty key, which is not on the allow-list, so it fails here
        // too.
        require(parameters.all { (key, _) -> key in SAFE_MAGNET_PARAMETERS }) {
            "Magnet URI contains a URL-bearing or unsupported parameter"
        }
        // At least one xt value must decode to a string starting with urn:btih:; an xt that fails
        // to decode simply does not count.
        require(parameters.any { (key, value) ->
            key == "xt" && runCatching {
                URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8.name())
            }.getOrNull()?.startsWith("urn:btih:", ignoreCase = true) == true
        }) { "Magnet URI has no info hash" }
    }

    companion object {
        /**
         * Checked before parsing, so oversized input is rejected without being parsed.
         */
        private const val MAX_MAGNET_LENGTH = 8_192
        val PROWLARR_DEFAULT_TTL: Duration = Duration.ofMinutes(30)
        private val SAFE_MAGNET_PARAMETERS =
            setOf("xt", "dn", "xl", "kt", "tr")
    }
}
