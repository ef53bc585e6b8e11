/*
 * Bundles one choice from each strategy plus a label case; data class equality compares all eight
 * fields.
 */
package dev.calvelor.nzb720.core.ui

data class NzbCompositionStrategies(
    val backdrop: NzbBackdropStrategy,
    val chrome: NzbChromeStrategy,
    val heading: NzbHeadingStrategy,
    val dashboard: NzbDashboardStrategy,
    val libraryItem: NzbLibraryItemStrategy,
    val timeline: NzbTimelineStrategy,
    val activity: NzbActivityStrategy,
    val labelCase: NzbLabelCase,
)
