/*
 * Property reference to ArrEpisode.raw; get casts its receiver to ArrEpisode, so any other
 * receiver throws ClassCastException.
 */
package dev.calvelor.nzb720.service.arr

import kotlin.jvm.internal.PropertyReference1Impl

internal object CurrentResourceEpisodeRaw : PropertyReference1Impl(
    ArrEpisode::class.java,
    "raw",
    "getRaw()Ldev/calvelor/nzb720/service/arr/ArrJson\$Object;",
    0,
) {
    override fun get(receiver: Any?): Any? = (receiver as ArrEpisode).raw
}
