/*
 * Enumerates four button kinds; ordinals follow this declaration order.
 */
package dev.calvelor.nzb720.core.ui

enum class NzbButtonKind {
    PRIMARY,
    SECONDARY,
    QUIET,
    DESTRUCTIVE,
}
