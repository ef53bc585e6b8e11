package dev.calvelor.nzb720.service.arr

import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Property reference for [ArrSeries.raw].
 */
internal object SeriesRawProperty : PropertyReference1Impl(
    ArrSeries::class.java,
    "raw",
    "getRaw()Ldev/calvelor/nzb720/service/arr/ArrJson\$Object;",
    0,
) {
    /** Returns the series' raw JSON object. */
    override fun get(receiver: Any?): Any? = (receiver as ArrSeries).raw
}
