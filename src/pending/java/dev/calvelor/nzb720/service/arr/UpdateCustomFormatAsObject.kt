/*
 * Binds one ArrApiClient as a one-argument function that narrows ArrJson to ArrJson.Object through
 * asObject.
 */
package dev.calvelor.nzb720.service.arr

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference for `ArrApiClient::asObject`.
 */
internal class UpdateCustomFormatAsObject(
    client: ArrApiClient,
) : FunctionReferenceImpl(1, client, ArrApiClient::class.java, "asObject", "asObject(Ldev/calvelor/nzb720/service/arr/ArrJson;)Ldev/calvelor/nzb720/service/arr/ArrJson\$Object;", 0),
    (ArrJson) -> ArrJson.Object {
    /**
     * Casts the untyped bound receiver back to ArrApiClient before calling asObject.
     */
    override fun invoke(json: ArrJson): ArrJson.Object = (receiver as ArrApiClient).asObject(json)
}
