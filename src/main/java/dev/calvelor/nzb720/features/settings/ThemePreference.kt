/*
 * Enumerates the three selectable theme settings: system, light and dark.
 */
package dev.calvelor.nzb720.features.settings

enum class ThemePreference {
    SYSTEM,
    LIGHT,
    DARK,
}
