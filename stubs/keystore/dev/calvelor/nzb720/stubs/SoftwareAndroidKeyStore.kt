/*
 * Registers a software JCA provider under the Android Keystore's name. Its KeyStore reads and
 * writes one shared in-memory map of secret keys, and its AES and HmacSHA256 generators fill that
 * map under the spec's alias once they are initialized with a KeyGenParameterSpec.
 */
package dev.calvelor.nzb720.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Stand-in for the device's Android Keystore, which Robolectric does not have: a software JCA
 * provider named "AndroidKeyStore" with a KeyStore of secret keys and the AES and HmacSHA256 key
 * generators that core/security and AppGraph ask it for. Keys live in this process's memory, as the
 * device's keys outlive the app's objects; user-authentication requirements are not enforced.
 * The start and the tests register it as the device's part.
 */
object SoftwareAndroidKeyStore {
    private const val NAME = "AndroidKeyStore"
    private val keys = ConcurrentHashMap<String, SecretKey>()

    /** Replaces any earlier registration, which may come from another Robolectric sandbox. */
    fun install() {
        Security.removeProvider(NAME)
        Security.addProvider(KeystoreProvider())
    }

    private class KeystoreProvider : Provider(NAME, "1.0", "Software stand-in for the Android Keystore") {
        init {
            putService(factory("KeyStore", NAME) { Spi() })
            putService(factory("KeyGenerator", "AES") { Generator("AES") })
            putService(factory("KeyGenerator", "HmacSHA256") { Generator("HmacSHA256") })
        }

        private fun factory(type: String, algorithm: String, create: () -> Any) =
            object : Service(this, type, algorithm, javaClass.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = create()
            }
    }

    private class Spi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /** Makes the key with the platform's software generator and keeps it under the spec's alias. */
    private class Generator(private val algorithm: String) : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("A KeyGenParameterSpec is required")
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "Not initialized" }
            val generator = KeyGenerator.getInstance(algorithm)
            if (spec.keySize > 0) generator.init(spec.keySize)
            // Only the key size and alias are taken from the spec. Unlike the Android Keystore,
            // purposes, block modes and paddings are not bound to the key, and the key returned is
            // an ordinary software key.
            return generator.generateKey().also { keys[spec.keystoreAlias] = it }
        }
    }
}
