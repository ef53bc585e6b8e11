package dev.calvelor.nzb720.core.ui

/** Representative palette luminance of a design or launch appearance. */
enum class IntrinsicLuminance {
    /**
     * Used to pick the dark or light palette, independent of the system setting for chosen
     * designs.
     */
    LIGHT,
    DARK,
}
