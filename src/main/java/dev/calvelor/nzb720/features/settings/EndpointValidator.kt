/*
 * Turns an endpoint draft into either a configured endpoint or an error message by parsing its
 * address into an origin and a base path. Any exception the parser throws becomes one fixed
 * message, so callers never see parser details.
 */
package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.EndpointAddressParser

object EndpointValidator {
    private val ENDPOINT_VALIDATION_SERVICE_ID = ServiceId("endpoint-validation")

    fun validate(
        input: EndpointDraft,
        serviceId: ServiceId = ENDPOINT_VALIDATION_SERVICE_ID,
    ): EndpointValidation {
        val parsedBinding = runCatching {
            EndpointAddressParser.parseBinding(
                serviceId = serviceId,
                endpointId = input.endpointId,
                address = input.address,
                cleartextOptIn = false,
            )
        }.getOrNull()
            ?: return EndpointValidation.Invalid("Enter a complete HTTPS service address and proxy path.")

        // Validated endpoints never opt into cleartext; the draft's role passes through unchanged.
        return EndpointValidation.Valid(
            ConfiguredEndpoint(
                endpointId = input.endpointId,
                origin = parsedBinding.origin,
                basePath = parsedBinding.basePath,
                cleartextOptIn = false,
                role = input.role,
            ),
        )
    }
}
