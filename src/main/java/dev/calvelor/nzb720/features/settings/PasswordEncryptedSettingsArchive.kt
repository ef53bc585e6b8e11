/*
 * Seals a settings byte array into a password-protected envelope and opens it again. Both
 * directions derive an AES-256 key from the password with PBKDF2-HMAC-SHA256 and a per-envelope
 * random salt, then run AES-GCM with the magic header as associated data. Every exit path zeroes
 * the caller's password array and the internal working copies, and any failure comes back as a
 * result case rather than an exception.
 */
package dev.calvelor.nzb720.features.settings

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * The random source supplies every salt and nonce, and another instance can be passed in.
 */
class PasswordEncryptedSettingsArchive(
    private val random: SecureRandom = SecureRandom()
) {
    /**
     * Returns TooLarge above 5 MiB, Failed on any error, or else the envelope; the caller's
     * plaintext is left untouched, but its password array is zeroed on every path, so it cannot be
     * reused after the call.
     */
    fun encrypt(plainText: ByteArray, password: CharArray): ArchiveEncryptionResult {
        if (plainText.size > MAX_PLAINTEXT_BYTES) {
            password.fill('\u0000')
            return ArchiveEncryptionResult.TooLarge
        }
        // Works on a copy so that the buffer wiped in finally belongs to this method.
        val safePlainText = plainText.copyOf()
        return try {
            // A fresh salt and nonce on each call mean the same input and password give a
            // different envelope every time.
            val salt = ByteArray(SALT_BYTES).also(random::nextBytes)
            val nonce = ByteArray(IV_BYTES).also(random::nextBytes)
            val key = deriveKey(password, salt)
            try {
                val cipher = Cipher.getInstance(TRANSFORMATION)
                cipher.init(
                    Cipher.ENCRYPT_MODE,
                    SecretKeySpec(key, "AES"),
                    GCMParameterSpec(TAG_BITS, nonce)
                )
                // The magic is authenticated but not encrypted, so decrypt must feed the same
                // bytes or the tag check fails.
                cipher.updateAAD(MAGIC)
                // GCM appends the 16-byte tag, so the ciphertext is the plaintext size plus 16.
                val ciphertext = cipher.doFinal(safePlainText)
                // Envelope layout: magic | salt | nonce | ciphertext with GCM tag
                val output = ByteArrayOutputStream(
                    MAGIC.size + salt.size + nonce.size + ciphertext.size
                ).use { stream ->
                    stream.write(MAGIC)
                    stream.write(salt)
                    stream.write(nonce)
                    stream.write(ciphertext)
                    stream.toByteArray()
                }
                ArchiveEncryptionResult.Encrypted(output)
            } finally {
                // Salt and nonce are already written into the output, so wiping them here leaves
                // the envelope intact.
                key.fill(0)
                salt.fill(0)
                nonce.fill(0)
            }
        } catch (_: Exception) {
            ArchiveEncryptionResult.Failed
        } finally {
            safePlainText.fill(0)
            password.fill('\u0000')
        }
    }

    fun decrypt(envelope: ByteArray, password: CharArray): ArchiveDecryptionResult {
        // Accepts 52 through MAX_ENVELOPE_BYTES inclusive; anything shorter cannot hold the header
        // plus the tag.
        if (envelope.size !in MIN_ENVELOPE_BYTES until MAX_ENVELOPE_BYTES + 1) {
            password.fill('\u0000')
            return ArchiveDecryptionResult.Invalid
        }
        val safeEnvelope = envelope.copyOf()
        return try {
            val magic = safeEnvelope.copyOfRange(0, MAGIC.size)
            if (!magic.contentEquals(MAGIC)) return ArchiveDecryptionResult.Invalid
            val saltOffset = MAGIC.size
            // With the 8-byte magic, the salt sits at 8–23, the nonce at 24–35, and the ciphertext
            // plus tag runs from 36 to the end.
            val nonceOffset = saltOffset + SALT_BYTES
            val cipherOffset = nonceOffset + IV_BYTES
            val salt = safeEnvelope.copyOfRange(saltOffset, nonceOffset)
            val nonce = safeEnvelope.copyOfRange(nonceOffset, cipherOffset)
            val key = deriveKey(password, salt)
            try {
                val cipher = Cipher.getInstance(TRANSFORMATION)
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(key, "AES"),
                    GCMParameterSpec(TAG_BITS, nonce)
                )
                cipher.updateAAD(MAGIC)
                // A wrong password or any altered byte, including the magic, makes this throw
                // AEADBadTagException before any plaintext is returned.
                val plainText = cipher.doFinal(
                    safeEnvelope,
                    cipherOffset,
                    safeEnvelope.size - cipherOffset
                )
                // The envelope cap admits up to MAX_PLAINTEXT_BYTES + 76 bytes of plaintext (128 −
                // 52), so this enforces the same limit encrypt uses.
                if (plainText.size > MAX_PLAINTEXT_BYTES) {
                    plainText.fill(0)
                    ArchiveDecryptionResult.Invalid
                } else {
                    ArchiveDecryptionResult.Decrypted(plainText)
                }
            } finally {
                key.fill(0)
                salt.fill(0)
                nonce.fill(0)
            }
        } catch (_: AEADBadTagException) {
            // A wrong password and corrupt data both map to Invalid, so callers cannot tell them
            // apart.
            ArchiveDecryptionResult.Invalid
        } catch (_: Exception) {
            ArchiveDecryptionResult.Invalid
        } finally {
            safeEnvelope.fill(0)
            password.fill('\u0000')
        }
    }

    /**
     * Returns the raw 32-byte key, which the caller must zero.
     */
    private fun deriveKey(password: CharArray, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(password, salt, PBKDF2_ITERATIONS, KEY_BITS)
        return try {
            SecretKeyFactory.getInstance(PBKDF)
                .generateSecret(spec)
                .encoded
        } finally {
            // Clears the spec's own copy of the password; the caller's array is wiped separately.
            spec.clearPassword()
        }
    }

    companion object {
        private val MAGIC = "NZB720E1".encodeToByteArray()
        private const val PBKDF = "PBKDF2WithHmacSHA256"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * Every encrypt and decrypt spends this many HMAC rounds in deriveKey, so both calls are
         * CPU-heavy.
         */
        private const val PBKDF2_ITERATIONS = 600_000
        private const val SALT_BYTES = 16
        private const val IV_BYTES = 12
        private const val TAG_BITS = 128
        private const val KEY_BITS = 256
        // magic + salt + nonce + GCM tag
        private const val MIN_ENVELOPE_BYTES = 52
        /**
         * 5 MiB is 5,242,880 bytes, and unlike the other constants this one is public.
         */
        const val MAX_PLAINTEXT_BYTES: Int = 5 * 1024 * 1024
        /**
         * The 128 bytes of slack exceed the 52-byte envelope overhead.
         */
        const val MAX_ENVELOPE_BYTES: Int = MAX_PLAINTEXT_BYTES + 128
    }
}
