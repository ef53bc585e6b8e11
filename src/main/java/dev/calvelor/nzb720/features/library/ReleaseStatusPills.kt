/*
 * Adds a status pill for each non-null attribute of the release, in order: quality, language, then
 * score.
 */
package dev.calvelor.nzb720.features.library

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

@Composable
internal fun FlowRowScope.ReleaseStatusPills(release: ArrInteractiveRelease) {
    release.quality?.let { StatusPill(it) }
    release.language?.let { StatusPill(it) }
    // The score gets a "CF " prefix, so 35 shows as "CF 35".
    release.customFormatScore?.let { StatusPill("CF $it") }
}
