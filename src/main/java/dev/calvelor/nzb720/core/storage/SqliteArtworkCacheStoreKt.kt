@file:JvmName("SqliteArtworkCacheStoreKt")

package dev.calvelor.nzb720.core.storage

import dev.calvelor.nzb720.core.model.ServiceId
import java.util.Locale

/** Keeps ciphertext bound to cache identity; AEAD authentication covers the exact identity. */
internal fun artworkAad(keyHmac: ByteArray, serviceId: ServiceId, generation: String): ByteArray =
    "nzb720-artwork-v1\u001f${keyHmac.sqlHex()}\u001f${serviceId.value}\u001f$generation".toByteArray(Charsets.UTF_8)

/**
 * Produces upper-case hex, matching SQLite's hex(), so queries can compare BLOB keys as text; for
 * example, bytes 0x0a 0xff become "0AFF".
 */
internal fun ByteArray.sqlHex(): String = joinToString(separator = "") { byte ->
    (byte.toInt() and 0xff).toString(16).padStart(2, '0').uppercase(Locale.ROOT)
}
