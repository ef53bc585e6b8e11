/*
 * Reports whether a sensitive operation may proceed, suspending while approval is sought.
 */
package dev.calvelor.nzb720.features.settings

interface SensitiveOperationAuthorizer {
    suspend fun authorize(): Boolean
}
