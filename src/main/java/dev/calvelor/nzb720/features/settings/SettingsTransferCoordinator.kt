/*
 * Runs password-protected settings export and import, and each direction first asks the authorizer
 * before touching any data. Export takes the store's payload, encrypts it and writes the resulting
 * envelope to the stream. Import reads the stream under a size cap, decrypts it and hands the
 * payload back to the store. Outcomes from the handled steps are reported as a
 * SettingsTransferResult rather than thrown. Byte arrays holding payloads or envelopes are
 * zero-filled in finally blocks once they have been used.
 */
package dev.calvelor.nzb720.features.settings

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

class SettingsTransferCoordinator(
    private val archiveStore: SettingsArchivePayloadStore,
    private val authorizer: SensitiveOperationAuthorizer,
    private val cryptography: PasswordEncryptedSettingsArchive = PasswordEncryptedSettingsArchive(),
) {
    suspend fun exportTo(output: OutputStream, password: CharArray): SettingsTransferResult {
        if (!authorizer.authorize()) {
            password.fill('\u0000')
            return SettingsTransferResult.AuthorizationRequired
        }
        val export = archiveStore.exportPayload()
        if (export.isFailure) {
            password.fill('\u0000')
            return SettingsTransferResult.Failed("Could not prepare the encrypted settings export.")
        }
        val payload = export.getOrThrow()
        // Exceptions thrown while encrypting or writing are turned into Failed, and payload is
        // zeroed on every path through this try.
        return try {
            when (val encrypted = cryptography.encrypt(payload, password)) {
                is ArchiveEncryptionResult.Encrypted -> try {
                    output.write(encrypted.envelope)
                    output.flush()
                    SettingsTransferResult.Complete
                } finally {
                    // The envelope is zeroed even when write or flush throws, before the outer
                    // catch maps that exception to Failed.
                    encrypted.envelope.fill(0)
                }

                ArchiveEncryptionResult.TooLarge -> SettingsTransferResult.ArchiveTooLarge
                ArchiveEncryptionResult.Failed -> SettingsTransferResult.Failed("Could not encrypt the settings export.")
            }
        } catch (_: Exception) {
            SettingsTransferResult.Failed("Could not write the encrypted settings export.")
        } finally {
            payload.fill(0)
        }
    }

    suspend fun importFrom(input: InputStream, password: CharArray): SettingsTransferResult {
        if (!authorizer.authorize()) {
            password.fill('\u0000')
            return SettingsTransferResult.AuthorizationRequired
        }
        // A read error becomes Failed, while a null from readBounded means the size cap was passed
        // and becomes ArchiveTooLarge.
        val envelope = try {
            readBounded(input)
        } catch (_: Exception) {
            password.fill('\u0000')
            return SettingsTransferResult.Failed("Could not read the encrypted settings archive.")
        } ?: run {
            password.fill('\u0000')
            return SettingsTransferResult.ArchiveTooLarge
        }
        // There is no catch here, so exceptions from decrypt or replaceFromImport propagate, but
        // the envelope is still zeroed first.
        return try {
            when (val decrypted = cryptography.decrypt(envelope, password)) {
                is ArchiveDecryptionResult.Decrypted -> try {
                    archiveStore.replaceFromImport(decrypted.payload).fold(
                        onSuccess = { SettingsTransferResult.Complete },
                        onFailure = {
                            SettingsTransferResult.Failed("Could not import the encrypted settings archive.")
                        },
                    )
                } finally {
                    decrypted.payload.fill(0)
                }

                ArchiveDecryptionResult.Invalid -> SettingsTransferResult.InvalidArchive
            }
        } finally {
            envelope.fill(0)
        }
    }

    // Reads the whole stream, or returns null once it grows past the archive size limit.
    private fun readBounded(input: InputStream): ByteArray? {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read == -1) {
                buffer.fill(0)
                return output.toByteArray()
            }
            // The check runs before writing, so the limit itself is accepted: with 5243000 bytes
            // held, a read of 8 passes and a read of 9 returns null.
            if (output.size() + read > 5243008) {
                buffer.fill(0)
                return null
            }
            output.write(buffer, 0, read)
        }
    }
}
