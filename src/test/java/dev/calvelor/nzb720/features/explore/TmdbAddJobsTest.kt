package dev.calvelor.nzb720.features.explore

import android.app.KeyguardManager
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingPolicies
import dev.calvelor.nzb720.LoopbackServers
import dev.calvelor.nzb720.LoopbackServers.launchDeck
import dev.calvelor.nzb720.Nzb720Application
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.stubs.SoftwareAndroidKeyStore
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 36 (JOBS.md): a TMDB title from MainActivity's Explore tab is added to the Radarr stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
@OptIn(ExperimentalTestApi::class)
class TmdbAddJobsTest {
    /**
     * Effects resume on the test's main thread, as on a device's main dispatcher: the default unconfined one resumes
     * them on the thread that finished the call, and the navigation that follows the add refuses that thread.
     */
    private val effects = StandardTestDispatcher()

    @get:Rule
    val compose = createEmptyComposeRule(effects)

    private val app get() = ApplicationProvider.getApplicationContext<Nzb720Application>()

    @Before
    fun device() {
        SoftwareAndroidKeyStore.install()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    }

    @After
    fun idlingTimeout() = IdlingPolicies.setMasterPolicyTimeout(60, TimeUnit.SECONDS)

    private fun until(check: () -> Boolean) = compose.waitUntil(20_000) { effects.scheduler.runCurrent(); compose.waitForIdle(); check() }

    /**
     * The add form never lets Compose idle while the clock runs by itself, so from there frames are driven by hand, and
     * a look at the screen that lands while a reply is still due gives up after a second rather than a minute.
     */
    private fun pump(check: () -> Boolean) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.mainClock.advanceTimeByFrame()
        runCatching(check).getOrDefault(false)
    }

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** A call on the Radarr stand-in; gives the body. */
    private fun radarr(method: String, path: String): String {
        val connection = URI("${LoopbackServers.env.getValue("NZB720_RADARR_URL")}/api/v3$path").toURL().openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("X-Api-Key", LoopbackServers.env.getValue("NZB720_RADARR_API_KEY"))
        return (connection.errorStream ?: connection.inputStream)?.bufferedReader()?.readText().orEmpty()
    }

    /** Radarr's library ids of the movie with TMDB id [tmdbId]. */
    private fun radarrIds(tmdbId: Long) = JSONArray(radarr("GET", "/movie?tmdbId=$tmdbId")).let { movies ->
        (0 until movies.length()).map { movies.getJSONObject(it).getLong("id") }
    }

    @Test
    fun job36AddsATmdbTitleToRadarr() {
        // Blade Runner leaves Radarr first, so the add runs again on the shared server.
        radarrIds(78).forEach { radarr("DELETE", "/movie/$it") }
        LoopbackServers.save(app, ServiceKind.TMDB)
        LoopbackServers.save(app, ServiceKind.RADARR)
        compose.launchDeck(app).use {
            compose.onNodeWithTag("deck-nav-requests").performClick()
            until { shows("The Matrix · 1999") }
            compose.onNodeWithTag("explore-discovery-query").performTextInput("Blade Runner")
            compose.onNodeWithText("Search").performScrollTo().performClick()
            until { shows("Blade Runner · 1982") && !shows("The Matrix · 1999") }
            compose.onNode(hasText("Add to library") and hasAnyAncestor(hasTestTag("explore-discovery-movie-78"))).performScrollTo().performClick()
            until { shows("Choose a target") }
            compose.onNode(hasText("Radarr", substring = true) and hasClickAction()).performClick()
            compose.mainClock.autoAdvance = false
            IdlingPolicies.setMasterPolicyTimeout(1, TimeUnit.SECONDS)
            pump { shows("Add Blade Runner") }
            compose.onNodeWithText("/data/radarr").performClick()
            compose.onNodeWithText("HD-1080p").performClick()
            compose.onNodeWithText("Add").performClick()
            pump { radarrIds(78).isNotEmpty() && !shows("Add Blade Runner") }
        }
    }
}
