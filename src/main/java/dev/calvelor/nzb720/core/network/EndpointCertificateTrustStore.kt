/*
 * Declares storage for endpoint certificate trust; the record ID returned by save is the key that
 * resolve and remove take.
 */
package dev.calvelor.nzb720.core.network

import dev.calvelor.nzb720.core.model.EndpointId

interface EndpointCertificateTrustStore {
    fun save(
        endpointId: EndpointId,
        certificatePem: String,
        reviewedSha256Fingerprint: String,
    ): String

    fun resolve(recordId: String): EndpointCertificateTrust?

    fun remove(recordId: String): Boolean
}
