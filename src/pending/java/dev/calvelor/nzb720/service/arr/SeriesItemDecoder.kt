/*
 * Binds one ArrDecoders as a one-argument function that decodes ArrJson into a single ArrSeries.
 */
package dev.calvelor.nzb720.service.arr

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference for `ArrDecoders::seriesItem`.
 */
internal class SeriesItemDecoder(
    decoders: ArrDecoders,
) : FunctionReferenceImpl(1, decoders, ArrDecoders::class.java, "seriesItem", "seriesItem(Ldev/calvelor/nzb720/service/arr/ArrJson;)Ldev/calvelor/nzb720/service/arr/ArrSeries;", 0),
    (ArrJson) -> ArrSeries {
    /**
     * Casts the bound receiver back to ArrDecoders, then delegates to seriesItem.
     */
    override fun invoke(json: ArrJson): ArrSeries = (receiver as ArrDecoders).seriesItem(json)
}
