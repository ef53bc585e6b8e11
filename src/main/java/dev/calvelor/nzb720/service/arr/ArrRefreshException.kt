/*
 * Carries a ServiceFailure as an exception, using its safeMessage as the exception message.
 */
package dev.calvelor.nzb720.service.arr

import dev.calvelor.nzb720.core.model.ServiceFailure

internal class ArrRefreshException(val failure: ServiceFailure) : IllegalStateException(failure.safeMessage)
