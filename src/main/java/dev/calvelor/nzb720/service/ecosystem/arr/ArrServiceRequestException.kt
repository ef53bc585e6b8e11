package dev.calvelor.nzb720.service.ecosystem.arr

import dev.calvelor.nzb720.core.model.ServiceFailure

/**
 * Carries a failed library request through Result; the message comes from safeMessage, so raw
 * details stay in the failure.
 */
internal class ArrServiceRequestException(
    val failure: ServiceFailure,
) : Exception(failure.safeMessage)
