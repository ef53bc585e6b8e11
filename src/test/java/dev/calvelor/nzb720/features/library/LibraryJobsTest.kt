/*
 * Exercises the LIBRARY tab against Radarr and Lidarr servers: browsing with filters, the
 * calendar, queue removal with blocklisting, interactive grabs, deletion, and management of tags
 * and metadata profiles. Each test seeds the data it needs through arrResource and idOf, with
 * nanoTime in titles and ids so repeated runs do not meet old data. openLibrary then saves the
 * services, opens the tab and waits until the registry reports each one compatible. Controls live
 * in lazy lists, so helpers scroll before clicking and poll until a scroll succeeds. Results are
 * confirmed on the server and, for removals, by refreshing until the row leaves the list.
 */
package dev.calvelor.nzb720.features.library

import android.app.KeyguardManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ApplicationProvider
import dev.calvelor.nzb720.LoopbackServers
import dev.calvelor.nzb720.LoopbackServers.launchDeck
import dev.calvelor.nzb720.Nzb720Application
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.integration.RegistryConnectionState
import dev.calvelor.nzb720.stubs.SoftwareAndroidKeyStore
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.runBlocking
import dev.calvelor.nzb720.core.ui.DesignTestTags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 16-21 (JOBS.md): the LIBRARY tab against the *arr stand-ins, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class LibraryJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Nzb720Application>()

    @Before
    fun device() {
        // A software keystore and a lock screen reported as secure are set up before each test.
        SoftwareAndroidKeyStore.install()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    }

    /**
     * Polls for up to 20 seconds, waiting for Compose to go idle before each check.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); check() }

    /**
     * Only checks that some node carries the tag; it does not scroll.
     */
    private fun waitFor(tag: String) = until { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    /** Waits until [list] can scroll to the node tagged [tag]. */
    private fun scrollTo(list: String, tag: String) =
        until { runCatching { compose.onNodeWithTag(list).performScrollToNode(hasTestTag(tag)) }.isSuccess }

    /** Taps the management action tagged [tag] until [done]: the screen drops a change made while another runs. */
    private fun clickUntil(tag: String, done: () -> Boolean) = until {
        // A failed scroll or click is swallowed and the tap repeats on the next poll until done
        // sees the server change, so a tap the screen dropped is simply retried.
        runCatching { compose.onNodeWithTag("library-surface-list").performScrollToNode(hasTestTag(tag)); compose.onNodeWithTag(tag).performClick() }
        done()
    }

    private fun waitForText(text: String) =
        until { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Presses the header refresh until [list] no longer scrolls to a node matching [gone]. */
    private fun refreshUntilGone(list: String, gone: SemanticsMatcher) = until {
        // The click only lands while the button is enabled; a failed click is ignored.
        runCatching { compose.onNode(hasTestTag("route-refresh") and isEnabled()).performClick() }
        // The list itself must still exist, so a screen without the list is not taken to mean the
        // row has gone.
        compose.onAllNodes(hasTestTag(list)).fetchSemanticsNodes().isNotEmpty() &&
            runCatching { compose.onNodeWithTag(list).performScrollToNode(gone) }.isFailure
    }

    private fun openLibrary(vararg kinds: ServiceKind) {
        // Services are saved before launch, so the deck starts with them configured.
        kinds.forEach { LoopbackServers.save(app, it) }
        compose.launchDeck(app)
        compose.onNodeWithTag("deck-nav-library").performClick()
        waitFor("library-screen")
        // A probe that ends later changes the services' capabilities, and the library then builds a new view model.
        until { kinds.all { app.bootstrapGraph.appGraph.registry.services.value[ServiceId(it.name.lowercase())]?.state == RegistryConnectionState.COMPATIBLE } }
    }

    @Test
    fun browsesTheLibraryWithFiltersAndKeepsThePresentation() {
        // Radarr supplies the movies and Lidarr the artists opened at the end.
        openLibrary(ServiceKind.RADARR, ServiceKind.LIDARR)
        scrollTo("library-grid", "library-entry-1")
        // The poster the stand-in serves under /MediaCover replaces the loading placeholder.
        until { compose.onAllNodes(hasContentDescription("The Matrix poster")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("library-grid").performScrollToNode(hasTestTag("library-query"))
        compose.onNodeWithTag("library-query").performTextInput("arriv")
        // The query arriv must filter out entry 1 while entry 2 stays reachable.
        until { compose.onAllNodes(hasTestTag("library-entry-1")).fetchSemanticsNodes().isEmpty() }
        scrollTo("library-grid", "library-entry-2")
        compose.onNodeWithTag("library-grid").performScrollToNode(hasTestTag("library-filters-toggle"))
        // The filters panel opens, then grid layout and descending title sort are chosen; both are
        // checked as saved preferences at the end.
        compose.onNodeWithTag("library-filters-toggle").performClick()
        compose.onNodeWithTag("library-grid").performScrollToNode(hasTestTag("library-layout-grid"))
        compose.onNodeWithTag("library-layout-grid").performClick()
        compose.onNodeWithTag("library-grid").performScrollToNode(hasTestTag("library-sort-title_desc"))
        compose.onNodeWithTag("library-sort-title_desc").performClick()
        compose.onNodeWithTag("library-grid").performScrollToNode(hasTestTag("library-query"))
        // Clearing the query restores the full list before the availability filters are tried.
        compose.onNodeWithTag("library-query").performTextReplacement("")
        // Downloaded lists The Matrix, which has its file.
        compose.onNodeWithTag("library-grid").performScrollToNode(hasTestTag("library-availability-downloaded"))
        compose.onNodeWithTag("library-availability-downloaded").performClick()
        scrollTo("library-grid", "library-entry-1")
        compose.onNodeWithTag("library-grid").performScrollToNode(hasTestTag("library-availability-all"))
        compose.onNodeWithTag("library-availability-all").performClick()
        compose.onNodeWithTag("library-grid").performScrollToNode(hasText("Artists", ignoreCase = true))
        compose.onNode(hasText("Artists", ignoreCase = true)).performClick()
        until { runCatching { compose.onNodeWithTag("library-grid").performScrollToNode(hasText("Radiohead")) }.isSuccess }
        val preferences = app.bootstrapGraph.appGraph.repositories
        // The layout preference is polled until it has been saved, and the sort is then read once.
        until { runBlocking { preferences.loadArrLibraryPreferences() }.layout == ArrLibraryLayout.GRID }
        assertEquals(ArrLibrarySort.TITLE_DESC, runBlocking { preferences.loadArrLibraryPreferences() }.sort)
    }

    @Test
    fun showsTheReleaseCalendar() {
        openLibrary(ServiceKind.RADARR)
        compose.onNodeWithTag("library-surface-calendar").performClick()
        // Only Radarr is configured, and the calendar must reach its third entry.
        scrollTo("library-surface-list", "library-calendar-3")
    }

    @Test
    fun removesAQueueItemAndBlocklistsIt() {
        val title = "Library.Queue.Test.${System.nanoTime()}"
        // A release posted under a unique title gives the server a queue entry that only this run
        // knows.
        arrResource(ServiceKind.RADARR, "/api/v3/release", "POST", """{"guid": "$title", "title": "$title", "indexerId": 1}""")
        openLibrary(ServiceKind.RADARR)
        compose.onNodeWithTag("library-surface-queue").performClick()
        until { runCatching { compose.onNodeWithTag("library-surface-list").performScrollToNode(hasText(title)) }.isSuccess }
        // The queue card's tag carries the item's id as the app keeps it; the title finds it.
        val card = compose.onAllNodes(hasAnyDescendant(hasText(title)) and hasTestTagStartingWith("library-queue-")).fetchSemanticsNodes().single()
        // The card's tag is rewritten into its remove button's tag, so "library-queue-7" becomes
        // "library-queue-remove-7".
        compose.onNodeWithTag(card.config[SemanticsProperties.TestTag].replace("library-queue-", "library-queue-remove-")).performClick()
        // onFirst takes the first node with the blocklist text, which may appear more than once.
        compose.onAllNodesWithText("Add this release to the blocklist").onFirst().performClick()
        compose.onNodeWithTag(DesignTestTags.DIALOG_CONFIRM).performClick()
        // The item must leave the server's queue and then appear in its blocklist.
        until { title !in arrResource(ServiceKind.RADARR, "/api/v3/queue") }
        assertTrue(title in arrResource(ServiceKind.RADARR, "/api/v3/blocklist"))
        // The header refresh takes the removed item off the queue the library shows.
        refreshUntilGone("library-surface-list", hasText(title))
    }

    @Test
    fun grabsAReleaseFromInteractiveSearch() {
        openLibrary(ServiceKind.RADARR)
        scrollTo("library-grid", "library-interactive-2")
        compose.onNodeWithTag("library-interactive-2").performClick()
        scrollTo("library-surface-list", "library-release-grab-rel-2-2160p")
        compose.onNodeWithTag("library-release-grab-rel-2-2160p").performClick()
        // Grabbing the 2160p release of entry 2 must put it into the server's queue; pageSize=1000
        // asks for a page large enough that it is not cut off.
        until { "Arrival.2160p.WEB-DL" in arrResource(ServiceKind.RADARR, "/api/v3/queue?pageSize=1000") }
    }

    @Test
    fun deletesAMovieWithItsFiles() {
        val title = "Library Delete Test ${System.nanoTime()}"
        // The tmdbId is nanoTime modulo 1,000,000,000, a per-run number below one billion; idOf
        // reads the id the server assigned.
        val id = idOf(arrResource(ServiceKind.RADARR, "/api/v3/movie", "POST", """{"title": "$title", "tmdbId": ${System.nanoTime() % 1_000_000_000}}"""))
        openLibrary(ServiceKind.RADARR)
        scrollTo("library-grid", "library-actions-$id")
        compose.onNodeWithTag("library-actions-$id").performClick()
        compose.onNodeWithText("Delete item").performClick()
        compose.onAllNodesWithText("Also delete files from storage").onFirst().performClick()
        compose.onNodeWithTag(DesignTestTags.DIALOG_CONFIRM).performClick()
        // The server answers for a missing movie with a body holding NotFound, which arrResource
        // reads from the error stream.
        until { "NotFound" in arrResource(ServiceKind.RADARR, "/api/v3/movie/$id") }
        refreshUntilGone("library-grid", hasTestTag("library-entry-$id"))
    }

    @Test
    fun renamesATagTagsAListedMovieDeletesTheTagAndRefusesAnEmptyTag() {
        // The label, title and tmdbId all include nanoTime, so this run's tag and movie are its
        // own.
        val label = "libtag${System.nanoTime()}"
        val tag = idOf(arrResource(ServiceKind.RADARR, "/api/v3/tag", "POST", """{"label": "$label"}"""))
        val title = "Library Tag Test ${System.nanoTime()}"
        val movie = idOf(arrResource(ServiceKind.RADARR, "/api/v3/movie", "POST", """{"title": "$title", "tmdbId": ${System.nanoTime() % 1_000_000_000}}"""))
        openLibrary(ServiceKind.RADARR, ServiceKind.LIDARR)
        // The library's query narrows the movies a bulk tag change applies to, to this test's own.
        scrollTo("library-grid", "library-entry-$movie")
        compose.onNodeWithTag("library-grid").performScrollToNode(hasTestTag("library-query"))
        compose.onNodeWithTag("library-query").performTextInput(title)
        compose.onNodeWithTag("library-surface-management").performClick()
        manage("RADARR")
        scrollTo("library-surface-list", "library-tag-create")
        // Create is pressed without typing a label, and the server's rejection must appear on
        // screen.
        compose.onNodeWithTag("library-tag-create").performClick()
        waitForText("rejected the management change")
        // No tag with an empty or blank label may exist on the server afterwards.
        assertFalse(Regex("\"label\": \"\\s*\"").containsMatchIn(arrResource(ServiceKind.RADARR, "/api/v3/tag")))
        scrollTo("library-surface-list", "library-tag-rename-$tag-field")
        compose.onNodeWithTag("library-tag-rename-$tag-field").performTextReplacement("${label}x")
        compose.onNodeWithTag("library-tag-rename-$tag").performClick()
        // The rename is confirmed by reading the tag back from the server.
        until { "${label}x" in arrResource(ServiceKind.RADARR, "/api/v3/tag/$tag") }
        scrollTo("library-surface-list", "library-tag-bulk-add-$tag")
        // The button's count shows that the query left exactly one movie before the bulk change.
        compose.onNodeWithTag("library-tag-bulk-add-$tag").assert(hasText("Tag 1 listed movies"))
        // The word boundaries find tag 12 in [3, 12] but not inside 123.
        clickUntil("library-tag-bulk-add-$tag") { Regex("\"tags\": \\[[^\\]]*\\b$tag\\b").containsMatchIn(arrResource(ServiceKind.RADARR, "/api/v3/movie/$movie")) }
        clickUntil("library-tag-delete-$tag") { "NotFound" in arrResource(ServiceKind.RADARR, "/api/v3/tag/$tag") }
        // Lidarr's management lists its metadata profiles, and a rename there reaches Lidarr.
        manage("LIDARR")
        scrollTo("library-surface-list", "library-metadata-rename-2-field")
        compose.onNodeWithTag("library-metadata-rename-2-field").performTextReplacement(label)
        // Metadata profile 2 is renamed to the label, and the server's copy must then hold it in
        // quotes.
        clickUntil("library-metadata-rename-2") { "\"$label\"" in arrResource(ServiceKind.LIDARR, "/api/v1/metadataprofile/2") }
    }

    /** Picks [service]'s chip on the management surface. */
    private fun manage(service: String) = until {
        val chip = hasText(service) and hasAnyAncestor(hasTestTag("library-surface-list"))
        // The chip is matched only inside the surface list, and the pick counts once both the
        // scroll and the click succeed.
        runCatching { compose.onNodeWithTag("library-surface-list").performScrollToNode(chip); compose.onNode(chip).performClick() }.isSuccess
    }
}

/**
 * A node without a test tag never matches.
 */
private fun hasTestTagStartingWith(prefix: String) =
    SemanticsMatcher("test tag starting with $prefix") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true }

/** Sends [method] [path] (with a JSON [body]) to the stand-in behind [kind] as the service's API sees it. */
internal fun arrResource(kind: ServiceKind, path: String, method: String = "GET", body: String? = null): String {
    // The base URL and key come from NZB720_<KIND>_URL and NZB720_<KIND>_API_KEY.
    val base = LoopbackServers.env.getValue("NZB720_${kind}_URL")
    val connection = URI("$base$path").toURL().openConnection() as HttpURLConnection
    connection.requestMethod = method
    connection.setRequestProperty("X-Api-Key", LoopbackServers.env.getValue("NZB720_${kind}_API_KEY"))
    // A body is written as JSON before the response is read.
    if (body != null) {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray()) }
    }
    // responseCode sends the request; statuses of 400 and above are read from the error stream, so
    // a 404 body can be checked for NotFound, and use closes the stream.
    return (if (connection.responseCode < 400) connection.inputStream else connection.errorStream).use { String(it.readBytes()) }
}

/** The id of the resource the stand-in answered with. */
internal fun idOf(json: String): Long = Regex("\"id\": (\\d+)").find(json)!!.groupValues[1].toLong()
