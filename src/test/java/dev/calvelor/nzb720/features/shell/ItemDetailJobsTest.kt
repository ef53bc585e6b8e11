package dev.calvelor.nzb720.features.shell

import android.app.KeyguardManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.calvelor.nzb720.LoopbackServers
import dev.calvelor.nzb720.LoopbackServers.launchDeck
import dev.calvelor.nzb720.MainActivity
import dev.calvelor.nzb720.Nzb720Application
import dev.calvelor.nzb720.PendingNavigationRequest
import dev.calvelor.nzb720.core.model.EventProvenance
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.model.TimelineEvent
import dev.calvelor.nzb720.core.model.TimelineEventType
import dev.calvelor.nzb720.core.model.TimelineValue
import dev.calvelor.nzb720.features.history.TimelineEventPresentationMapper
import dev.calvelor.nzb720.features.history.TimelineFact
import dev.calvelor.nzb720.features.settings.ConfiguredServiceLink
import dev.calvelor.nzb720.features.settings.ConfiguredServiceLinkRole
import dev.calvelor.nzb720.stubs.SoftwareAndroidKeyStore
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 22-26 (JOBS.md): an item opened in the deck as a deep link opens it, then its detail's parts. */
@RunWith(RobolectricTestRunner::class)
class ItemDetailJobsTest {
    /**
     * An empty rule, because launchDeck starts the activity itself and hands back its scenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Nzb720Application>()

    /**
     * Runs before every test, so each launch finds the software keystore installed and the
     * keyguard reporting a secure device.
     */
    @Before
    fun device() {
        SoftwareAndroidKeyStore.install()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    }

    /**
     * Waits for idle before each check, so that state posted by finished network calls is composed
     * before it is read; waitUntil throws once the timeout, 20 s unless given, passes.
     */
    private fun until(timeout: Long = 20_000, check: () -> Boolean) = compose.waitUntil(timeout) { compose.waitForIdle(); check() }

    /**
     * Matches a substring, so a line such as "updateStatus: X" is found inside a longer text.
     */
    private fun waitForText(text: String) = until { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Opens [kind] [remoteId] of [service] the way the shell opens a deep link's item. */
    private fun ActivityScenario<MainActivity>.openItem(service: String, kind: String, remoteId: String) {
        // Hands the request to the activity's startup coordinator; the wait below ends once an
        // item-detail node exists, not once its content has loaded, so callers still wait for the
        // item's own text.
        onActivity { it.startupCoordinator.enqueueNavigation(PendingNavigationRequest.Item(service, kind, service, remoteId)) }
        until { compose.onAllNodes(hasTestTag("item-detail")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** A request to a stand-in's own API (a test's setup, or its word on what it holds); the answer's body. */
    private fun call(kind: String, path: String, method: String, body: String): String {
        // The base URL and API key come from NZB720_<kind>_URL and NZB720_<kind>_API_KEY; getValue
        // throws if either is missing. A body is sent with every method, an empty one for GET.
        val request = HttpRequest.newBuilder(URI(LoopbackServers.env.getValue("NZB720_${kind}_URL") + path))
            .header("X-Api-Key", LoopbackServers.env.getValue("NZB720_${kind}_API_KEY"))
            .header("Content-Type", "application/json")
            .method(method, HttpRequest.BodyPublishers.ofString(body))
            .build()
        // The body is returned whatever the status code, so a failed setup call only shows up
        // later as a missing result.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()
    }

    /** The Unraid stand-in's own word on a VM's state. */
    private fun unraidVmState(id: String): String {
        val body = call("UNRAID", "/graphql", "POST", "{\"query\": \"query Nzb720Inventory { vms { domains { id name state } } }\"}")
        // The pattern depends on the server's exact layout (a space after each colon, fields
        // ordered id, name, state); when nothing matches, error throws with the whole body as its
        // message.
        return Regex("\"id\": \"$id\", \"name\": \"[^\"]*\", \"state\": \"(\\w+)\"").find(body)?.groupValues?.get(1) ?: error(body)
    }

    @Test
    fun job22ItemsOfAnyKindOpenFromTheirService() {
        LoopbackServers.save(app, ServiceKind.RADARR)
        LoopbackServers.save(app, ServiceKind.UNRAID)
        val deck = compose.launchDeck(app)
        deck.openItem("radarr", "movie", "2")
        waitForText("Arrival")
        deck.openItem("unraid", "container", "ct1")
        waitForText("plex")
        // Its update status, which the server names by the container's name.
        val update = call("UNRAID", "/graphql", "POST", "{\"query\": \"query Nzb720Inventory { docker { containerUpdateStatuses { name updateStatus } } }\"}")
        waitForText("updateStatus: " + Regex("\"/plex\", \"updateStatus\": \"(\\w+)\"").find(update)!!.groupValues[1])
    }

    @Test
    fun job23TheTimelineReadsPastItsFirstPageAndItsFilterNarrowsIt() {
        LoopbackServers.save(app, ServiceKind.BAZARR)
        // This run's own events: one download (the oldest, so on the second page of 100), then 100 syncs.
        val language = "q" + ('a'..'z').random()
        call("BAZARR", "/api/movies/subtitles", "PATCH", "{\"radarrid\": 3, \"language\": \"$language\"}")
        // Sent after the download, the 100 syncs are newer, so they fill the first page of 100 and
        // the download becomes the 101st event.
        repeat(100) { call("BAZARR", "/api/movies", "PATCH", "{\"radarrid\": 3, \"action\": \"sync\"}") }
        compose.launchDeck(app).openItem("bazarr", "movie", "3")
        compose.onNode(hasText("History", ignoreCase = true) and hasAnyAncestor(hasTestTag("item-detail-sections"))).performClick()
        val timeline = hasTestTag("density-root:item-timeline")
        // A sync row shows that the first page has arrived.
        until { compose.onAllNodes(hasText("sync") and hasAnyAncestor(timeline)).fetchSemanticsNodes().isNotEmpty() }
        // performScrollToNode fails when no such node exists, so reaching the download proves that
        // the second page was fetched.
        compose.onNode(timeline).performScrollToNode(hasText("downloaded $language"))
        compose.onNode(timeline).performScrollToNode(hasText("Activity", ignoreCase = true))
        compose.onNode(hasText("Activity", ignoreCase = true) and hasAnyAncestor(timeline)).performClick()
        compose.onNode(timeline).performScrollToNode(hasText("downloaded $language"))
        // With the Activity filter chosen, the download is still reachable and no sync remains
        // under the timeline.
        check(compose.onAllNodes(hasText("sync") and hasAnyAncestor(timeline)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun job23ARadarrMovieHistoryListsItsEventsPastItsFirstPage() {
        LoopbackServers.save(app, ServiceKind.RADARR)
        val stamp = System.nanoTime()
        // The TMDB id is derived from the run's nanosecond stamp, for example 12345678901234 %
        // 1_000_000_000 = 678901234, so each run posts a new movie; the first "id" number in the
        // answer is taken as the movie's id.
        val movie = Regex("\"id\": (\\d+)").find(call("RADARR", "/api/v3/movie", "POST", "{\"title\": \"History Test $stamp\", \"tmdbId\": ${stamp % 1_000_000_000}}"))!!.groupValues[1]
        // 100 grabs, then the oldest event, a camel-case import, on the second page of 100.
        fun event(type: String, title: String, minutesAgo: Long) = call(
            "RADARR", "/api/v3/history", "POST",
            "{\"eventType\": \"$type\", \"movieId\": $movie, \"sourceTitle\": \"$title\", \"date\": \"${Instant.now().minusSeconds(60 * minutesAgo)}\"}",
        )
        // Grab number it is dated it + 1 minutes ago, so the 100 grabs cover 1 to 100 minutes ago
        // and the import, dated 200 minutes ago, sorts last, onto page two.
        repeat(100) { event("grabbed", "History.Grab.$it", it + 1L) }
        event("downloadFolderImported", "History.Import.$stamp", 200)
        compose.launchDeck(app).openItem("radarr", "movie", movie)
        compose.onNode(hasText("History", ignoreCase = true) and hasAnyAncestor(hasTestTag("item-detail-sections"))).performClick()
        val timeline = hasTestTag("density-root:item-timeline")
        // Retried until the second page has loaded and the import row can be scrolled to.
        until { runCatching { compose.onNode(timeline).performScrollToNode(hasText("History.Import.$stamp")) }.isSuccess }
        // The description shows the camel-case type downloadFolderImported presented as
        // "Imported", with its provenance and source title.
        compose.onNode(hasContentDescription("Imported. Server history. History.Import.$stamp.", substring = true)).assertExists()
    }

    /** A flag that an event's server history set to false is among its facts as "No", not dropped as blank. */
    @Test
    fun job23AFalseFlagAmongAnEventsFactsReadsNo() {
        val radarr = ServiceId("radarr")
        val event = TimelineEvent(
            radarr, null, ItemRef(radarr, ItemKind.MOVIE, RemoteId("1")), Instant.EPOCH, Instant.EPOCH, TimelineEventType.IMPORTED,
            EventProvenance.SERVER_HISTORY, "imported", details = mapOf("cutoffNotMet" to TimelineValue.Flag(false)), dedupeHash = "flag",
        )
        // The key cutoffNotMet is shown with the label "Cutoff Not Met", and Flag(false) is shown
        // as "No" rather than left out.
        assertEquals(listOf(TimelineFact("Cutoff Not Met", "No")), TimelineEventPresentationMapper.present(event).facts)
    }

    @Test
    fun job24ASubtitleSearchedFromALinkedMovieIsDownloadedByBazarr() {
        LoopbackServers.save(app, ServiceKind.RADARR)
        // Linking Bazarr to the Radarr service id "radarr" lets Radarr's movie detail offer a
        // Subtitles section.
        LoopbackServers.save(app, ServiceKind.BAZARR, links = listOf(ConfiguredServiceLink(ConfiguredServiceLinkRole.RADARR, ServiceId("radarr"))))
        compose.launchDeck(app).openItem("radarr", "movie", "1")
        val subtitles = hasText("Subtitles", ignoreCase = true) and hasAnyAncestor(hasTestTag("item-detail-sections"))
        // The click is retried because the section tab can be composed after the detail itself.
        until { runCatching { compose.onNode(subtitles).performClick() }.isSuccess }
        until { compose.onAllNodes(hasText("Available: English", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // This run's own language, so the search is not answered by an earlier run's download.
        val language = "x" + (1..5).map { ('a'..'z').random() }.joinToString("")
        val panel = hasTestTag("item-subtitles")
        val search = hasText("Search") and hasAnyAncestor(panel)
        until { runCatching { compose.onNode(panel).performScrollToNode(search) }.isSuccess }
        compose.onNode(hasSetTextAction() and hasAnyAncestor(panel)).performTextInput(language)
        compose.onNode(search).performClick()
        waitForText("Search requested for 1 of 1.")
        // Bazarr's own listing for radarrid 1 must name the searched language, quoted.
        check("\"$language\"" in call("BAZARR", "/api/movies?radarrid[]=1", "GET", ""))
    }

    @Test
    fun job25TmdbReviewsAndSimilarTitlesOfAMovie() {
        LoopbackServers.save(app, ServiceKind.RADARR)
        LoopbackServers.save(app, ServiceKind.TMDB)
        compose.launchDeck(app).openItem("radarr", "movie", "1")
        // The TMDB tab is waited for before clicking, since it only appears once that section is
        // available.
        until { compose.onAllNodes(hasText("TMDB", ignoreCase = true) and hasAnyAncestor(hasTestTag("item-detail-sections"))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("TMDB", ignoreCase = true) and hasAnyAncestor(hasTestTag("item-detail-sections"))).performClick()
        waitForText("A review of The Matrix.")
        compose.onNode(hasText("Similar", ignoreCase = true) and hasAnyAncestor(hasTestTag("item-tmdb"))).performClick()
        until { compose.onAllNodes(hasTestTag("tmdb-line")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun job26AVmStoppedFromItsDetailReportsStopped() {
        LoopbackServers.save(app, ServiceKind.UNRAID)
        compose.launchDeck(app).openItem("unraid", "virtual-machine", "vm-ha")
        waitForText("Stop VM")
        compose.onNodeWithText("Stop VM").performScrollTo().performClick()
        // Stopping waits for the confirmation; cancelled, nothing is sent.
        compose.onNodeWithText("Cancel").performClick()
        // Cancelling the confirmation leaves the VM running on the server.
        check(unraidVmState("vm-ha") == "RUNNING")
        compose.onNodeWithText("Stop VM").performClick()
        compose.onNodeWithTag("item-detail-confirm").performClick()
        waitForText("Stop sent.")
        // Checked as soon as the message shows, with no wait, so the stop must already have been
        // applied when "Stop sent." appears.
        check(unraidVmState("vm-ha") == "SHUTOFF")
        // Started again at once (no confirmation), which leaves the shared stand-in as it was.
        compose.onNodeWithText("Start VM").performClick()
        // Polled, because the start takes effect without any confirmation or on-screen message to
        // wait for.
        until { unraidVmState("vm-ha") == "RUNNING" }
    }
}
