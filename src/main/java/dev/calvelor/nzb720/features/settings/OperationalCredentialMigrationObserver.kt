/*
 * Single-method callback that is told each migration checkpoint as it is reached.
 */
package dev.calvelor.nzb720.features.settings

fun interface OperationalCredentialMigrationObserver {
    fun reached(checkpoint: OperationalCredentialMigrationCheckpoint)
}
