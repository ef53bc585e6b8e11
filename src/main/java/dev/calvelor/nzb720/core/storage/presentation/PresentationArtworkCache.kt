/*
 * Caches artwork image bytes as files under the app's no-backup directory, with one metadata row
 * per entry in the presentation database, keyed by a SHA-256 digest of service, configuration
 * generation, item id and revision. Every public method switches to the IO dispatcher and holds
 * one mutex, and the Locked helpers assume that lock is already held. Reads check the row against
 * the key, its expiry, the file length and the image format, and delete anything that fails.
 * Writes land in a temporary file that is moved into place before the row is upserted, and then
 * trimming enforces the count and byte budgets and deletes unindexed files.
 */
package dev.calvelor.nzb720.core.storage.presentation

import android.content.Context
import android.graphics.BitmapFactory
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.supportedArtworkBytes
import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PresentationArtworkCache(
    context: Context,
    private val database: PresentationDatabase = PresentationDatabase.create(context),
) {
    /**
     * Files in the no-backup directory are left out of Android backups.
     */
    private val root = File(context.applicationContext.noBackupFilesDir, DIRECTORY_NAME)
    /**
     * One lock covers both the database rows and the files, so a row and its file are only changed
     * together.
     */
    private val lock = Mutex()

    suspend fun get(
        key: Key,
        now: Instant,
    ): Entry? = withContext(Dispatchers.IO) {
        lock.withLock {
            val metadata = database.snapshotDao().artworkMetadata(key.opaqueId) ?: return@withLock null
            // A null expiresAt never expires, and expiresAt equal to now already counts as
            // expired; a row whose fields differ from the key is also dropped.
            if (!metadata.matches(key) || metadata.expiresAt?.let { it <= now.toEpochMilli() } == true) {
                removeLocked(metadata)
                return@withLock null
            }
            val file = fileFor(metadata.fileName)
            val bytes = runCatching { file.readBytes() }.getOrNull()
            // A file whose length differs from the recorded byteCount, or that fails the format
            // check, is treated as corrupt and its entry is removed.
            if (bytes == null || bytes.size.toLong() != metadata.byteCount || !supportedArtworkBytes(bytes)) {
                removeLocked(metadata)
                return@withLock null
            }
            // trimLocked orders entries by lastModified, so touching the file here moves a read
            // entry to the front of the most-recently-used order.
            file.setLastModified(now.toEpochMilli())
            Entry(bytes, metadata.expiresAt?.let(Instant::ofEpochMilli))
        }
    }

    suspend fun put(
        key: Key,
        bytes: ByteArray,
        expiresAt: Instant?,
    ) {
        // Validation runs before any IO and throws IllegalArgumentException for more than
        // 4,194,304 bytes or an unsupported format.
        require(bytes.size <= 4_194_304 && supportedArtworkBytes(bytes)) {
            "Artwork bytes are unsupported"
        }
        withContext(Dispatchers.IO) {
            lock.withLock {
                root.mkdirs()
                // mkdirs returns false when the directory already exists, so the result is checked
                // through isDirectory instead.
                check(root.isDirectory) { "Presentation artwork directory is unavailable" }
                val dimensions = dimensions(bytes)
                // Because the name is the 64-hex digest plus the sniffed extension, it matches
                // SAFE_FILE_NAME. If the same key is later stored in another format, the old file
                // loses its row, and the next trim deletes it.
                val fileName = "${key.opaqueId}.${extension(bytes)}"
                val destination = fileFor(fileName)
                // The file is written before its row, so an interruption leaves an unindexed file,
                // which trimming removes, rather than a row without a file.
                writeAtomically(destination, bytes)
                database.snapshotDao().upsertArtworkMetadata(
                    ArtworkMetadataEntity(
                        artworkId = key.opaqueId,
                        serviceId = key.serviceId.value,
                        configurationGeneration = key.configurationGeneration,
                        remoteItemId = key.remoteItemId,
                        revision = key.revision,
                        fileName = fileName,
                        mimeType = mimeType(bytes),
                        width = dimensions?.first,
                        height = dimensions?.second,
                        byteCount = bytes.size.toLong(),
                        expiresAt = expiresAt?.toEpochMilli(),
                    ),
                )
                trimLocked()
            }
        }
    }

    suspend fun remove(key: Key) = withContext(Dispatchers.IO) {
        lock.withLock {
            // Yields null when no row exists, otherwise Unit.
            val metadata = database.snapshotDao().artworkMetadata(key.opaqueId) ?: return@withLock null
            removeLocked(metadata)
        }
    }

    suspend fun sweep(
        current: Map<ServiceId, String>,
    ) = withContext(Dispatchers.IO) {
        lock.withLock {
            database.snapshotDao().artworkMetadata(MAX_METADATA_SCAN).forEach { metadata ->
                if (current[ServiceId(metadata.serviceId)] != metadata.configurationGeneration) {
                    removeLocked(metadata)
                }
            }
            trimLocked()
        }
    }

    suspend fun clear() = withContext(Dispatchers.IO) {
        lock.withLock {
            database.snapshotDao().clearArtworkMetadata()
            root.listFiles()?.forEach { file ->
                if (file.isFile) file.delete()
            }
        }
    }

    suspend fun trim() = withContext(Dispatchers.IO) {
        lock.withLock { trimLocked() }
    }

    private suspend fun trimLocked() {
        database.snapshotDao().trimArtworkMetadata(MAX_ENTRIES)
        val scanned = database.snapshotDao().artworkMetadata(MAX_METADATA_SCAN)
        // Expiry here uses the wall clock, whereas get compares against the caller's now.
        val now = System.currentTimeMillis()
        // Keep only unexpired entries whose file is present and intact, most recently used first.
        val valid = scanned.mapNotNull { metadata ->
            val file = fileFor(metadata.fileName)
            when {
                metadata.expiresAt?.let { it <= now } == true -> {
                    removeLocked(metadata)
                    null
                }
                // A missing file or a length mismatch removes the row, so stale rows never count
                // toward the budgets.
                !file.isFile || file.length() != metadata.byteCount.toLong() -> {
                    removeLocked(metadata)
                    null
                }
                else -> metadata to file.lastModified()
            }
        }.sortedByDescending { it.second }
        var retainedBytes = 0L
        // retainedBytes also counts entries that were removed, so once the sum passes MAX_BYTES,
        // every later and older entry is removed too. Entries past index 255 are removed whatever
        // their size.
        valid.forEachIndexed { index, (metadata, _) ->
            retainedBytes += metadata.byteCount
            if (index >= MAX_ENTRIES || retainedBytes > MAX_BYTES) {
                removeLocked(metadata)
            }
        }
        // The rows are queried again after the removals, so the set holds only surviving file
        // names.
        val indexed = database.snapshotDao().artworkMetadata(MAX_METADATA_SCAN)
            .mapTo(HashSet(), ArtworkMetadataEntity::fileName)
        root.listFiles()?.forEach { file ->
            if (file.isFile && file.name !in indexed) {
                // Temporary files may still belong to a write in progress, so they get a grace period.
                val temporary = file.name.startsWith('.')
                // Unindexed regular files are deleted at once, while dot-prefixed temporary files
                // are kept until they are 60,000 ms old.
                if (!temporary || now - file.lastModified() >= ORPHAN_GRACE_MILLIS) {
                    file.delete()
                }
            }
        }
    }

    private suspend fun removeLocked(metadata: ArtworkMetadataEntity) {
        // The row is deleted first, and a failed file delete is ignored; a leftover file is then
        // unindexed and removed by a later trim.
        database.snapshotDao().deleteArtworkMetadata(metadata.artworkId)
        fileFor(metadata.fileName).delete()
    }

    private fun fileFor(fileName: String): File {
        // The pattern admits only 64 lowercase hex characters and one of four extensions, with no
        // separators, so the result stays directly inside root. Otherwise it throws out of the
        // calling method.
        require(SAFE_FILE_NAME.matches(fileName)) { "Artwork file name is invalid" }
        return File(root, fileName)
    }

    private fun writeAtomically(destination: File, bytes: ByteArray) {
        // The leading dot is what trimLocked uses to grant the grace period, and the UUID keeps
        // two writes of the same key from sharing a temporary file.
        val temporary = File(root, ".${destination.name}.${UUID.randomUUID()}.tmp")
        try {
            FileOutputStream(temporary).use { output ->
                output.write(bytes)
                // The data is synced to storage before the rename, so the destination never
                // appears with unflushed contents.
                output.fd.sync()
            }
            try {
                // An atomic replace means a reader sees either the old file or the complete new
                // one.
                Files.move(
                    temporary.toPath(),
                    destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(
                    temporary.toPath(),
                    destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
        } finally {
            // After a successful move the temporary file is gone; after a failure it is deleted
            // here, and the exception still propagates.
            if (temporary.exists()) temporary.delete()
        }
    }

    private fun ArtworkMetadataEntity.matches(key: Key): Boolean =
        artworkId == key.opaqueId &&
            serviceId == key.serviceId.value &&
            configurationGeneration == key.configurationGeneration &&
            remoteItemId == key.remoteItemId &&
            revision == key.revision &&
            fileName.startsWith("${key.opaqueId}.")

    data class Entry(
        val bytes: ByteArray,
        val expiresAt: Instant?,
    )

    data class Key(
        val serviceId: ServiceId,
        val configurationGeneration: String,
        val remoteItemId: String,
        val revision: String,
    ) {
        init {
            // The generation must start with a letter or digit and be at most 256 characters long.
            require(SAFE_COMPONENT.matches(configurationGeneration)) { "Artwork generation is invalid" }
            require(
                remoteItemId.length in 1..MAX_COMPONENT_LENGTH &&
                    remoteItemId.none { it.isUnsafeComponentCharacter() },
            ) { "Artwork item identity is invalid" }
            require(
                revision.length in 1..MAX_COMPONENT_LENGTH &&
                    revision.none { it.isUnsafeComponentCharacter() },
            ) { "Artwork revision is invalid" }
        }

        // The versioned label separates this digest from the candidate digest. The result is 64
        // lowercase hex characters, which fits SAFE_FILE_NAME.
        val opaqueId: String by lazy {
            digest(
                listOf(
                    "nzb720-presentation-artwork-v1",
                    serviceId.value,
                    configurationGeneration,
                    remoteItemId,
                    revision,
                ),
            )
        }
    }

    private companion object {
        const val DIRECTORY_NAME = "presentation-artwork"
        const val MAX_ENTRIES = 256
        const val MAX_BYTES = 67_108_864L
        const val MAX_COMPONENT_LENGTH = 256
        const val MAX_METADATA_SCAN = 512
        const val ORPHAN_GRACE_MILLIS = 60_000L
        val SAFE_COMPONENT = Regex("[A-Za-z0-9][A-Za-z0-9._:-]{0,255}")
        val SAFE_FILE_NAME = Regex("[0-9a-f]{64}\\.(?:jpg|png|webp|gif)")
    }
}

fun presentationArtworkKey(
    serviceId: ServiceId,
    configurationGeneration: String,
    authenticatedPath: String?,
    publicFallbackUrl: String?,
    remoteItemId: String? = null,
): PresentationArtworkCache.Key {
    // A null path or URL hashes the same as an empty one.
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
    // The revision is the candidate digest, so a change to either URL yields a new opaqueId and a
    // new file.
    return PresentationArtworkCache.Key(
        serviceId = serviceId,
        configurationGeneration = configurationGeneration,
        remoteItemId = safeRemoteId,
        revision = candidateDigest,
    )
}

internal fun Char.isUnsafeComponentCharacter(): Boolean =
    isISOControl() || this in "\\/?#@"

internal fun dimensions(bytes: ByteArray): Pair<Int, Int>? =
    runCatching {
        // With inJustDecodeBounds set, only the header is parsed and no bitmap is allocated.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        // Non-positive bounds mean the header could not be read, and width and height are then
        // stored as null.
        if (options.outWidth > 0 && options.outHeight > 0) options.outWidth to options.outHeight else null
    }.getOrNull()

internal fun mimeType(bytes: ByteArray): String =
    when {
        // The eight-byte signature check maps to PNG, and the three-byte prefix on the next line
        // maps to JPEG.
        bytes.size >= 8 && bytes.copyOfRange(0, 8).contentEquals(byteArrayOf(137.toByte(), 80, 78, 71, 13, 10, 26, 10)) -> "image/png"
        bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte() -> "image/jpeg"
        // Bytes that match none of the three checks are labelled GIF.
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
        digest.update(0)
        digest.update(bytes)
    }
    // Each of the 32 digest bytes becomes two lowercase hex digits, even negative ones, giving 64
    // characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
}
