/*
 * Carries a machine-readable operation code alongside the IllegalStateException message.
 */
package dev.calvelor.nzb720.integration

class PresentationOperationUnavailableException(
    val operationCode: String,
    message: String,
) : IllegalStateException(message)
