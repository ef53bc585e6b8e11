package dev.calvelor.nzb720

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import dev.calvelor.nzb720.core.model.EndpointRole
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.network.ArtworkCandidates
import dev.calvelor.nzb720.core.ui.DesignTheme
import dev.calvelor.nzb720.features.dashboard.DashboardConnectionState
import dev.calvelor.nzb720.features.dashboard.DashboardData
import dev.calvelor.nzb720.features.dashboard.DashboardNotice
import dev.calvelor.nzb720.features.dashboard.DashboardServiceHealth
import dev.calvelor.nzb720.features.dashboard.DashboardUiState
import dev.calvelor.nzb720.features.dashboard.defaultDashboardCardConfiguration
import dev.calvelor.nzb720.features.library.ArrLibraryEntry
import dev.calvelor.nzb720.features.settings.ConfiguredEndpoint
import dev.calvelor.nzb720.features.settings.ConfiguredService
import java.io.ByteArrayOutputStream
import java.net.URI
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger

internal class DesignThemeTestHostActivity : ComponentActivity() {
    private lateinit var scenario: DesignThemeHostScenario

    private fun fixtureConfiguredService(): ConfiguredService = ConfiguredService(
        id = FIXTURE_SERVICE_ID,
        kind = ServiceKind.RADARR,
        label = "Fixture Radarr",
        primaryEndpoint = ConfiguredEndpoint(
            id = FIXTURE_ENDPOINT_ID,
            baseUri = URI("https://127.0.0.1:1"),
            subPath = "/radarr",
            allowInsecureTls = false,
            role = EndpointRole.PRIMARY
        ),
        fallbackEndpoints = emptyList()
    )

    private fun libraryFixtureEntry(): ArrLibraryEntry {
        // Only LIBRARY_MISSING drops the artwork, so that scenario shows the no-poster state while
        // every other scenario gets a cover path.
        val artwork = if (scenario == DesignThemeHostScenario.LIBRARY_MISSING) {
            null
        } else {
            ArtworkCandidates("/MediaCover/42/theme-fixture.png", null)
        }
        return ArrLibraryEntry(
            itemRef = ItemRef(
                ServiceId("theme-fixture-radarr"),
                ItemKind.MOVIE,
                RemoteId("42")
            ),
            serviceName = "Fixture Radarr",
            title = "Theme fixture",
            subtitle = "Cached local sample",
            statusLabel = "Available",
            hasFile = true,
            monitored = true,
            disk = null,
            quality = "HD",
            genres = listOf("fixture"),
            artistGenres = emptyList(),
            added = Instant.parse("2026-08-01T00:00:00Z"),
            artwork = artwork
        )
    }

    /**
     * A null data field stands for the loading state, as opposed to the empty state below, which
     * has data with empty lists.
     */
    private fun loadingDashboardState(): DashboardUiState = DashboardUiState(data = null)

    private fun emptyDashboardState(): DashboardUiState = DashboardUiState(
        data = DashboardData(
            connectionState = DashboardConnectionState.ONLINE,
            health = emptyList(),
            agenda = emptyList(),
            attention = emptyList(),
            collection = emptyList(),
            evaluatedAt = Instant.parse("2026-08-01T00:00:00Z")
        ),
        cardConfiguration = defaultDashboardCardConfiguration()
    )

    /**
     * One service is online and one offline, so the PARTIAL overall state matches the per-service
     * health list.
     */
    private fun partialDashboardState(): DashboardUiState {
        val radarr = ServiceId("theme-fixture-radarr")
        val sonarr = ServiceId("theme-fixture-sonarr")
        return DashboardUiState(
            data = DashboardData(
                connectionState = DashboardConnectionState.PARTIAL,
                health = listOf(
                    DashboardServiceHealth(
                        serviceId = radarr,
                        label = "Fixture Radarr",
                        kind = ServiceKind.RADARR,
                        state = DashboardConnectionState.ONLINE,
                        detail = "Cached library is available",
                        lastSuccess = Instant.parse("2026-08-01T00:00:00Z"),
                        snapshotAt = null
                    ),
                    DashboardServiceHealth(
                        serviceId = sonarr,
                        label = "Fixture Sonarr",
                        kind = ServiceKind.SONARR,
                        state = DashboardConnectionState.OFFLINE,
                        detail = "Timed out during refresh",
                        lastSuccess = Instant.parse("2026-08-01T00:00:00Z"),
                        snapshotAt = null
                    )
                ),
                agenda = emptyList(),
                attention = emptyList(),
                collection = emptyList(),
                evaluatedAt = Instant.parse("2026-08-01T00:00:00Z")
            ),
            cardConfiguration = defaultDashboardCardConfiguration(),
            notice = DashboardNotice(
                "Fixture Sonarr could not refresh; cached data retained.",
                true,
                setOf(sonarr)
            )
        )
    }

    /**
     * Builds an 8x12 single-colour PNG in memory so poster rendering can be exercised without any
     * network artwork.
     */
    private fun samplePosterBytes(): ByteArray {
        val width = 8
        val height = 12
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // The ARGB literal exceeds Int.MAX_VALUE as a Long, so toInt() is needed; the alpha byte
        // 0xFF keeps the poster fully opaque.
        bitmap.eraseColor(0xFF2B4C7E.toInt())
        return try {
            ByteArrayOutputStream().let { output ->
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    "Could not encode fixture poster"
                }
                output.toByteArray()
            }
        } finally {
            // Recycling in finally frees the native pixel buffer even when encoding fails and
            // check throws IllegalStateException.
            bitmap.recycle()
        }
    }

    companion object {
        private const val EXTRA_SCENARIO = "scenario"
        private const val EXTRA_THEME = "theme"
        private const val EXTRA_RESET = "reset"
        private val FIXTURE_SERVICE_ID = "theme-fixture-radarr"
        private val FIXTURE_ENDPOINT_ID = "theme-fixture-endpoint"
        /**
         * Shared across every instance in the process; activityRefreshAttemptCount reads it
         * without synchronisation thanks to AtomicInteger.
         */
        private val activityRefreshAttempts = AtomicInteger(0)

        internal fun launchIntent(
            context: Context,
            scenario: DesignThemeHostScenario,
            theme: DesignTheme? = null,
            reset: Boolean = true
        ): Intent = Intent(context, DesignThemeTestHostActivity::class.java)
            .putExtra(EXTRA_SCENARIO, scenario.name)
            .putExtra(EXTRA_THEME, theme?.persistedId)
            .putExtra(EXTRA_RESET, reset)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        internal fun clearStoredState(context: Context) {
            context.getSharedPreferences("nzb720.local.settings", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
            // The counter lives in the companion object and outlives activity instances, so it is
            // reset here together with the stored preferences.
            activityRefreshAttempts.set(0)
        }

        internal fun activityRefreshAttemptCount(): Int = activityRefreshAttempts.get()

        /**
         * Returns null for a null or unknown id rather than throwing, unlike valueOf-style
         * lookups.
         */
        private fun initialTheme(value: String?): DesignTheme? =
            DesignTheme.entries.firstOrNull { it.persistedId == value }
    }

    private enum class DownloadsFixtureMode {
        HISTORY_POPULATED,
        HISTORY_EMPTY,
        QUEUE_POPULATED,
        MULTIPLE_CLIENTS,
        CONNECTING_CACHED,
        OFFLINE_CACHED,
        OFFLINE_NO_CACHE,
        HISTORY_UNAVAILABLE,
        REFRESH_RUNNING,
        REFRESH_PARTIAL,
        REFRESH_ERROR
    }
}
