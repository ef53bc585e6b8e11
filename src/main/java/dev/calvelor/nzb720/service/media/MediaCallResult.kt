/*
 * Holds the outcome of one media call: either the parsed JSON or the ServiceFailure that stopped
 * it.
 */
package dev.calvelor.nzb720.service.media

import dev.calvelor.nzb720.core.model.ServiceFailure

internal sealed interface MediaCallResult {
    data class Json(val value: MediaJsonValue) : MediaCallResult
    data class Failure(val failure: ServiceFailure) : MediaCallResult
}
