/*
 * Drives the Explore tab of the launched deck through five end-to-end jobs. Each job saves the
 * services it needs through LoopbackServers, launches the deck and acts on the Compose tree by
 * text and test tag. It then checks the loopback servers or the app's SQLite file directly.
 * Effects queue on a StandardTestDispatcher shared with the compose rule, so every wait goes
 * through until or pump, both of which run pending work before looking at the screen. job36 lowers
 * Espresso's global idling timeout, and the After method puts it back, so that ordering matters
 * across tests.
 */
package dev.calvelor.nzb720.features.explore

import android.app.KeyguardManager
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingPolicies
import dev.calvelor.nzb720.LoopbackServers
import dev.calvelor.nzb720.LoopbackServers.launchDeck
import dev.calvelor.nzb720.Nzb720Application
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.features.settings.ConfiguredServiceLink
import dev.calvelor.nzb720.features.settings.ConfiguredServiceLinkRole
import dev.calvelor.nzb720.stubs.SoftwareAndroidKeyStore
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 35-39 (JOBS.md) from MainActivity's Explore tab against the loopback stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
@OptIn(ExperimentalTestApi::class)
class ExploreJobsTest {
    /**
     * Effects run on the test's main thread when the waits below run the scheduler, as on a device's main dispatcher:
     * the default unconfined one resumes them on the thread that finished a call, where a frame can then run.
     */
    private val effects = StandardTestDispatcher()

    /**
     * The rule launches no activity itself; each test launches the deck through launchDeck, and
     * passing effects makes the rule's coroutine effects queue on that dispatcher.
     */
    @get:Rule
    val compose = createEmptyComposeRule(effects)

    /**
     * A getter, so each access asks ApplicationProvider for the current test's application.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Nzb720Application>()

    @Before
    fun device() {
        // A software keystore and a lock screen reported as secure are set up before each test, so
        // code that needs both can start under Robolectric.
        SoftwareAndroidKeyStore.install()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    }

    /**
     * Each poll runs the dispatcher's tasks that are due now, lets Compose reach idle and then
     * evaluates check, for up to 20 seconds before failing the test. Without runCurrent, queued
     * effects would never run and the screen would never change.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(20_000) { effects.scheduler.runCurrent(); compose.waitForIdle(); check() }

    /**
     * True when any node's text contains text as a substring, so a longer row holding "The Matrix
     * · 1999" also counts; it does not wait.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) {
        // Waits for a node whose whole text equals text, ignoring case, then scrolls it into view
        // and clicks it. onNodeWithText fails when several nodes match, so the text must be unique
        // on screen.
        until { compose.onAllNodes(hasText(text, ignoreCase = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text, ignoreCase = true).performScrollTo().performClick()
    }

    private fun openExplore(section: String? = null) {
        // The Explore tab sits behind the deck-nav-requests tag; a null section stays on the tab's
        // default view, and any other value is clicked as a label.
        compose.onNodeWithTag("deck-nav-requests").performClick()
        section?.let(::click)
    }

    /** A call on [kind]'s stand-in; gives the body. */
    private fun call(kind: ServiceKind, method: String, path: String): String {
        // The base URL and key come from NZB720_<KIND>_URL and NZB720_<KIND>_API_KEY, so RADARR
        // with "/api/v3/movie" reaches NZB720_RADARR_URL followed by that path.
        val connection = URI("${LoopbackServers.env.getValue("NZB720_${kind}_URL")}$path").toURL().openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("X-Api-Key", LoopbackServers.env.getValue("NZB720_${kind}_API_KEY"))
        // orEmpty turns a missing reader into an empty body.
        return (connection.errorStream ?: connection.inputStream)?.bufferedReader()?.readText().orEmpty()
    }

    /**
     * Seerr calls, used to clear requests before job38 and to inspect them after it.
     */
    private fun seerr(method: String, path: String) = call(ServiceKind.SEERR, method, path)

    /** Radarr's library ids of the movie with TMDB id [tmdbId]. */
    private fun radarrIds(tmdbId: Long) = JSONArray(call(ServiceKind.RADARR, "GET", "/api/v3/movie?tmdbId=$tmdbId")).let { movies ->
        (0 until movies.length()).map { movies.getJSONObject(it).getLong("id") }
    }

    /**
     * The add form never lets Compose idle while the clock runs by itself, so from there frames are driven by hand, and
     * a look at the screen that lands while a reply is still due gives up after a second rather than a minute.
     */
    private fun pump(check: () -> Boolean) = compose.waitUntil(30_000) {
        // Runs the main looper's queued tasks and then exactly one frame on the clock. This is
        // needed because autoAdvance is off once the add form shows, so the clock never moves on
        // its own.
        shadowOf(Looper.getMainLooper()).idle()
        compose.mainClock.advanceTimeByFrame()
        // A check that throws, such as a semantics lookup giving up under the one-second idling
        // policy, counts as not yet true and is retried on the next frame.
        runCatching(check).getOrDefault(false)
    }

    /**
     * Espresso's idling policies are global. job36 drops the master timeout to one second, so it
     * is set back to 60 seconds after every test, before any later test waits for idle.
     */
    @After
    fun idlingTimeout() = IdlingPolicies.setMasterPolicyTimeout(60, TimeUnit.SECONDS)

    @Test
    fun job35DiscoversOnTmdbAndCachesEncrypted() {
        // Only TMDB is configured, so discovery opens on its default list with The Matrix showing.
        LoopbackServers.save(app, ServiceKind.TMDB)
        compose.launchDeck(app).use {
            openExplore()
            until { shows("The Matrix · 1999") }
            // Airing today is a TV section: multi, browsed as movies, falls back to popular.
            click("tv")
            click("airing today")
            // The Bear appearing while Andor has gone shows that the list was replaced rather than
            // merged with the earlier results.
            until { shows("The Bear · 2022") && !shows("Andor · 2022") }
            click("multi")
            until { shows("The Matrix · 1999") }
            // A query typed into the discovery field and submitted replaces the list, which is
            // checked by The Matrix disappearing.
            compose.onNodeWithTag("explore-discovery-query").performTextInput("Arrival")
            click("Search")
            until { shows("Arrival · 2016") && !shows("The Matrix · 1999") }
            click("Arrival · 2016")
            // Opening the result loads its detail, and all four texts must be shown at once,
            // covering the cast, trailer and provider rows.
            until { shows("Actor 1 of Arrival · Role 1") && shows("Arrival Official Trailer") && shows("Netflix") && shows("Apple TV") }
        }
        // The file is opened read-only after use has closed the activity. Every result_enc blob is
        // collected until moveToNext returns false.
        val rows = SQLiteDatabase.openDatabase(app.getDatabasePath("nzb720.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT result_enc FROM search_cache", null).use { cursor ->
                generateSequence { if (cursor.moveToNext()) cursor.getBlob(0) else null }.toList()
            }
        }
        assertTrue(rows.isNotEmpty())
        // ISO-8859-1 maps each byte to one character, so a title stored as plain text would appear
        // in the decoded string. The row count is checked first, so the test cannot pass on an
        // empty table.
        assertTrue(rows.none { String(it, Charsets.ISO_8859_1).contains("Arrival") })
    }

    /** Takes the watched episode off the Trakt stand-in's history, so it reports the episode as watching again. */
    private fun unwatch() = assertEquals(200, trakt("POST", "/sync/history/remove", """{"episodes":[{"ids":{"trakt":73640}}]}"""))

    /** Ages the cached Trakt answer out of its two fresh minutes, so the next refresh asks the stand-in. */
    private fun expireTraktCache() =
        SQLiteDatabase.openDatabase(app.getDatabasePath("nzb720.db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            // Deleting the trakt-watching rows leaves no cached answer at all, so the next refresh
            // has to ask the server.
            it.delete("search_cache", "source = ?", arrayOf("trakt-watching"))
        }

    /** Clicks the header's refresh once it is enabled. */
    private fun refreshHeader() {
        // The button is disabled while an operation runs, so the click waits until it is enabled
        // again.
        until { headerReady() }
        compose.onNodeWithTag("route-refresh").performClick()
    }

    /**
     * Matches only an enabled refresh button, so an empty result means it is missing or still
     * busy.
     */
    private fun headerReady() = compose.onAllNodes(hasTestTag("route-refresh") and isEnabled()).fetchSemanticsNodes().isNotEmpty()

    /** A call on the Trakt stand-in at its fixed origin, reached through the JVM's host settings; gives the status. */
    private fun trakt(method: String, path: String, body: String? = null): Int {
        // The origin is fixed rather than read from the environment; only the key comes from
        // NZB720_TRAKT_API_KEY.
        val connection = URI("https://api.trakt.tv$path").toURL().openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("trakt-api-key", LoopbackServers.env.getValue("NZB720_TRAKT_API_KEY"))
        // A body is sent as JSON; without one, doOutput stays false and the method is sent as
        // given.
        body?.let { text ->
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(text.toByteArray()) }
        }
        // responseCode sends the request and returns the status without reading the body.
        return connection.responseCode
    }

    @Test
    fun job36AddsATmdbTitleToRadarr() {
        // Blade Runner leaves Radarr first, so the add runs again on the shared server.
        radarrIds(78).forEach { call(ServiceKind.RADARR, "DELETE", "/api/v3/movie/$it") }
        // TMDB serves the search, and Radarr is the add target offered by the form.
        LoopbackServers.save(app, ServiceKind.TMDB)
        LoopbackServers.save(app, ServiceKind.RADARR)
        compose.launchDeck(app).use {
            openExplore()
            until { shows("The Matrix · 1999") }
            compose.onNodeWithTag("explore-discovery-query").performTextInput("Blade Runner")
            click("Search")
            until { shows("Blade Runner · 1982") && !shows("The Matrix · 1999") }
            // Each result card carries its TMDB id in its tag, so matching on that ancestor picks
            // Blade Runner's Add to library out of every card showing the same button.
            compose.onNode(hasText("Add to library") and hasAnyAncestor(hasTestTag("explore-discovery-movie-78"))).performScrollTo().performClick()
            until { shows("Choose a target") }
            compose.onNode(hasText("Radarr", substring = true) and hasClickAction()).performClick()
            // From here the clock stops advancing by itself and idle waits give up after one
            // second; pump drives the frames instead.
            compose.mainClock.autoAdvance = false
            IdlingPolicies.setMasterPolicyTimeout(1, TimeUnit.SECONDS)
            pump { shows("Add Blade Runner") }
            // The root folder and quality profile are picked from the form's choices before Add
            // submits it.
            compose.onNodeWithText("/data/radarr").performClick()
            compose.onNodeWithText("HD-1080p").performClick()
            compose.onNodeWithText("Add").performClick()
            // The job is done when Radarr lists the movie and the form has closed.
            pump { radarrIds(78).isNotEmpty() && !shows("Add Blade Runner") }
        }
    }

    @Test
    fun job37ShowsTraktWatchingNowAndSyncsHistory() {
        // Clearing the episode first makes the server report it as watching, even if an earlier
        // run left it watched.
        unwatch()
        // The Trakt service is linked to the saved Sonarr service and given the username whose
        // watching status it reads.
        val sonarr = LoopbackServers.save(app, ServiceKind.SONARR)
        LoopbackServers.save(
            app,
            ServiceKind.TRAKT,
            links = listOf(ConfiguredServiceLink(ConfiguredServiceLinkRole.SONARR, sonarr.serviceId)),
            options = mapOf("trakt-username" to LoopbackServers.env.getValue("NZB720_TRAKT_USERNAME")),
        )
        // The finally block removes the history entry again, so the server is left as it was
        // found, whether the job passes or fails.
        try {
            compose.launchDeck(app).use {
                openExplore("Watching now")
                until { shows("Severance S2E3 · Who Is Alive?") }
                click("Add to history")
                until { shows("Trakt history updated.") }
                // The stand-in now counts the episode as watched and stops reporting it.
                assertEquals(204, trakt("GET", "/users/${LoopbackServers.env.getValue("NZB720_TRAKT_USERNAME")}/watching"))
                // The header's refresh finds the answer cached and ends before the next frame; the header comes back,
                // and a second refresh once the cache has aged shows the stand-in's change.
                refreshHeader()
                // The first refresh must finish before the cache is cleared; otherwise the second
                // refresh could still be served from the cache.
                until { headerReady() }
                expireTraktCache()
                refreshHeader()
                until { shows("Not watching anything") }
            }
        } finally {
            unwatch()
        }
    }

    @Test
    fun job38SubmitsASeerrRequestAndApprovesIt() {
        // A title the stand-in has no request for yet, so reruns against the shared server start clean.
        seerr("GET", "/api/v1/request?take=100").let { listed ->
            Regex("\"id\": (\\d+), \"status\": \\d, \"media\": \\{\"id\": 63639,").findAll(listed)
                .forEach { seerr("DELETE", "/api/v1/request/${it.groupValues[1]}") }
        }
        // Only Seerr is configured, and the Requests section is opened by its label.
        LoopbackServers.save(app, ServiceKind.SEERR)
        compose.launchDeck(app).use {
            openExplore("Requests")
            until { shows("Title") }
            // The search field is found by its Title label.
            compose.onNodeWithText("Title").performTextInput("Expanse")
            click("Search")
            until { shows("The Expanse · 2015 · tv") }
            click("The Expanse · 2015 · tv")
            until { shows("Season 1 • 9 episodes") }
            click("Season 1 • 9 episodes")
            click("Request selection")
            until { shows("Request submitted for The Expanse.") }
            // The new request is found in the server's listing by media id 63639 and status 1. The
            // regex depends on the server writing a space after each colon.
            val pending = Regex("\"id\": (\\d+), \"status\": 1, \"media\": \\{\"id\": 63639,").find(seerr("GET", "/api/v1/request?take=100"))
            val requestId = requireNotNull(pending) { "the stand-in holds no pending request for The Expanse" }.groupValues[1]
            until { shows("The Expanse") && shows("Approve") }
            // Approve is scoped to a node under The Expanse's text, since other requests may show
            // their own Approve button.
            compose.onNode(hasText("Approve") and hasAnyAncestor(hasText("The Expanse", substring = true))).performScrollTo().performClick()
            compose.onNodeWithText("Confirm").performClick()
            // Either message counts as success.
            until { shows("The server accepted the request action.") || shows("The request action completed.") }
            // Status 2 on the stored request confirms that the approval reached the server.
            assertTrue(seerr("GET", "/api/v1/request/$requestId").contains("\"status\": 2"))
            // The same title again is refused by the server, and the surface says so.
            click("The Expanse · 2015 · tv")
            until { shows("Season 1 • 9 episodes") }
            click("Season 1 • 9 episodes")
            click("Request selection")
            // The second submission of the same season must end in the failure message.
            until { shows("Could not submit the Seerr request.") }
        }
    }

    @Test
    fun job39ChartsTautulliPlayback() {
        LoopbackServers.save(app, ServiceKind.TAUTULLI)
        compose.launchDeck(app).use {
            // The Playback section opens on a 30-day chart next to the home statistics.
            openExplore("Playback")
            until { shows("Daily plays · 30 days") && shows("Home statistics") }
            click("7 days")
            // Choosing 7 days must retitle the chart.
            until { shows("Daily plays · 7 days") }
            // The service detail's header refresh reads Tautulli's current sessions, and the detail lists them.
            compose.onNodeWithTag("deck-nav-more").performClick()
            click("Tautulli")
            refreshHeader()
            // The detail is a lazy list, so the session row counts as shown only once scrolling to
            // it succeeds.
            until { runCatching { compose.onNodeWithTag("service-detail").performScrollToNode(hasText("Hello, Ms. Cobel")) }.isSuccess }
        }
    }
}
