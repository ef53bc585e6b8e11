/*
 * Builds role-specific tag strings for a surface, e.g. root("main") gives "density-root:main".
 */
package dev.calvelor.nzb720.core.ui

object AppDensitySemantics {
    fun root(surfaceId: String): String = "density-root:$surfaceId"
    fun primaryContent(surfaceId: String): String = "density-primary-content:$surfaceId"
    fun context(surfaceId: String): String = "density-context:$surfaceId"
}
