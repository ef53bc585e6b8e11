package dev.calvelor.nzb720.service.download

import dev.calvelor.nzb720.core.network.HttpMethod

data class DownloadTransportRequest(
    val method: HttpMethod,
    val relativePath: String,
    val headers: Map<String, String> = emptyMap(),
    val body: ByteArray? = null,
    val auth: DownloadAuthentication = DownloadAuthentication.None,
    val timeoutMillis: Long = 30_000,
    /** A server-issued query parameter (µTorrent's WebUI token), added after the path passed the URL policy. */
    val sessionQuery: Pair<String, String>? = null,
) {
    init {
        // Rejects "//" prefixes, which would be read as a host-relative reference and leave the
        // bound endpoint.
        require(relativePath.startsWith("/") && !relativePath.startsWith("//")) {
            "Download requests must be endpoint-relative"
        }
        // Limits timeouts to between one millisecond and two minutes; zero or negative values fail
        // construction.
        require(timeoutMillis in 1..120_000) { "Invalid timeout" }
    }
}
