/*
 * Carries a ServiceFailure as an exception and uses the failure's safeMessage as its message.
 */
package dev.calvelor.nzb720.service.legacytv

import dev.calvelor.nzb720.core.model.ServiceFailure

internal class LegacyTvRequestException(val failure: ServiceFailure) :
    IllegalStateException(failure.safeMessage)
