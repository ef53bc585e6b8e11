/*
 * Checks the endpoint rules on plain inputs: addresses parsed into bindings, request paths joined
 * to a binding's base, and query strings scanned for credential-like keys.
 */
package dev.calvelor.nzb720.core.network

import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.ServiceId
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class EndpointPolicyTest {
    /**
     * The service and endpoint ids are fixed; only the address and the cleartext opt-in vary.
     */
    private fun parse(address: String, cleartextOptIn: Boolean = false) =
        EndpointAddressParser.parseBinding(ServiceId("svc"), EndpointId("ep"), address, cleartextOptIn = cleartextOptIn)

    @Test
    fun plainHttpNeedsTheCleartextOptInAndBadAddressesAreRefused() {
        assertThrows(UrlPolicyViolation::class.java) { parse("http://192.0.2.10:7878") }
        val binding = parse("http://192.0.2.10:7878/radarr/", cleartextOptIn = true)
        // The base path's trailing slash and the request's leading slash join into one, and the
        // query is kept.
        assertEquals(URI("http://192.0.2.10:7878/radarr/api/v3/movie?id=4"), EndpointUrlPolicy.build(binding, "/api/v3/movie?id=4"))
        // In order: a port above 65535, user info, a credential-like query, and a scheme other
        // than http or https.
        for (bad in listOf("https://host:99999", "https://user:pw@host", "https://host/?apikey=x", "ftp://host")) {
            assertThrows(bad, UrlPolicyViolation::class.java) { parse(bad) }
        }
    }

    @Test
    fun requestPathsMayNotTraverseAndBasePathsMayNotCarryCredentials() {
        val binding = parse("https://media.example/base")
        for (path in listOf("/api/../secret", "/api/%2e%2e/secret", "/api/%2F")) {
            assertThrows(path, UrlPolicyViolation::class.java) { EndpointUrlPolicy.build(binding, path) }
        }
        // Credential-looking base paths are refused at parse time: a key=value segment and a run
        // of 32 hex characters.
        for (base in listOf("https://media.example/apikey=abc", "https://media.example/0123456789abcdef0123456789abcdef")) {
            assertThrows(base, UrlPolicyViolation::class.java) { parse(base) }
        }
    }

    @Test
    fun credentialLikeQueryKeysAreFoundAfterDecoding() {
        assertTrue("page=1&api_key=x".hasCredentialLikeQueryKey())
        // %2D decodes to '-', so the key is matched as Access-Token.
        assertTrue("Access%2DToken=x".hasCredentialLikeQueryKey())
        assertFalse("page=1&sortKey=title".hasCredentialLikeQueryKey())
    }
}
