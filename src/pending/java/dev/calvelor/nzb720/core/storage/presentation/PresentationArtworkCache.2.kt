/*
 * Defines the artwork cache contract and the helpers that build cache keys and read facts from
 * image bytes. presentationArtworkKey derives a Key from a service, a configuration generation and
 * a digest of the artwork's path and URL. prepareDownload yields an ArtworkCandidate that
 * commitDownloadedArtwork later takes, while bytes already fetched go straight to
 * commitAuthenticatedArtwork.
 */
package dev.calvelor.nzb720.core.storage.presentation

import android.graphics.BitmapFactory

import dev.calvelor.nzb720.core.model.ServiceId

import java.security.MessageDigest

interface PresentationArtworkCache {
    suspend fun lookup(key: Key): ArtworkLookup

    suspend fun prepareDownload(
        key: Key,
        request: ArtworkDownloadRequest,
        expectedGeneration: String,
    ): ArtworkCandidate

    suspend fun commitDownloadedArtwork(
        key: Key,
        candidate: ArtworkCandidate,
        expectedGeneration: String,
    ): String

    suspend fun commitAuthenticatedArtwork(
        key: Key,
        bytes: ByteArray,
        authenticatedPath: String,
        mimeType: String,
        expectedGeneration: String,
    ): String

    suspend fun invalidate(serviceId: String, generations: Set<String> = emptySet())

    /**
     * connectionGeneration carries the configuration generation, so the same item under a new
     * generation gets a different key.
     */
    data class Key(
        val serviceId: ServiceId,
        val connectionGeneration: String,
        val remoteMediaId: String,
        val artworkCandidateDigest: String,
    )

    data class ArtworkDownloadRequest(
        val url: String,
        val authenticationMode: ArtworkAuthenticationMode,
        val maximumBytes: Int,
    )

    /**
     * With internal constructors, only this module creates candidates and cached entries; callers
     * can only pass back what the cache returned.
     */
    data class ArtworkCandidate internal constructor(
        val key: Key,
        val handle: String,
    )

    data class CachedArtwork internal constructor(
        val key: Key,
        val originalBytes: ByteArray,
        val mimeType: String,
        val widthPixels: Int,
        val heightPixels: Int,
        val handle: String,
    ) {
        // Byte arrays are compared by content; the generated data-class equals would compare array
        // references, so two reads of identical artwork would not be equal.
        override fun equals(other: Any?): Boolean =
            other is CachedArtwork &&
                key == other.key &&
                originalBytes.contentEquals(other.originalBytes) &&
                mimeType == other.mimeType &&
                widthPixels == other.widthPixels &&
                heightPixels == other.heightPixels &&
                handle == other.handle

        // Hashes the same fields as equals, using contentHashCode so equal bytes hash alike.
        override fun hashCode(): Int {
            var result = key.hashCode()
            result = 31 * result + originalBytes.contentHashCode()
            result = 31 * result + mimeType.hashCode()
            result = 31 * result + widthPixels
            result = 31 * result + heightPixels
            result = 31 * result + handle.hashCode()
            return result
        }
    }

    sealed interface ArtworkLookup {
        data object Missing : ArtworkLookup

        data class Available internal constructor(
            val artwork: CachedArtwork,
        ) : ArtworkLookup
    }
}

fun presentationArtworkKey(
    serviceId: ServiceId,
    configurationGeneration: String,
    authenticatedPath: String?,
    publicFallbackUrl: String?,
    remoteItemId: String? = null,
): PresentationArtworkCache.Key {
    // A null path or URL becomes an empty string, so null and empty give the same digest.
    val candidateDigest =
        digest(
            listOf(
                "nzb720-artwork-candidate-v1",
                authenticatedPath.orEmpty(),
                publicFallbackUrl.orEmpty(),
            ),
        )
    // Remote ids that are empty, too long or contain path-like characters fall back to the digest.
    val safeRemoteId =
        remoteItemId?.takeIf { candidate ->
            candidate.length in 1..256 && candidate.none { it.isUnsafeComponentCharacter() }
        } ?: candidateDigest
    // Example: the remote id 12/3 contains a slash, so remoteMediaId becomes the 64-character
    // candidate digest, equal to artworkCandidateDigest.
    return PresentationArtworkCache.Key(
        serviceId = serviceId,
        connectionGeneration = configurationGeneration,
        remoteMediaId = safeRemoteId,
        artworkCandidateDigest = candidateDigest,
    )
}

internal fun Char.isUnsafeComponentCharacter(): Boolean =
    isISOControl() || this in "\\/?#@"

internal fun dimensions(bytes: ByteArray): Pair<Int, Int>? =
    runCatching {
        // inJustDecodeBounds reads only the header, so no bitmap is allocated and decodeByteArray
        // returns null while it fills outWidth and outHeight.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        // Unreadable data leaves the sizes non-positive, and runCatching turns any exception into
        // null.
        if (options.outWidth > 0 && options.outHeight > 0) options.outWidth to options.outHeight else null
    }.getOrNull()

internal fun mimeType(bytes: ByteArray): String =
    when {
        bytes.size >= 8 && bytes.copyOfRange(0, 8).contentEquals(byteArrayOf(137.toByte(), 80, 78, 71, 13, 10, 26, 10)) -> "image/png"
        bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte() -> "image/jpeg"
        bytes.size >= 12 && String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" && String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
        else -> "image/gif"
    }

internal fun extension(bytes: ByteArray): String =
    when (mimeType(bytes)) {
        "image/jpeg" -> "jpg"
        "image/webp" -> "webp"
        "image/png" -> "png"
        else -> "gif"
    }

internal fun digest(parts: List<String>): String {
    val digest = MessageDigest.getInstance("SHA-256")
    parts.forEach { part ->
        val bytes = part.toByteArray(Charsets.UTF_8)
        // Length prefix keeps different part splits from hashing to the same value.
        digest.update(bytes.size.toString().toByteArray(Charsets.US_ASCII))
        // The zero byte separates the decimal length from the data: parts ab and c feed 2, 0, ab,
        // 1, 0, c, while a and bc feed 1, 0, a, 2, 0, bc.
        digest.update(0)
        digest.update(bytes)
    }
    // The 32-byte result becomes 64 lowercase hex characters; %02x formats negative bytes as
    // unsigned, so each byte takes exactly two digits.
    return digest.digest().joinToString("") { "%02x".format(it) }
}
