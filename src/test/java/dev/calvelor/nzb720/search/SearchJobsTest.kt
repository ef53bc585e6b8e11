/*
 * Drives global search through the UI: a search deep link goes to DeepLinkRouterActivity, whose
 * started intent launches MainActivity, and Compose is polled until the search screen and its
 * results appear. One test adds a uniquely titled movie to the Radarr loopback server over HTTP,
 * sees it as a live result, syncs Radarr into the cache and searches again to see it both cached
 * and live. The other checks that a blank query cannot be submitted. Each test starts with the
 * keystore installed, the device reported secure and the loopback servers online.
 */
package dev.calvelor.nzb720.search

import android.app.KeyguardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.calvelor.nzb720.DeepLinkRouterActivity
import dev.calvelor.nzb720.LoopbackServers
import dev.calvelor.nzb720.MainActivity
import dev.calvelor.nzb720.core.ui.DesignTheme
import dev.calvelor.nzb720.features.settings.ThemePreference
import dev.calvelor.nzb720.Nzb720Application
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.core.ui.AppDensitySemantics
import dev.calvelor.nzb720.stubs.SoftwareAndroidKeyStore
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 30 (JOBS.md): global search over the local cache and the live services, from a search deep link. */
@RunWith(RobolectricTestRunner::class)
class SearchJobsTest {
    /**
     * An empty rule, because activities are started by ActivityScenario in each test rather than
     * by the rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Nzb720Application>()

    @Before
    fun device() {
        SoftwareAndroidKeyStore.install()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        LoopbackServers.online(app)
    }

    /**
     * Polls for up to 20 seconds, letting Compose go idle before each check so it sees the settled
     * tree.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); check() }

    private val results get() = compose.onNodeWithTag(AppDensitySemantics.root("search-results"))

    /** Scrolls the results to a [tag] card holding [title]; false while there is none. */
    private fun shown(tag: String, title: String) =
        runCatching { results.performScrollToNode(hasTestTag(tag) and hasText(title)) }.isSuccess

    /** Adds a movie to the Radarr stand-in as another client of the server would. */
    private fun addMovie(title: String) {
        // The POST goes straight to the server with its own API key, so the app learns of the
        // movie only through its own search and sync.
        val connection = URI("${LoopbackServers.env.getValue("NZB720_RADARR_URL")}/api/v3/movie").toURL().openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("X-Api-Key", LoopbackServers.env.getValue("NZB720_RADARR_API_KEY"))
        connection.setRequestProperty("Content-Type", "application/json")
        // Keeps the 20 low bits of a random hash and adds 900000, giving an id from 900000 to
        // 1948575, so runs against the same server add different movies.
        val tmdbId = 900_000 + (UUID.randomUUID().hashCode() and 0xFFFFF)
        connection.outputStream.use { it.write("""{"title":"$title","year":2026,"tmdbId":$tmdbId,"qualityProfileId":1,"rootFolderPath":"/data/radarr"}""".toByteArray()) }
        assertTrue(connection.responseCode in 200..299)
    }

    /** Opens a search deep link: DeepLinkRouterActivity starts MainActivity, which opens the deck at SEARCH. */
    private fun openSearchLink(query: String): ActivityScenario<MainActivity> {
        // The query is URI-encoded into the link, so spaces and other characters in a title reach
        // the search screen intact.
        val router = Robolectric.buildActivity(
            DeepLinkRouterActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("nzb720://search?q=${Uri.encode(query)}")),
        ).create().get()
        // The commit is awaited with runBlocking, so the appearance is stored before MainActivity
        // is launched.
        runBlocking { app.bootstrapGraph.bootstrapSettings.commitAppearance(DesignTheme.ORBITAL_CONSOLE, ThemePreference.SYSTEM, true) }
        // nextStartedActivity is the intent the router started, so MainActivity opens as the link
        // would open it.
        val scenario = ActivityScenario.launch<MainActivity>(shadowOf(router).nextStartedActivity)
        until { compose.onAllNodes(hasTestTag("search-query")).fetchSemanticsNodes().isNotEmpty() }
        return scenario
    }

    @Test
    fun aSeededTitleIsFoundInTheCacheAndLive() {
        // A random suffix makes the title unique, so a match can only come from the movie this
        // test adds.
        val title = "Search Seed ${UUID.randomUUID().toString().take(8)}"
        addMovie(title)
        // The service is saved after the movie is added, and no sync has run yet, so the first
        // search can only find it live.
        val radarr = LoopbackServers.save(app, ServiceKind.RADARR)
        openSearchLink(title).use {
            // The deep link's search ran before this sync; once Radarr's library is cached, searching again finds it there too.
            until { shown("search-live-result", title) }
            // A full refresh puts Radarr's library, including the new movie, into the local cache
            // before the search is run again.
            runBlocking { app.bootstrapGraph.appGraph.repositories.refresh(radarr.serviceId, SyncScope.Full).getOrThrow() }
            // The submit button is scrolled into view inside the results list before it is
            // clicked.
            results.performScrollToNode(hasTestTag("search-submit"))
            compose.onNodeWithTag("search-submit").performClick()
            until { shown("search-cached-result", title) && shown("search-live-result", title) }
        }
    }

    @Test
    fun anEmptyQueryIsRefused() {
        openSearchLink("anything").use {
            // Whitespace alone counts as empty, so the submit button must stay disabled.
            compose.onNodeWithTag("search-query").performTextReplacement("   ")
            compose.onNodeWithTag("search-submit").assertIsNotEnabled()
        }
    }
}
