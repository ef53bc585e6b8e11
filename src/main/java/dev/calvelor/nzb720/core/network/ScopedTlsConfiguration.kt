/*
 * Supplies a TLS socket factory for an endpoint binding, or null.
 */
package dev.calvelor.nzb720.core.network

import javax.net.ssl.SSLSocketFactory

interface ScopedTlsConfiguration {
    fun socketFactory(binding: EndpointBinding): SSLSocketFactory?
}
