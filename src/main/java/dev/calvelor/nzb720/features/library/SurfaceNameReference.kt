/*
 * Property reference object for ArrSurface.name. Its get casts the receiver to ArrSurface, so any
 * other receiver throws.
 */
package dev.calvelor.nzb720.features.library

import kotlin.jvm.internal.PropertyReference1Impl

private object SurfaceNameReference : PropertyReference1Impl(
    ArrSurface::class.java,
    "name",
    "name()Ljava/lang/String;",
    0,
) {
    override fun get(receiver: Any?): Any? = (receiver as ArrSurface).name
}
