/*
 * Encrypts with AES-256-GCM under an Android Keystore key that is found by alias and generated on
 * first use. Each call fetches the key, feeds the authenticated data and then the payload. The
 * nonce picked at encryption travels in the envelope and is needed again for decryption.
 */
package dev.calvelor.nzb720.core.security

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import dev.calvelor.nzb720.startup.StartupFaultGateway
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AndroidKeystoreAesGcm(
  private val alias: String,
  private val requireUserAuthentication: Boolean,
) : AeadCipher {
  init {
    // Accepts 1 to 120 letters, digits, dots, underscores or hyphens, so "vault.main-1" passes and
    // "vault key" throws IllegalArgumentException.
    require(alias.matches(Regex("[A-Za-z0-9._-]{1,120}"))) { "Unsafe keystore alias" }
  }

  override fun encrypt(plaintext: ByteArray, authenticatedData: ByteArray): CipherEnvelope {
    val cipher = Cipher.getInstance(TRANSFORMATION)
    // No nonce is passed here, because randomized encryption makes the keystore pick one, which is
    // then read back from cipher.iv.
    cipher.init(Cipher.ENCRYPT_MODE, key())
    val nonce =
      checkNotNull(cipher.iv) { "Android Keystore did not generate an AES-GCM nonce" }
    require(nonce.size == 12) {
      "Android Keystore generated an unsupported AES-GCM nonce"
    }
    // AAD must be supplied before doFinal, whose output appends the 16-byte tag, so 32 plaintext
    // bytes give 48.
    cipher.updateAAD(authenticatedData)
    return CipherEnvelope(
      nonce = nonce,
      ciphertext = cipher.doFinal(plaintext),
    )
  }

  override fun decrypt(envelope: CipherEnvelope, authenticatedData: ByteArray): ByteArray {
    val cipher = Cipher.getInstance(TRANSFORMATION)
    cipher.init(
      Cipher.DECRYPT_MODE,
      key(),
      GCMParameterSpec(TAG_BITS, envelope.nonce),
    )
    // A differing AAD, nonce or ciphertext makes doFinal throw AEADBadTagException.
    cipher.updateAAD(authenticatedData)
    return cipher.doFinal(envelope.ciphertext)
  }

  /**
   * Locked so that concurrent first calls cannot each generate a key under the same alias and
   * overwrite one another.
   */
  @Synchronized
  private fun key(): SecretKey {
    StartupFaultGateway.keystoreGateway()
    val provider = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    (provider.getKey(alias, null) as? SecretKey)?.let { return it }
    val builder =
      KeyGenParameterSpec.Builder(
        alias,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(KEY_SIZE_BITS)
        .setRandomizedEncryptionRequired(true)
    // Each use of the key then needs authentication within the last 30 seconds, by strong
    // biometric or device credential on Android 11 and newer.
    if (requireUserAuthentication) {
      builder.setUserAuthenticationRequired(true)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        builder.setUserAuthenticationParameters(
          FOREGROUND_AUTH_WINDOW_SECONDS,
          KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL,
        )
      } else {
        @Suppress("DEPRECATION")
        builder.setUserAuthenticationValidityDurationSeconds(
          FOREGROUND_AUTH_WINDOW_SECONDS,
        )
      }
    }
    return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
      .apply { init(builder.build()) }
      .generateKey()
  }

  private companion object {
    const val ANDROID_KEYSTORE = "AndroidKeyStore"
    const val TRANSFORMATION = "AES/GCM/NoPadding"
    const val KEY_SIZE_BITS = 256
    const val TAG_BITS = 128
    const val FOREGROUND_AUTH_WINDOW_SECONDS = 30
  }
}
