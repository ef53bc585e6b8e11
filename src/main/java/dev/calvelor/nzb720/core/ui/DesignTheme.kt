package dev.calvelor.nzb720.core.ui

/**
 * A selectable visual design. Persisted by [persistedId], never by enum ordinal.
 */
enum class DesignTheme(
    val displayName: String,
    val shortDescription: String,
    val intrinsicLuminance: IntrinsicLuminance,
) {
    /**
     * Renaming a constant changes persistedId and orphans stored selections unless the serializer
     * maps the old name.
     */
    ORBITAL_CONSOLE(
        "Orbital Console",
        "Dark cinematic telemetry with mint status and violet signal accents.",
        IntrinsicLuminance.DARK,
    ),
    PRINTED_CONTROL_SHEET(
        "Printed Control Sheet",
        "Warm paper, hard rules, numbered registers, and high-contrast utility ink.",
        IntrinsicLuminance.LIGHT,
    ),
    /**
     * Declaration order is the order of DesignTheme.entries, which decode scans.
     */
    SOFT_UTILITY(
        "Soft Utility",
        "Calm tactile surfaces with seafoam, coral, and lavender cues.",
        IntrinsicLuminance.LIGHT,
    );

    /** The identity used for persistence; equal to the enum name. */
    val persistedId: String get() = name
}
