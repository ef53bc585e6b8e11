/*
 * Exception carrying a ServiceFailure, with its safeMessage as the exception message.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

import dev.calvelor.nzb720.core.model.ServiceFailure

internal class ProwlarrRequestException(
    val failure: ServiceFailure,
) : Exception(failure.safeMessage)
