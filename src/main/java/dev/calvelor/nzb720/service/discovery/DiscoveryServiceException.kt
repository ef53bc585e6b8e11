package dev.calvelor.nzb720.service.discovery

import dev.calvelor.nzb720.core.model.ServiceFailure

/**
 * Carries a classified failure from a discovery call; the message is the failure's safe text, so
 * it can be shown as it is.
 */
internal class DiscoveryServiceException(
    val failure: ServiceFailure,
) : RuntimeException(failure.safeMessage)
