/*
 * Binds one ArrDecoders as a one-argument function that decodes ArrJson into a single ArrMovie.
 */
package dev.calvelor.nzb720.service.arr

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference for `ArrDecoders::movie`.
 */
internal class MovieDecoder(
    decoders: ArrDecoders,
) : FunctionReferenceImpl(1, decoders, ArrDecoders::class.java, "movie", "movie(Ldev/calvelor/nzb720/service/arr/ArrJson;)Ldev/calvelor/nzb720/service/arr/ArrMovie;", 0),
    (ArrJson) -> ArrMovie {
    /**
     * Casts the bound receiver back to ArrDecoders, then delegates to movie.
     */
    override fun invoke(json: ArrJson): ArrMovie = (receiver as ArrDecoders).movie(json)
}
