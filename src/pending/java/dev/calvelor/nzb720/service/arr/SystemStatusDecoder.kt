/*
 * Binds one ArrApiClient as a one-argument function that decodes ArrJson into an ArrSystemStatus.
 */
package dev.calvelor.nzb720.service.arr

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference for `ArrApiClient::decodeStatus`.
 */
internal class SystemStatusDecoder(
    client: ArrApiClient,
) : FunctionReferenceImpl(1, client, ArrApiClient::class.java, "decodeStatus", "decodeStatus(Ldev/calvelor/nzb720/service/arr/ArrJson;)Ldev/calvelor/nzb720/service/arr/ArrSystemStatus;", 0),
    (ArrJson) -> ArrSystemStatus {
    /**
     * The untyped bound receiver is cast back to ArrApiClient before decodeStatus runs.
     */
    override fun invoke(json: ArrJson): ArrSystemStatus = (receiver as ArrApiClient).decodeStatus(json)
}
