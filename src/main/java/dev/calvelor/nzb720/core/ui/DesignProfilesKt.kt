/*
 * Fixed bundles of NzbCompositionStrategies, each setting the backdrop, chrome, heading,
 * dashboard, library item, timeline and activity styles plus the label case in one value. The
 * soft, printed and orbital bundles take every strategy from the family with the same prefix. The
 * chooser bundle repeats the soft choices and changes only the backdrop, to NEUTRAL.
 */
@file:JvmName("DesignProfilesKt")

package dev.calvelor.nzb720.core.ui

/**
 * Soft family throughout, with sentence-case labels.
 */
val SoftComposition = NzbCompositionStrategies(
    backdrop = NzbBackdropStrategy.SOFT_CANVAS,
    chrome = NzbChromeStrategy.SOFT_FLOATING,
    heading = NzbHeadingStrategy.SOFT_SENTENCE,
    dashboard = NzbDashboardStrategy.SOFT_STATUS_HERO,
    libraryItem = NzbLibraryItemStrategy.SOFT_POSTER,
    timeline = NzbTimelineStrategy.SOFT_GROUPED,
    activity = NzbActivityStrategy.SOFT_GROUPED,
    labelCase = NzbLabelCase.SENTENCE,
)

/**
 * Printed family throughout, with editorial label case; the dashboard, timeline and activity all
 * use the ledger form.
 */
val PrintedComposition = NzbCompositionStrategies(
    backdrop = NzbBackdropStrategy.PRINTED_PAPER,
    chrome = NzbChromeStrategy.PRINTED_RULED,
    heading = NzbHeadingStrategy.PRINTED_REGISTER,
    dashboard = NzbDashboardStrategy.PRINTED_LEDGER,
    libraryItem = NzbLibraryItemStrategy.PRINTED_CATALOGUE,
    timeline = NzbTimelineStrategy.PRINTED_LEDGER,
    activity = NzbActivityStrategy.PRINTED_LEDGER,
    labelCase = NzbLabelCase.EDITORIAL,
)

/**
 * Orbital family throughout, with technical label case; the heading, library item and activity
 * share the telemetry style.
 */
val OrbitalComposition = NzbCompositionStrategies(
    backdrop = NzbBackdropStrategy.ORBITAL_TECHNICAL,
    chrome = NzbChromeStrategy.ORBITAL_FLOATING,
    heading = NzbHeadingStrategy.ORBITAL_TELEMETRY,
    dashboard = NzbDashboardStrategy.ORBITAL_HEALTH_ORBIT,
    libraryItem = NzbLibraryItemStrategy.ORBITAL_TELEMETRY,
    timeline = NzbTimelineStrategy.ORBITAL_NODES,
    activity = NzbActivityStrategy.ORBITAL_TELEMETRY,
    labelCase = NzbLabelCase.TECHNICAL,
)

/**
 * Composition for the startup chooser: the soft strategies on a neutral backdrop.
 */
val ChooserComposition = NzbCompositionStrategies(
    backdrop = NzbBackdropStrategy.NEUTRAL,
    chrome = NzbChromeStrategy.SOFT_FLOATING,
    heading = NzbHeadingStrategy.SOFT_SENTENCE,
    dashboard = NzbDashboardStrategy.SOFT_STATUS_HERO,
    libraryItem = NzbLibraryItemStrategy.SOFT_POSTER,
    timeline = NzbTimelineStrategy.SOFT_GROUPED,
    activity = NzbActivityStrategy.SOFT_GROUPED,
    labelCase = NzbLabelCase.SENTENCE,
)
