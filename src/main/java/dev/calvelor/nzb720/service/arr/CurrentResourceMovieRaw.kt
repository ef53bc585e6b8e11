/*
 * Property reference to ArrMovie.raw; get casts its receiver to ArrMovie, so any other receiver
 * throws ClassCastException.
 */
package dev.calvelor.nzb720.service.arr

import kotlin.jvm.internal.PropertyReference1Impl

internal object CurrentResourceMovieRaw : PropertyReference1Impl(
    ArrMovie::class.java,
    "raw",
    "getRaw()Ldev/calvelor/nzb720/service/arr/ArrJson\$Object;",
    0,
) {
    override fun get(receiver: Any?): Any? = (receiver as ArrMovie).raw
}
