/*
 * Unchecked exception that carries a ServiceFailure and takes its safeMessage as the message.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

import dev.calvelor.nzb720.core.model.ServiceFailure

internal class ParityServiceException(val failure: ServiceFailure) : RuntimeException(failure.safeMessage)
