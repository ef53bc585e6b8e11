package dev.calvelor.nzb720.integration

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.util.LruCache
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.ArtworkCandidates
import dev.calvelor.nzb720.core.network.PublicArtworkFetcher
import dev.calvelor.nzb720.core.network.supportedArtworkBytes
import dev.calvelor.nzb720.core.storage.ArtworkCacheKeyDeriver
import dev.calvelor.nzb720.core.storage.SqliteArtworkCacheStore
import dev.calvelor.nzb720.core.storage.sqlHex
import dev.calvelor.nzb720.features.settings.SettingsStore
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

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

/**
 * Loads library poster bytes: memory first, then the encrypted disk cache, then the network (the
 * service's own authenticated MediaCover path, then the approved public fallback). Disk entries are
 * keyed by an HMAC of the service, its configuration generation and the candidates, so a changed
 * configuration never serves another generation's artwork. A poster that failed is not fetched
 * again until [retryFailures], so a broken image does not refetch on every scroll.
 */
class LibraryArtworkLoader(
    context: Context,
    private val registry: ServiceRegistry,
    private val cacheStore: SqliteArtworkCacheStore,
    private val cacheKeys: ArtworkCacheKeyDeriver,
    private val settingsStore: SettingsStore,
) {
    private val connectivity = context.applicationContext.getSystemService(ConnectivityManager::class.java)
    private val publicFetcher = PublicArtworkFetcher()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val memory = object : LruCache<String, ByteArray>(MEMORY_BYTES) {
        override fun sizeOf(key: String, value: ByteArray): Int = value.size
    }
    private val failures = ConcurrentHashMap.newKeySet<String>()
    private val active = ConcurrentHashMap<String, Deferred<ByteArray?>>()
    private val mutableEpoch = MutableStateFlow(0L)

    @Volatile
    private var generations: Map<ServiceId, String> = emptyMap()

    /** Advances whenever earlier results stop holding, so observers load their posters again. */
    val epoch: StateFlow<Long> = mutableEpoch.asStateFlow()

    fun updateGenerations(current: Map<ServiceId, String>) {
        val previous = generations
        generations = current.toMap()
        if (previous == generations) return
        clearMemory()
        // Rows of removed services or older generations can never be read again.
        scope.launch { runCatching { cacheStore.sweep(generations) } }
    }

    fun retryFailures() {
        failures.clear()
        mutableEpoch.value += 1
    }

    /**
     * The item id does not enter the key: items sharing a poster share one cache entry.
     */
    suspend fun load(
        serviceId: ServiceId,
        candidates: ArtworkCandidates,
        remoteItemId: String? = null,
    ): ByteArray? {
        val generation = generations[serviceId] ?: return null
        val keyHmac = cacheKeys.derive(serviceId, generation, candidates.authenticatedPath, candidates.publicFallbackUrl)
        val key = keyHmac.sqlHex()
        memory.get(key)?.let { return it }
        if (key in failures) return null
        val load = active.computeIfAbsent(key) {
            scope.async { fetch(keyHmac, serviceId, generation, candidates) }
                .also { deferred -> deferred.invokeOnCompletion { active.remove(key, deferred) } }
        }
        return try {
            load.await()
        } catch (cancelled: CancellationException) {
            // A load cancelled by cancelActiveLoads ends quietly; the caller's own cancellation
            // still propagates.
            currentCoroutineContext().ensureActive()
            null
        }
    }

    private suspend fun fetch(
        keyHmac: ByteArray,
        serviceId: ServiceId,
        generation: String,
        candidates: ArtworkCandidates,
    ): ByteArray? {
        val key = keyHmac.sqlHex()
        val now = Instant.now()
        runCatching { cacheStore.get(keyHmac, serviceId, generation, now)?.bytes }.getOrNull()
            ?.let { cached -> return cached.also { memory.put(key, it) } }
        val bytes = firstDecodableArtwork(
            candidates,
            fetchAuthenticated = { path -> registry.fetchArtwork(serviceId, path) },
            fetchPublic = publicFetcher::fetch,
            decodable = ::isDecodableArtwork,
        )
        if (bytes == null) {
            failures += key
            return null
        }
        memory.put(key, bytes)
        val cache = settingsStore.settings.value.cache
        // On a metered network the poster is shown but kept off disk unless the user allowed it.
        if (cache.cacheArtworkOnMeteredNetwork || connectivity?.isActiveNetworkMetered != true) {
            runCatching {
                cacheStore.put(keyHmac, serviceId, generation, bytes, now, now.plus(Duration.ofDays(cache.maxAgeDays.toLong())))
            }
        }
        return bytes
    }

    fun clearMemory() {
        memory.evictAll()
        failures.clear()
        mutableEpoch.value += 1
    }

    fun clear() {
        clearMemory()
        runCatching { cacheStore.clear() }
    }

    fun cancelActiveLoads() {
        scope.coroutineContext.cancelChildren()
    }

    fun close() {
        scope.cancel()
        memory.evictAll()
    }

    private companion object {
        const val MEMORY_BYTES = 16 * 1024 * 1024
    }
}
