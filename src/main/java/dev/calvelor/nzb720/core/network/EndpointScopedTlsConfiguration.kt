/*
 * Builds per-endpoint TLS socket factories whose only trust anchor is the endpoint's stored
 * certificate. Both public constructors reduce to a lookup from record ID to trust, backed either
 * by a store or by an in-memory index.
 */
package dev.calvelor.nzb720.core.network

import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

class EndpointScopedTlsConfiguration private constructor(
    private val resolveTrust: (String) -> EndpointCertificateTrust?,
) : ScopedTlsConfiguration {
    constructor(
        store: EndpointCertificateTrustStore,
    ) : this(resolveTrust = store::resolve)

    constructor(trusts: Collection<EndpointCertificateTrust>) : this(
        resolveTrust = trusts.associateBy { it.recordId }.also { indexed ->
            require(indexed.size == trusts.size) { "Trust record IDs must be unique" }
        }::get,
    )

    override fun socketFactory(binding: EndpointBinding): SSLSocketFactory? {
        val recordId = binding.trustRecordId ?: return null
        val trust = resolveTrust(recordId)
            ?: throw UrlPolicyViolation("Endpoint references an unavailable trust record; review or remove its custom certificate")
        // Stops a record saved for one endpoint from being reused by another.
        if (trust.endpointId != binding.endpointId) {
            throw UrlPolicyViolation("Trust records cannot be used by another endpoint")
        }

        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // Loading with null creates an empty key store, which must happen before entries are
            // added.
            load(null, null)
            setCertificateEntry("endpoint-certificate", trust.certificate)
        }
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            init(keyStore)
        }
        return SSLContext.getInstance("TLS").apply {
            init(null, trustManagerFactory.trustManagers, null)
        }.socketFactory
    }
}
