/*
 * Collects certificate trust records for reviewed drafts in memory, naming each "draft-trust-N"
 * from a counter. add builds each record with parseReviewedEndpointCertificate, and any exception
 * from it propagates to the caller.
 */
package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.network.EndpointCertificateTrust
import dev.calvelor.nzb720.core.network.parseReviewedEndpointCertificate

import java.io.Closeable
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

internal class EphemeralEndpointTrusts : Closeable {
    private val trusts = mutableListOf<EndpointCertificateTrust>()
    private var nextId = 1

    @Throws(IOException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun add(endpointId: EndpointId, draft: ReviewedCertificateDraft): String {
        // The counter advances before parsing, so a draft that fails to parse still uses up its
        // number and the next id skips it.
        val id = "draft-trust-${nextId++}"
        trusts +=
            parseReviewedEndpointCertificate(
                recordId = id,
                endpointId = endpointId,
                certificatePem = draft.certificatePem,
                reviewedSha256Fingerprint = draft.sha256Fingerprint,
            )
        return id
    }

    /**
     * Returns a snapshot, so a later add or close does not change a list already handed out.
     */
    fun records(): List<EndpointCertificateTrust> = trusts.toList()

    override fun close() {
        trusts.clear()
    }
}
