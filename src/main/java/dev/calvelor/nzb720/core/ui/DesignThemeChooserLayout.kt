/*
 * The two layouts for the theme chooser: stacked, or three columns.
 */
package dev.calvelor.nzb720.core.ui

enum class DesignThemeChooserLayout { STACKED, THREE_COLUMN }
