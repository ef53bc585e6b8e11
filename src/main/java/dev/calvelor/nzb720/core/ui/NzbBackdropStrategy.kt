package dev.calvelor.nzb720.core.ui

/** Backdrop families. */
enum class NzbBackdropStrategy {
    /**
     * A brand-neutral backdrop, used by the startup theme chooser.
     */
    NEUTRAL,
    /**
     * Each profile's backdrop comes from its own family; NEUTRAL is used only by
     * ChooserComposition.
     */
    ORBITAL_TECHNICAL,
    PRINTED_PAPER,
    SOFT_CANVAS,
}
