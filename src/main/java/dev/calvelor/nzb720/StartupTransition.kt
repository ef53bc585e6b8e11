/*
 * Pairs a StartupMachine with a list of StartupEffect values, empty by default.
 */
package dev.calvelor.nzb720

internal data class StartupTransition(
    val machine: StartupMachine,
    val effects: List<StartupEffect> = emptyList(),
)
