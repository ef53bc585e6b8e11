/*
 * Outcome of an ArrApiClient request: either a parsed JSON body with its status code, or a
 * ServiceFailure.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

import dev.calvelor.nzb720.core.model.ServiceFailure

internal sealed interface ArrApiResult {
    data class Success(
        val body: ArrJson,

        val statusCode: Int
    ) : ArrApiResult

    data class Failure(
        val failure: ServiceFailure
    ) : ArrApiResult
}
