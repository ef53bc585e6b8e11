/*
 * Single-method function type mapping a service string to its EndpointCertificateTrust.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.network.EndpointCertificateTrust

private fun interface CertificateTrustResolver {
    operator fun invoke(service: String): EndpointCertificateTrust
}
