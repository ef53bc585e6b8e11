/*
 * Holds one service endpoint in a form that can be stored and compared, and checks it every time
 * one is built. Both factories end in the primary constructor. Its init block validates the route
 * order and the fingerprint, then runs the URL policy on the binding that toBinding builds, so no
 * instance exists that failed those checks. fromAddress takes its scheme, host, port and path from
 * the address parser, and fromStoredComponents takes them from stored columns. toBinding turns an
 * instance back into an EndpointBinding.
 */
package dev.calvelor.nzb720.core.network

import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.EndpointRole
import dev.calvelor.nzb720.core.model.ServiceId
import java.net.URI
import java.util.Locale

/**
 * The public form of one endpoint, as it is stored and compared: canonical scheme, host, port and
 * base path with its route order, and trust named only by the pinned certificate fingerprint, so
 * it holds nothing secret. Construction runs the endpoint URL policy, so a stored row that no
 * longer forms a safe origin throws instead of becoming an endpoint.
 */
data class CredentialFreeEndpoint(
    val serviceId: ServiceId,
    val endpointId: EndpointId,
    val role: EndpointRole,
    val routeOrder: Int,
    val fallbackGroup: String?,
    val scheme: String,
    val canonicalHost: String,
    val port: Int,
    val basePath: String,
    val cleartextOptIn: Boolean,
    val trustFingerprint: String?,
) {
    /**
     * Runs for every instance, including the result of copy, so a copy that changes a field is
     * checked again. The constructor properties are already assigned here, which toBinding relies
     * on.
     */
    init {
        // Zero is allowed and -1 throws IllegalArgumentException.
        require(routeOrder >= 0) { "Endpoint route order cannot be negative" }
        // A present fingerprint must be exactly 64 hex digits, in either case, which is a SHA-256
        // digest of 32 bytes at two digits each. A string of 63 or 65 characters, or one with
        // colon separators, fails because matches requires the whole string to fit.
        require(trustFingerprint == null || trustFingerprint.matches(Regex("[A-Fa-f0-9]{64}"))) {
            "Trust fingerprint must be SHA-256 hex"
        }
        // The policy runs last, on a URI built from scheme, host and port with no user info, path,
        // query or fragment. Whatever it throws leaves the object unbuilt.
        EndpointUrlPolicy.validateBinding(toBinding())
    }

    /**
     * The public form names no trust record, so the binding carries none; a caller holding the
     * record attaches it with copy.
     */
    fun toBinding(): EndpointBinding = EndpointBinding(
        endpointId = endpointId,
        serviceId = serviceId,
        origin = URI(scheme, null, canonicalHost, port, null, null, null),
        basePath = basePath,
        cleartextOptIn = cleartextOptIn,
        trustRecordId = null,
    )

    companion object {
        /**
         * Parses an entered address, origin plus optional proxy path, into its canonical form;
         * [location] becomes the route order.
         */
        fun fromAddress(
            serviceId: ServiceId,
            endpointId: EndpointId,
            role: EndpointRole,
            location: Int,
            address: String,
            cleartextOptIn: Boolean = false,
            trustRecordId: String? = null,
        ): CredentialFreeEndpoint {
            // The parsed binding supplies the scheme, host and port through its origin, plus the
            // base path and cleartext flag. The constructor below then applies the URL policy to
            // the rebuilt binding.
            val binding = EndpointAddressParser.parseUnchecked(
                serviceId,
                endpointId,
                address,
                trustRecordId,
                cleartextOptIn,
            )
            // An endpoint built from an address gets no fallback group and no fingerprint. These
            // are not taken from the address.
            return CredentialFreeEndpoint(
                serviceId = serviceId,
                endpointId = endpointId,
                role = role,
                routeOrder = location,
                fallbackGroup = null,
                scheme = binding.origin.scheme,
                canonicalHost = binding.origin.host,
                port = binding.origin.port,
                basePath = binding.basePath,
                cleartextOptIn = binding.cleartextOptIn,
                trustFingerprint = null,
            )
        }

        /**
         * Rebuilds an endpoint from its stored columns. The scheme is kept in lowercase, the form
         * fromAddress yields, so an enum name such as "HTTPS" describes the same endpoint.
         */
        fun fromStoredComponents(
            serviceId: ServiceId,
            endpointId: EndpointId,
            role: EndpointRole,
            routeOrder: Int,
            fallbackGroup: String?,
            scheme: String,
            host: String,
            port: Int,
            basePath: String,
            cleartextOptIn: Boolean,
            trustFingerprint: String?,
        ): CredentialFreeEndpoint = CredentialFreeEndpoint(
            serviceId = serviceId,
            endpointId = endpointId,
            role = role,
            routeOrder = routeOrder,
            fallbackGroup = fallbackGroup,
            scheme = scheme.lowercase(Locale.ROOT),
            canonicalHost = host,
            port = port,
            basePath = basePath,
            cleartextOptIn = cleartextOptIn,
            trustFingerprint = trustFingerprint,
        )
    }
}
