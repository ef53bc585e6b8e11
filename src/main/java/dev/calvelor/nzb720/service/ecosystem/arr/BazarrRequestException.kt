/*
 * Exception that carries a ServiceFailure and takes its safeMessage as the message.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

import dev.calvelor.nzb720.core.model.ServiceFailure

class BazarrRequestException(val failure: ServiceFailure) : Exception(failure.safeMessage)
