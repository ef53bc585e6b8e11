/*
 * Enumerates three chrome strategies, chosen through the composition bundle's chrome field.
 */
package dev.calvelor.nzb720.core.ui

enum class NzbChromeStrategy {
    ORBITAL_FLOATING,
    PRINTED_RULED,
    SOFT_FLOATING,
}
