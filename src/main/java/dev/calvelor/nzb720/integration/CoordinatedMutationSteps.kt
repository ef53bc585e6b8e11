/*
 * Bundles the suspendable commit and compatibility-check callbacks of one coordinated mutation.
 */
package dev.calvelor.nzb720.integration

data class CoordinatedMutationSteps(
    val commitLegacyAndVault: suspend () -> Unit,
    val commitPresentation: suspend () -> Unit,
    val verifyCompatibility: suspend () -> Boolean,
)
