/*
 * Builds a failed Result carrying a PresentationOperationUnavailableException with the given code
 * and message.
 */
package dev.calvelor.nzb720.integration

internal fun <T> unavailable(
    code: String,
    message: String,
): Result<T> =
    Result.failure(PresentationOperationUnavailableException(code, message))
