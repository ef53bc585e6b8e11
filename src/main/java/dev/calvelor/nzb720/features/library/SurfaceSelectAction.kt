/*
 * Binds one surface to a selection callback, so invoking it calls onSurfaceSelected with that
 * surface.
 */
package dev.calvelor.nzb720.features.library

private class SurfaceSelectAction(
    private val onSurfaceSelected: (ArrSurface) -> Unit,
    private val surface: ArrSurface,
) : () -> Unit {
    override operator fun invoke() {
        onSurfaceSelected(surface)
    }
}
