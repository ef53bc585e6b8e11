/*
 * Binds one ArrApiClient as a one-argument function from ArrJson to ArrCollection, for code that
 * takes a decoder.
 */
package dev.calvelor.nzb720.service.arr

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference for `ArrApiClient::decodeCollection`.
 */
internal class CollectionDecoder(
    client: ArrApiClient,
) : FunctionReferenceImpl(1, client, ArrApiClient::class.java, "decodeCollection", "decodeCollection(Ldev/calvelor/nzb720/service/arr/ArrJson;)Ldev/calvelor/nzb720/service/arr/ArrCollection;", 0),
    (ArrJson) -> ArrCollection {
    /**
     * The base class keeps the bound client untyped, so it is cast back before delegating.
     */
    override fun invoke(json: ArrJson): ArrCollection = (receiver as ArrApiClient).decodeCollection(json)
}
