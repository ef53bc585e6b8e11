/*
 * Activity styles, one per design family, chosen through NzbCompositionStrategies.activity.
 */
package dev.calvelor.nzb720.core.ui

enum class NzbActivityStrategy { ORBITAL_TELEMETRY, PRINTED_LEDGER, SOFT_GROUPED }
