/*
 * Fixed string tags that tests use to find the startup chooser, the settings appearance controls,
 * the deck navigation rail and the parts of the shared dialog. Tags tied to a theme are built from
 * DesignTheme.testSlug, so each theme gets its own tag that follows its persistedId.
 */
package dev.calvelor.nzb720.core.ui

import java.util.Locale

/** Stable test contract for semantic startup chooser/settings controls. */
object DesignTestTags {
    const val CHOOSER = "design-theme-chooser"
    const val CHOOSER_HEADING = "design-theme-chooser-heading"
    const val CHOOSER_SCROLL = "design-theme-chooser-scroll"
    /**
     * For example, SOFT_UTILITY gives design-theme-option-soft-utility; the preview tag below uses
     * the same slug.
     */
    fun startupOption(theme: DesignTheme): String = "design-theme-option-${theme.testSlug()}"
    fun startupPreview(theme: DesignTheme): String = "design-theme-preview-${theme.testSlug()}"
    const val CONFIRM = "design-theme-confirm"
    const val SAVE_PROGRESS = "design-theme-save-progress"
    const val SAVE_ERROR = "design-theme-save-error"

    const val SETTINGS_APPEARANCE = "settings-appearance"
    fun settingsOption(theme: DesignTheme): String = "settings-design-theme-option-${theme.testSlug()}"
    const val SETTINGS_SAVE_ERROR = "settings-design-theme-save-error"
    const val SETTINGS_SCROLL = "settings-scroll"
    /**
     * Lowercases the title and turns only spaces into hyphens, so "Design Theme" gives
     * settings-section-heading-design-theme, and other punctuation stays as it is.
     */
    fun settingsSectionHeading(title: String): String =
        "settings-section-heading-${title.lowercase(Locale.ROOT).replace(' ', '-')}"

    /** Root tag of the deck navigation rail. */
    const val DECK_NAVIGATION_RAIL = "deck-navigation-rail"

    /** Tags for the parts of the shared dialog. */
    const val DIALOG_BODY = "nzb-dialog-body"
    const val DIALOG_CONFIRM = "nzb-dialog-confirm"
    const val DIALOG_DISMISS = "nzb-dialog-dismiss"
    const val DIALOG_SCROLL = "nzb-dialog-scroll"
    const val DIALOG_TITLE = "nzb-dialog-title"
}
