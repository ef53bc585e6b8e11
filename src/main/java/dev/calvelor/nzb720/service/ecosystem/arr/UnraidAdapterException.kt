package dev.calvelor.nzb720.service.ecosystem.arr

import dev.calvelor.nzb720.core.model.ServiceFailure

/**
 * The failure's safeMessage becomes the message.
 */
internal class UnraidAdapterException(val failure: ServiceFailure) : IllegalStateException(failure.safeMessage)
