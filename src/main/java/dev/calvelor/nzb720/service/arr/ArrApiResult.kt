/*
 * Holds either a value with its status code and headers, or a ServiceFailure, so callers must
 * handle both cases.
 */
package dev.calvelor.nzb720.service.arr

import dev.calvelor.nzb720.core.model.ServiceFailure

sealed interface ArrApiResult<out T> {
    data class Success<T>(val value: T, val statusCode: Int, val headers: Map<String, List<String>>) : ArrApiResult<T>
    data class Failure(val failure: ServiceFailure) : ArrApiResult<Nothing>
}
