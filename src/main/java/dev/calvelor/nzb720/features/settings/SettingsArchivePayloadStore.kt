/*
 * Exports settings as bytes and replaces stored settings from an imported payload.
 */
package dev.calvelor.nzb720.features.settings

interface SettingsArchivePayloadStore {
    suspend fun exportPayload(): Result<ByteArray>

    suspend fun replaceFromImport(payload: ByteArray): Result<Unit>
}
