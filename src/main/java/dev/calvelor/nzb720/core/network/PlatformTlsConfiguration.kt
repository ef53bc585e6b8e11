package dev.calvelor.nzb720.core.network

import javax.net.ssl.SSLSocketFactory

/**
 * Keeps normal system certificate validation. Endpoints that require a scoped
 * trust record are rejected because none can be configured here.
 */
internal object PlatformTlsConfiguration : ScopedTlsConfiguration {
    /**
     * Returning null leaves the platform's default TLS validation in place; any binding that names
     * a trust record fails instead of silently falling back to it.
     */
    override fun socketFactory(binding: EndpointBinding): SSLSocketFactory? =
        if (binding.trustRecordId == null) null
        else throw UrlPolicyViolation("A scoped trust record is required but not configured")
}
