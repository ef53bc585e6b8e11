/*
 * Contract for authenticated encryption whose result must be decrypted with the same associated
 * data.
 */
package dev.calvelor.nzb720.core.security

interface AeadCipher {
  fun encrypt(plaintext: ByteArray, authenticatedData: ByteArray): CipherEnvelope

  fun decrypt(envelope: CipherEnvelope, authenticatedData: ByteArray): ByteArray
}
