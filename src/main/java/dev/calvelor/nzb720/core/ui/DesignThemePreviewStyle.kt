/*
 * The two preview renderings of a design theme: full, or strip.
 */
package dev.calvelor.nzb720.core.ui

enum class DesignThemePreviewStyle { FULL, STRIP }
