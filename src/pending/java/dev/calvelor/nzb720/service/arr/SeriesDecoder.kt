/*
 * Binds one ArrDecoders as a one-argument function that decodes ArrJson into a list of ArrSeries.
 */
package dev.calvelor.nzb720.service.arr

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference for `ArrDecoders::series`.
 */
internal class SeriesDecoder(
    decoders: ArrDecoders,
) : FunctionReferenceImpl(1, decoders, ArrDecoders::class.java, "series", "series(Ldev/calvelor/nzb720/service/arr/ArrJson;)Ljava/util/List;", 0),
    (ArrJson) -> List<ArrSeries> {
    /**
     * Casts the bound receiver back to ArrDecoders, then delegates to series.
     */
    override fun invoke(json: ArrJson): List<ArrSeries> = (receiver as ArrDecoders).series(json)
}
