/*
 * Wraps a composable that takes a back stack entry in the AnimatedContentScope receiver form used
 * by navigation destinations; the scope is not used.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

internal class NavComposableContent(
    private val content: @Composable (NavBackStackEntry) -> Unit,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        content(entry)
    }
}
