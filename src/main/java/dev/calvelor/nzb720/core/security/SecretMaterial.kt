/*
 * Holds decrypted bytes. useBytes hands the block a copy that is zeroed afterwards, and close
 * zeroes the held array, so a later useBytes sees only zeros.
 */
package dev.calvelor.nzb720.core.security

import java.io.Closeable

class SecretMaterial(private val bytes: ByteArray) : Closeable {
    fun <T> useBytes(block: (ByteArray) -> T): T {
        val copy = bytes.copyOf()
        try {
            return block(copy)
        } finally {
            copy.fill(0)
        }
    }

    override fun close() {
        bytes.fill(0)
    }
}
