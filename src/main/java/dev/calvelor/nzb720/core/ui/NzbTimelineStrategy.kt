/*
 * Enumerates three named timeline strategies; no behavior is attached to them.
 */
package dev.calvelor.nzb720.core.ui

enum class NzbTimelineStrategy {
    ORBITAL_NODES,
    PRINTED_LEDGER,
    SOFT_GROUPED,
}
