/*
 * Binds one ArrDecoders as a one-argument function that decodes ArrJson into a list of ArrMovie.
 */
package dev.calvelor.nzb720.service.arr

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference for `ArrDecoders::movies`.
 */
internal class MoviesDecoder(
    decoders: ArrDecoders,
) : FunctionReferenceImpl(1, decoders, ArrDecoders::class.java, "movies", "movies(Ldev/calvelor/nzb720/service/arr/ArrJson;)Ljava/util/List;", 0),
    (ArrJson) -> List<ArrMovie> {
    /**
     * Casts the bound receiver back to ArrDecoders, then delegates to movies.
     */
    override fun invoke(json: ArrJson): List<ArrMovie> = (receiver as ArrDecoders).movies(json)
}
