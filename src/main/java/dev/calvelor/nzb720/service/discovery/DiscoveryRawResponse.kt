package dev.calvelor.nzb720.service.discovery

/**
 * A successful response read in full, so it outlives the closed transport response; the body is
 * the UTF-8 text, which may be blank.
 */
internal data class DiscoveryRawResponse(
    val statusCode: Int,
    val headers: Map<String, List<String>>,
    val body: String,
)
