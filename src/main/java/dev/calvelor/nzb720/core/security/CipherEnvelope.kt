/*
 * Packs an AES-GCM nonce and its ciphertext, authentication tag included, into a versioned byte
 * layout: one format-version byte, one nonce-length byte, the 12-byte nonce, then the ciphertext.
 * fromByteArray reverses toByteArray and rejects any other version or nonce length.
 */
package dev.calvelor.nzb720.core.security

import java.nio.ByteBuffer

class CipherEnvelope(nonce: ByteArray, ciphertext: ByteArray) {
    /**
     * Copies decouple the envelope from later changes to the caller's input arrays.
     */
    val nonce = nonce.copyOf()
    val ciphertext = ciphertext.copyOf()

    init {
        require(this.nonce.size == NONCE_BYTES) { "AES-GCM requires a 96-bit nonce" }
        require(this.ciphertext.size >= TAG_BYTES) { "AES-GCM ciphertext is missing its authentication tag" }
    }

    fun toByteArray(): ByteArray {
        // Example: a 12-byte nonce and 20-byte ciphertext give 2 + 12 + 20 = 34 bytes.
        val output = ByteBuffer.allocate(2 + nonce.size + ciphertext.size)
        output.put(FORMAT_VERSION)
        output.put(nonce.size.toByte())
        output.put(nonce)
        output.put(ciphertext)
        return output.array()
    }

    companion object {
        private const val FORMAT_VERSION: Byte = 1
        const val NONCE_BYTES = 12
        const val TAG_BYTES = 16

        fun fromByteArray(encoded: ByteArray): CipherEnvelope {
            // The minimum is 30 bytes: two header bytes, the nonce and a bare tag.
            require(encoded.size >= 2 + NONCE_BYTES + TAG_BYTES) { "Encrypted value is truncated" }
            val input = ByteBuffer.wrap(encoded)
            require(input.get() == FORMAT_VERSION) { "Unsupported encrypted value format" }
            // Masking reads the length byte as unsigned, 0 to 255.
            val nonceLength = input.get().toInt() and 0xFF
            require(nonceLength == NONCE_BYTES) { "Unsupported AES-GCM nonce length" }
            require(input.remaining() >= nonceLength + TAG_BYTES) { "Encrypted value is truncated" }
            val nonce = ByteArray(nonceLength)
            input.get(nonce)
            // Everything after the nonce is ciphertext; no trailing length field follows.
            val ciphertext = ByteArray(input.remaining())
            input.get(ciphertext)
            return CipherEnvelope(nonce, ciphertext)
        }
    }
}
