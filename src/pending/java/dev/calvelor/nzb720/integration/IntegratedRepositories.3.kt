package dev.calvelor.nzb720.integration

import android.content.Context
import dev.calvelor.nzb720.background.BackgroundSyncRunner
import dev.calvelor.nzb720.core.adapter.ActionRepository
import dev.calvelor.nzb720.core.adapter.LibraryRepository
import dev.calvelor.nzb720.core.adapter.TimelineRepository
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.core.storage.SqliteEntityStore
import dev.calvelor.nzb720.features.dashboard.DashboardRepository
import dev.calvelor.nzb720.features.downloads.DownloadClientRepository
import dev.calvelor.nzb720.features.library.ArrAvailabilityFilter
import dev.calvelor.nzb720.features.library.ArrLibraryArtworkRepository
import dev.calvelor.nzb720.features.library.ArrLibraryGrouping
import dev.calvelor.nzb720.features.library.ArrLibraryLayout
import dev.calvelor.nzb720.features.library.ArrLibraryPreferenceRepository
import dev.calvelor.nzb720.features.library.ArrLibraryPreferences
import dev.calvelor.nzb720.features.library.ArrLibraryRevalidator
import dev.calvelor.nzb720.features.library.ArrLibrarySection
import dev.calvelor.nzb720.features.library.ArrLibrarySort
import dev.calvelor.nzb720.features.library.ArrManagementRepository
import dev.calvelor.nzb720.features.library.ArrSavedFilter
import dev.calvelor.nzb720.features.search.SearchRepository
import dev.calvelor.nzb720.service.arr.ArrJson
import dev.calvelor.nzb720.service.arr.ArrMovie
import dev.calvelor.nzb720.service.arr.ArrRefreshException
import dev.calvelor.nzb720.service.arr.ArrSeries
import java.util.Base64

class IntegratedRepositories(
    private val context: Context,
    internal val registry: ServiceRegistry,
    internal val entities: SqliteEntityStore,
) : LibraryRepository, TimelineRepository, ActionRepository, DashboardRepository,
    SearchRepository, DownloadClientRepository, ArrManagementRepository,
    BackgroundSyncRunner, WatchingNowLibrarySource,
    ArrLibraryPreferenceRepository, ArrLibraryRevalidator,
    ArrLibraryArtworkRepository {
    private companion object {
        const val PREFERENCES_KEY = "nzb720.arr-library-ui"
        const val SAVED_FILTERS_KEY = "saved"
        const val MAX_SAVED_FILTERS = 20
    }

    private suspend fun refreshForegroundData(serviceId: ServiceId, scope: SyncScope) {
        // The configuration generation is read before the adapter lookup and passed along with the
        // adapter. A missing adapter raises ForegroundRefreshFailure instead of refreshing.
        val configurationGeneration = requireConfigurationGeneration(serviceId)
        val adapter = registry.adapter(serviceId)
            ?: throw ForegroundRefreshFailure("The saved service adapter is unavailable")
        refreshFromAdapter(serviceId, scope, adapter, configurationGeneration)
    }

    internal fun Exception.asForegroundRefreshFailure(): ForegroundRefreshFailure {
        // An existing failure is returned unchanged, so its message is not filtered or replaced a
        // second time.
        if (this is ForegroundRefreshFailure) return this
        // ArrRefreshException supplies its own safeMessage. Other exceptions offer their raw
        // message, which still has to pass the same filter.
        val safe = if (this is ArrRefreshException) failure.safeMessage else message
        return ForegroundRefreshFailure(
            safe?.trim()?.takeIf(::isSafeForegroundFeedback)
                ?: "The service returned data that could not be processed safely"
        )
    }

    /**
     * Feedback is shown only when it is non-blank, at most 180 characters, a single line, and free
     * of URL schemes and credential-like markers such as "token=" (case-insensitive); anything
     * else falls back to the generic message.
     */
    private fun isSafeForegroundFeedback(value: String): Boolean =
        value.isNotBlank() &&
            value.length <= 180 &&
            !value.any { character -> character == '\r' || character == '\n' } &&
            listOf("://", "api-key=", "apikey=", "token=", "password=")
                .none { marker -> value.contains(marker, ignoreCase = true) }

    override suspend fun loadArrLibraryPreferences(): ArrLibraryPreferences {
        val preferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE)
        // A missing key becomes "", and valueOf("") throws. Missing or unrecognised names
        // therefore fall back to the default shown.
        val layout = runCatching {
            ArrLibraryLayout.valueOf(preferences.getString("layout", null).orEmpty())
        }.getOrDefault(ArrLibraryLayout.LIST)
        val grouping = runCatching {
            ArrLibraryGrouping.valueOf(preferences.getString("grouping", null).orEmpty())
        }.getOrDefault(ArrLibraryGrouping.NONE)
        val sort = runCatching {
            ArrLibrarySort.valueOf(preferences.getString("sort", null).orEmpty())
        }.getOrDefault(ArrLibrarySort.TITLE_ASC)
        // Each entry is "base64(name)|section|availability|base64(serviceId)", with "-" for no service.
        val filters = preferences.getStringSet(SAVED_FILTERS_KEY, emptySet()).orEmpty()
            .mapNotNull { encoded ->
                runCatching {
                    // The URL-safe Base64 alphabet has no '|', so a valid entry always splits into
                    // exactly four fields. Malformed entries, and entries with unknown enum names,
                    // are dropped by runCatching rather than failing the load.
                    val parts = encoded.split('|')
                    require(parts.size == 4)
                    ArrSavedFilter(
                        name = String(Base64.getUrlDecoder().decode(parts[0]), Charsets.UTF_8),
                        section = ArrLibrarySection.valueOf(parts[1]),
                        availability = ArrAvailabilityFilter.valueOf(parts[2]),
                        serviceId = parts[3].takeIf { it != "-" }?.let { encodedService ->
                            ServiceId(String(Base64.getUrlDecoder().decode(encodedService), Charsets.UTF_8))
                        },
                    )
                }.getOrNull()
            }
            .sortedBy { it.name.normalizedSearch() }
        return ArrLibraryPreferences(
            layout = layout,
            grouping = grouping,
            sort = sort,
            compactGroups = preferences.getBoolean("compact", false),
            savedFilters = filters,
        )
    }

    override suspend fun saveArrLibraryPreferences(preferences: ArrLibraryPreferences) {
        // The cap is applied before toSet. Identical encoded entries then collapse, so fewer than
        // MAX_SAVED_FILTERS may be stored. The string set keeps no order, and loading re-sorts by
        // normalised name.
        val encodedFilters = preferences.savedFilters.take(MAX_SAVED_FILTERS).map { filter ->
            val encoder = Base64.getUrlEncoder().withoutPadding()
            listOf(
                encoder.encodeToString(filter.name.toByteArray(Charsets.UTF_8)),
                filter.section.name,
                filter.availability.name,
                filter.serviceId?.value?.let {
                    // The encoder omits padding and the URL decoder accepts unpadded input.
                    // Encoded output is either empty or at least two characters, so it can never
                    // equal the lone "-" that marks no service.
                    encoder.encodeToString(it.toByteArray(Charsets.UTF_8))
                } ?: "-",
            ).joinToString("|")
        }.toSet()
        // commit() writes synchronously before returning, and its boolean result is not checked.
        context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE)
            .edit()
            .putString("layout", preferences.layout.name)
            .putString("grouping", preferences.grouping.name)
            .putString("sort", preferences.sort.name)
            .putBoolean("compact", preferences.compactGroups)
            .putStringSet(SAVED_FILTERS_KEY, encodedFilters)
            .commit()
    }

    /**
     * Snapshots whose remote id is not a whole number, or whose payload has no title, are skipped.
     * Missing flags read as false.
     */
    override suspend fun radarrMovies(serviceId: ServiceId): List<ArrMovie> =
        entities.list(serviceId, setOf(ItemKind.MOVIE)).mapNotNull { snapshot ->
            val id = snapshot.ref.remoteId.value.toLongOrNull() ?: return@mapNotNull null
            // The snapshot payload is not carried over, so rawJson is always an empty object here.
            ArrMovie(
                id = id,
                title = textValue(snapshot.payload, "title") ?: return@mapNotNull null,
                year = numberValue(snapshot.payload, "year")?.toInt(),
                monitored = flagValue(snapshot.payload, "monitored") == true,
                hasFile = flagValue(snapshot.payload, "hasFile") == true,
                state = snapshot.coarseState,
                qualityProfileId =
                    textValue(snapshot.payload, "qualityProfileName")?.toLongOrNull(),
                null,
                tmdbId = numberValue(snapshot.payload, "tmdbId")?.toLong(),
                tags = textListValue(snapshot.payload, "tags").mapNotNull { it.toLongOrNull() },
                null,
                rawJson = ArrJson.Object(emptyMap()),
            )
        }

    /**
     * The skipping rules match radarrMovies: a non-numeric remote id or a missing title drops the
     * series.
     */
    override suspend fun sonarrSeries(serviceId: ServiceId): List<ArrSeries> =
        entities.list(serviceId, setOf(ItemKind.SERIES)).mapNotNull { snapshot ->
            val id = snapshot.ref.remoteId.value.toLongOrNull() ?: return@mapNotNull null
            ArrSeries(
                id = id,
                title = textValue(snapshot.payload, "title") ?: return@mapNotNull null,
                year = numberValue(snapshot.payload, "year")?.toInt(),
                monitored = flagValue(snapshot.payload, "monitored") == true,
                state = snapshot.coarseState,
                qualityProfileId =
                    textValue(snapshot.payload, "qualityProfileName")?.toLongOrNull(),
                null,
                tvdbId = numberValue(snapshot.payload, "tvdbId")?.toLong(),
                tags = textListValue(snapshot.payload, "tags").mapNotNull { it.toLongOrNull() },
                null,
                rawJson = ArrJson.Object(emptyMap()),
            )
        }

}
