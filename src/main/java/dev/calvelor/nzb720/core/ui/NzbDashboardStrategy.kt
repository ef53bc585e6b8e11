/*
 * Enumerates three dashboard strategies, chosen through the composition bundle's dashboard field.
 */
package dev.calvelor.nzb720.core.ui

enum class NzbDashboardStrategy {
    ORBITAL_HEALTH_ORBIT,
    PRINTED_LEDGER,
    SOFT_STATUS_HERO,
}
