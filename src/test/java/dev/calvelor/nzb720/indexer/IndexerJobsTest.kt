/*
 * Runs Robolectric UI tests of indexer features reached from a service's detail screen: a release
 * searched in the NZBHYDRA2 workspace and sent to SABNZBD's queue, and a PROWLARR indexer tested
 * and deleted. Each test saves services through LoopbackServers, launches the deck, and reaches
 * the detail through detailAction. It then waits on semantics with until and has, and checks the
 * result against the server's own API. sabQueue and prowlarr read the servers directly, as another
 * client would, so the checks never rely on the app's view of the data. Unique names and
 * before-snapshots let the tests ignore leftovers on the shared servers.
 */
package dev.calvelor.nzb720.indexer

import android.app.KeyguardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import dev.calvelor.nzb720.LoopbackServers
import dev.calvelor.nzb720.LoopbackServers.launchDeck
import dev.calvelor.nzb720.Nzb720Application
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.ui.AppDensitySemantics
import dev.calvelor.nzb720.core.ui.DesignTestTags
import dev.calvelor.nzb720.integration.RegistryConnectionState
import dev.calvelor.nzb720.stubs.SoftwareAndroidKeyStore
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 31-33 (JOBS.md) from MainActivity: an indexer's workspace from its service detail, and Prowlarr's indexers. */
@RunWith(RobolectricTestRunner::class)
class IndexerJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Nzb720Application>()

    @Before
    fun device() {
        SoftwareAndroidKeyStore.install()
        // Robolectric's KeyguardManager shadow reports a secure device; the keystore stub is
        // installed first, before every test.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    }

    /**
     * Each poll runs waitForIdle before the check; after 30 seconds waitUntil throws.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); check() }

    /**
     * Reading the nodes returns an empty list rather than throwing, so this is safe to poll.
     */
    private fun has(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /**
     * More → the service's button → its detail, scrolled to [action], which is pressed by its action: the detail
     * recomposes as its service's data arrives, which can part a tap's down from its up.
     */
    private fun detailAction(service: String, action: String) {
        compose.onNodeWithTag("deck-nav-more").performClick()
        // The service's button is waited for, because the More list fills as services load.
        until { has(hasText(service)) }
        compose.onNodeWithText(service).performScrollTo().performClick()
        // Retried because the detail's content grows as data arrives, and the action may not exist
        // yet.
        until { runCatching { compose.onNodeWithTag("service-detail").performScrollToNode(hasText(action)) }.isSuccess }
        compose.onNodeWithText(action).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** SABnzbd's queue as the stand-in holds it: its nzo ids by file name. */
    private fun sabQueue(): List<Pair<String, String>> {
        val env = LoopbackServers.env
        val body = URI("${env.getValue("NZB720_SABNZBD_URL")}/api?mode=queue&output=json&apikey=${env.getValue("NZB720_SABNZBD_API_KEY")}").toURL().readText()
        // Only pairs where nzo_id is directly followed by filename are matched; the space after
        // each colon is optional.
        return Regex("\"nzo_id\": ?\"([^\"]+)\", ?\"filename\": ?\"([^\"]+)\"").findAll(body).map { it.groupValues[1] to it.groupValues[2] }.toList()
    }

    /** NZBHydra2 at its https address, as a user adds it: its release links must name that origin to be fetched. */
    @Test
    fun aReleaseSearchedInNzbHydra2sWorkspaceOverHttpsIsSentToSabnzbdsQueue() {
        val title = "Severance.S02E02.1080p.WEB.h264-GRP"
        // https = true registers the server at its https address.
        LoopbackServers.save(app, ServiceKind.NZBHYDRA2, https = true)
        val sabnzbd = LoopbackServers.save(app, ServiceKind.SABNZBD)
        // Job ids already queued before the test, so the new job can be told apart later.
        val before = sabQueue().map { it.first }.toSet()
        compose.launchDeck(app).use {
            // The send sheet offers the downloaders found online when the search ran: the start's own check of SABnzbd.
            until { app.bootstrapGraph.appGraph.registry.services.value[sabnzbd.serviceId]?.state == RegistryConnectionState.COMPATIBLE }
            detailAction("NZBHYDRA2 · NZBHydra 2", "Indexer workspace")
            // Scoping matchers to the workspace keeps the Search and Send buttons from matching
            // text elsewhere on screen.
            val workspace = hasAnyAncestor(hasTestTag(AppDensitySemantics.root("indexer-workspace-content")))
            until { has(hasContentDescription("Search indexer releases")) }
            compose.onNode(hasContentDescription("Search indexer releases")).performTextInput("Severance S02E02")
            compose.onNode(hasText("Search") and hasClickAction() and workspace).performClick()
            // The release is found by its content description: the title followed by its protocol.
            until { has(hasContentDescription("$title, NZB / Usenet")) }
            compose.onNode(hasText("Send") and hasClickAction() and workspace).performScrollTo().performClick()
            until { has(hasText("SABNZBD", substring = true) and hasClickAction()) }
            compose.onNode(hasText("SABNZBD", substring = true) and hasClickAction()).performScrollTo().performClick()
            // The send goes out only after the confirm dialog is accepted.
            compose.onNode(hasClickAction() and hasAnyAncestor(hasTestTag(DesignTestTags.DIALOG_CONFIRM))).performClick()
            // The message stands above the release, where the list has scrolled past.
            val list = compose.onNodeWithTag(AppDensitySemantics.root("indexer-workspace-content"))
            until { runCatching { list.performScrollToNode(hasText("NZB accepted by sabnzbd.")) }.isSuccess }
        }
        // The stand-in names an uploaded job after its file (the app's "upload.nzb"), so the new job is told by its nzo id.
        assertTrue(sabQueue().any { (id, name) -> id !in before && name == "upload" })
    }

    /** A request to Prowlarr's stand-in, as another client of the server would send it: its status and body. */
    private fun prowlarr(method: String, path: String, body: String? = null): Pair<Int, String> {
        val env = LoopbackServers.env
        // The path is appended to /api/v1/, so "indexer/7" requests /api/v1/indexer/7.
        val connection = URI("${env.getValue("NZB720_PROWLARR_URL")}/api/v1/$path").toURL().openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("X-Api-Key", env.getValue("NZB720_PROWLARR_API_KEY"))
        // Output is enabled only when a body is given, so a GET goes out with no body.
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val status = connection.responseCode
        // For a status of 400 or more the body is read from errorStream, because inputStream would
        // throw.
        return status to (if (status < 400) connection.inputStream else connection.errorStream).bufferedReader().readText()
    }

    @Test
    fun aProwlarrIndexerIsDeletedFromTheServiceDetailAfterAConfirmation() {
        // A random UUID in the name keeps this indexer apart from earlier runs'.
        val name = "Indexer ${UUID.randomUUID()}"
        val created = prowlarr("POST", "indexer", """{"name":"$name","protocol":"usenet","implementation":"Newznab","enable":true,"priority":25}""").second
        // The new indexer's id is the first "id" in the POST's answer; the !! fails the test if
        // there is none.
        val id = Regex("\"id\": ?(\\d+)").find(created)!!.groupValues[1]
        LoopbackServers.save(app, ServiceKind.PROWLARR)
        compose.launchDeck(app).use {
            detailAction("Prowlarr", "Load schemas and stats")
            val detail = compose.onNodeWithTag("service-detail")
            // A stats line for each of the stand-in's indexers.
            until { runCatching { detail.performScrollToNode(hasText("Indexer 1: ", substring = true)) }.isSuccess }
            until { runCatching { detail.performScrollToNode(hasText("Generic Newznab", ignoreCase = true)) }.isSuccess }
            compose.onNodeWithText("Generic Newznab", ignoreCase = true).performSemanticsAction(SemanticsActions.OnClick)
            until { runCatching { detail.performScrollToNode(hasText("Indexer ID (leave blank to create)")) }.isSuccess }
            // Entering the existing id makes the form act on that indexer rather than create one.
            compose.onNode(hasText("Indexer ID (leave blank to create)") and hasSetTextAction()).performTextInput(id)
            // Waiting for the button to become enabled shows that the form has accepted the id.
            until { runCatching { detail.performScrollToNode(hasText("Test indexer") and isEnabled()) }.isSuccess }
            compose.onNodeWithText("Test indexer").performSemanticsAction(SemanticsActions.OnClick)
            until { runCatching { detail.performScrollToNode(hasText("Indexer test passed.")) }.isSuccess }
            until { runCatching { detail.performScrollToNode(hasText("Delete indexer") and isEnabled()) }.isSuccess }
            compose.onNodeWithText("Delete indexer").performSemanticsAction(SemanticsActions.OnClick)
            until { has(hasTestTag(DesignTestTags.DIALOG_CONFIRM)) }
            compose.onNode(hasClickAction() and hasAnyAncestor(hasTestTag(DesignTestTags.DIALOG_CONFIRM))).performClick()
            // Polled until the server itself answers 404 for the deleted indexer.
            until { prowlarr("GET", "indexer/$id").first == 404 }
        }
    }
}
