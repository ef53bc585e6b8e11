/*
 * Two navigation orientation constants, each carrying no data or behaviour.
 */
package dev.calvelor.nzb720.core.ui

enum class NzbNavigationOrientation {
    HORIZONTAL,
    VERTICAL,
}
