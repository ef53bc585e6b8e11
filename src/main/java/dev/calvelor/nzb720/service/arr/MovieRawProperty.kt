package dev.calvelor.nzb720.service.arr

import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Property reference for [ArrMovie.raw].
 */
internal object MovieRawProperty : PropertyReference1Impl(
    ArrMovie::class.java,
    "raw",
    "getRaw()Ldev/calvelor/nzb720/service/arr/ArrJson\$Object;",
    0,
) {
    /** Returns the movie's raw JSON object. */
    override fun get(receiver: Any?): Any? = (receiver as ArrMovie).raw
}
