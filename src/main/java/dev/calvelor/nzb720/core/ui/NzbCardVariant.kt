/*
 * Enumerates four card variants; ordinals follow this declaration order.
 */
package dev.calvelor.nzb720.core.ui

enum class NzbCardVariant {
    STANDARD,
    INSET,
    HERO,
    OVERLAY,
}
