/*
 * Property reference to ArrSeries.raw; get casts its receiver to ArrSeries, so any other receiver
 * throws ClassCastException.
 */
package dev.calvelor.nzb720.service.arr

import kotlin.jvm.internal.PropertyReference1Impl

internal object CurrentResourceSeriesRaw : PropertyReference1Impl(
    ArrSeries::class.java,
    "raw",
    "getRaw()Ldev/calvelor/nzb720/service/arr/ArrJson\$Object;",
    0,
) {
    override fun get(receiver: Any?): Any? = (receiver as ArrSeries).raw
}
