/*
 * Declares a suspending lookup mapping an export configuration to named byte-array secrets.
 */
package dev.calvelor.nzb720.core.export

interface ExportSecretProvider {
    suspend fun secretsFor(configuration: ExportConfiguration): Map<String, ByteArray>
}
