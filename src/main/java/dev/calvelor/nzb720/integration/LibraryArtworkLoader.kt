package dev.calvelor.nzb720.integration

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import dev.calvelor.nzb720.core.network.ArtworkCandidates
import dev.calvelor.nzb720.core.network.supportedArtworkBytes

private const val MAX_SOURCE_DIMENSION: Int = 8192
private const val MAX_SOURCE_PIXELS = 33_554_432L
private const val VALIDATION_WIDTH = 256
private const val VALIDATION_HEIGHT = 384

/**
 * Checks that the bytes are a supported format within the source size limits
 * and decode at a reduced validation size, without retaining the bitmap.
 */
internal fun isDecodableArtwork(bytes: ByteArray): Boolean {
    // Any exception thrown while decoding counts as undecodable rather than being passed to the
    // caller.
    return runCatching {
        if (!supportedArtworkBytes(bytes)) return@runCatching false
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // A failed bounds decode leaves outWidth and outHeight at -1, so unreadable headers are
        // rejected here.
        if (bounds.outWidth !in 1..MAX_SOURCE_DIMENSION || bounds.outHeight !in 1..MAX_SOURCE_DIMENSION) {
            return@runCatching false
        }
        // Widened to Long so the product of two 8192 dimensions cannot overflow Int before the
        // pixel cap applies.
        if (bounds.outWidth.toLong() * bounds.outHeight > MAX_SOURCE_PIXELS) return@runCatching false
        var sampleSize = 1
        // The sample size doubles until both sides fit, e.g. 4000x6000 stops at 16, giving
        // 250x375.
        while (bounds.outWidth / sampleSize > VALIDATION_WIDTH ||
            bounds.outHeight / sampleSize > VALIDATION_HEIGHT
        ) {
            sampleSize *= 2
        }
        val decoded = BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            },
        ) ?: return@runCatching false
        // The decoded bitmap only proves the bytes decode, so it is freed at once and never
        // returned.
        decoded.recycle()
        true
    }.getOrDefault(false)
}

/**
 * Loads the first artwork candidate whose bytes are accepted by
 * [decodable]. Authenticated service artwork is preferred; a public/provider
 * fallback is only consulted after service artwork is missing or rejected.
 */
internal suspend fun firstDecodableArtwork(
    candidates: ArtworkCandidates,
    fetchAuthenticated: suspend (String) -> ByteArray?,
    fetchPublic: suspend (String) -> ByteArray?,
    decodable: (ByteArray) -> Boolean,
): ByteArray? {
    // A fetched but rejected authenticated image falls through to the public fallback instead of
    // ending the search.
    candidates.authenticatedPath?.let { path ->
        fetchAuthenticated(path)?.takeIf(decodable)?.let { return it }
    }
    candidates.publicFallbackUrl?.let { url ->
        fetchPublic(url)?.takeIf(decodable)?.let { return it }
    }
    return null
}
