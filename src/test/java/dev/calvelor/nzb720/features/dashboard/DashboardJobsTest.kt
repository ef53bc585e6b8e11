/*
 * Drives the app's dashboard under Robolectric against local HTTP servers whose addresses and keys
 * come from LoopbackServers.env. Services are saved through LoopbackServers.save and the main deck
 * is started with launchDeck. Tests wait on the compose tree with until, shown and click, and
 * compare what the screen says with what the servers answer to requests made directly from the
 * test. A service's address is changed mid-test through the app graph's configuration store and
 * registry. Each test installs a software keystore and marks the device secure first.
 */
package dev.calvelor.nzb720.features.dashboard

import android.app.KeyguardManager
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import dev.calvelor.nzb720.LoopbackServers
import dev.calvelor.nzb720.LoopbackServers.launchDeck
import dev.calvelor.nzb720.Nzb720Application
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.features.settings.ConfiguredService
import dev.calvelor.nzb720.stubs.SoftwareAndroidKeyStore
import dev.calvelor.nzb720.core.ui.DesignTestTags
import dev.calvelor.nzb720.features.settings.DashboardCard
import dev.calvelor.nzb720.features.settings.SharedPreferencesSettingsStore
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 13-15 (JOBS.md) from MainActivity through the dashboard against the loopback servers. */
@RunWith(RobolectricTestRunner::class)
class DashboardJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Nzb720Application>()

    @Before
    fun device() {
        SoftwareAndroidKeyStore.install()
        // Marks the keyguard as secure through Robolectric's shadow, so code that asks whether the
        // device is secured sees that it is.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    }

    /**
     * Polls for up to 30 seconds, letting the compose tree go idle before each check so
     * recompositions from the last step have landed.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); check() }

    /**
     * With no text, the second matcher is the same tag again, so only the tag counts. With text,
     * some descendant of the tagged node must contain it as a substring, e.g.
     * shown("dashboard-service-radarr", "Online").
     */
    private fun shown(tag: String, text: String? = null) =
        compose.onAllNodes(hasTestTag(tag) and (text?.let { hasAnyDescendant(hasText(it, substring = true)) } ?: hasTestTag(tag)))
            .fetchSemanticsNodes().isNotEmpty()

    private fun click(tag: String) {
        until { shown(tag) }
        // Every other tag is scrolled into view first, which needs a scrollable ancestor;
        // route-refresh is clicked where it stands.
        compose.onNodeWithTag(tag).run { if (tag != "route-refresh") performScrollTo() else this }.performClick()
    }

    /** Repoints [service] at [origin] in the store and the registry, as an edited address is saved. */
    private fun repoint(service: ConfiguredService, origin: URI) = runBlocking {
        val graph = app.bootstrapGraph.appGraph
        // getOrThrow fails the test if the store refuses the edit. The registry is then rebuilt
        // from the whole stored list, not only this service.
        graph.configurationStore.upsert(service.copy(endpoint = service.endpoint.copy(origin = origin))).getOrThrow()
        graph.registry.replace(graph.configurationStore.list())
    }

    @Test
    fun agendaAndDownloadSummaryComeFromTheServers() {
        LoopbackServers.save(app, ServiceKind.RADARR)
        LoopbackServers.save(app, ServiceKind.SABNZBD)
        compose.launchDeck(app).use {
            click("route-refresh")
            until { shown("dashboard-agenda-entry", "Paddington in Peru") && shown("dashboard-agenda-entry", "Dune: Part Three") && shown("dashboard-queue-sabnzbd") }
            val slots = JSONObject(URL("${LoopbackServers.env.getValue("NZB720_SABNZBD_URL")}/api?mode=queue&output=json&apikey=${LoopbackServers.env.getValue("NZB720_SABNZBD_API_KEY")}").readText())
                .getJSONObject("queue").getJSONArray("slots")
            val states = (0 until slots.length()).map { slots.getJSONObject(it).getString("status").lowercase() }
            val active = states.count { it == "downloading" }
            // The expected summary comes from the server's own queue, and paused counts as queued.
            // For example, statuses downloading, queued and paused give "1 active · 2 queued".
            val queued = states.count { it == "queued" || it == "paused" }
            until { shown("dashboard-queue-sabnzbd", "$active active · $queued queued") }
        }
    }

    @Test
    fun aFailedServiceShowsAsFailedAndRecoversOnRetry() {
        val radarr = LoopbackServers.save(app, ServiceKind.RADARR)
        compose.launchDeck(app).use {
            until { shown("dashboard-service-radarr", "Online") }
            // ServerSocket(0) takes a free port and use closes it at once. The service now points
            // at a port nothing listens on, so its next refresh fails.
            repoint(radarr, URI("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"))
            click("route-refresh")
            until { shown("dashboard-retry") && shown("dashboard-service-radarr", "Offline") }
            // Restores the origin saved at the start, so the retry reaches the working server
            // again.
            repoint(radarr, radarr.endpoint.origin)
            click("dashboard-retry")
            until { !shown("dashboard-retry") && shown("dashboard-service-radarr", "Online") }
        }
    }

    /** The stand-in's answer to GET [path] (JSON) on [kind]'s server, with its API key. */
    private fun read(kind: ServiceKind, path: String) =
        URL("${LoopbackServers.env.getValue("NZB720_${kind}_URL")}$path").openConnection().run {
            setRequestProperty("X-Api-Key", LoopbackServers.env.getValue("NZB720_${kind}_API_KEY"))
            getInputStream().bufferedReader().readText()
        }

    /** Each container's update status as the Unraid stand-in reports it. */
    private fun unraidUpdates(): String = (URL("${LoopbackServers.env.getValue("NZB720_UNRAID_URL")}/graphql").openConnection() as HttpURLConnection).run {
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("X-Api-Key", LoopbackServers.env.getValue("NZB720_UNRAID_API_KEY"))
        setRequestProperty("Content-Type", "application/json")
        // One GraphQL query returns each container's name and update status. The array is returned
        // as a string, so two snapshots can be compared for equality.
        outputStream.use { it.write("""{"query":"query Nzb720Inventory { docker { containerUpdateStatuses { name updateStatus } } }"}""".toByteArray()) }
        JSONObject(inputStream.bufferedReader().readText()).getJSONObject("data").getJSONObject("docker").getJSONArray("containerUpdateStatuses").toString()
    }

    @Test
    fun aQuickActionRunsAndADestructiveOneWaitsForConfirmation() {
        LoopbackServers.save(app, ServiceKind.UNRAID)
        compose.launchDeck(app).use {
            // The snapshot is taken before any click, to prove that a dismissed confirmation
            // leaves the server's containers untouched.
            val updates = unraidUpdates()
            click("dashboard-quick-action-unraid:update-all")
            until { shown(DesignTestTags.DIALOG_CONFIRM) }
            compose.onNodeWithTag(DesignTestTags.DIALOG_DISMISS).performClick()
            until { !shown(DesignTestTags.DIALOG_CONFIRM) }
            assertEquals(updates, unraidUpdates())
            click("dashboard-quick-action-unraid:update-all")
            compose.onNodeWithTag(DesignTestTags.DIALOG_CONFIRM).performClick()
            until { shown("dashboard-notice", "Update all containers completed") }
            // After the confirmed run, no container may still report an update as available.
            assertFalse("UPDATE_AVAILABLE" in unraidUpdates())
        }
    }

    @Test
    fun aHiddenCardStaysHiddenAndTheOrderPersists() {
        val ordered = listOf(DashboardCard.SERVICES, DashboardCard.QUICK_ACTIONS, DashboardCard.QUEUE)
        compose.launchDeck(app).use {
            click("dashboard-arrange")
            click("dashboard-card-toggle-calendar")
            // Each change is saved after its click returns; the next waits for it, or the two saves may land out of order.
            val dashboard = { app.bootstrapGraph.appGraph.settingsStore.settings.value.dashboard }
            until { DashboardCard.CALENDAR !in dashboard().visibleCards }
            click("dashboard-card-earlier-quick_actions")
            until { !shown("dashboard-card-calendar") }
            until { dashboard().order == ordered }
        }
        // A fresh store reads the saved preferences itself, so this checks what was written, not
        // the running app's in-memory state.
        val stored = SharedPreferencesSettingsStore(app).settings.value.dashboard
        assertEquals(ordered, stored.order)
        compose.launchDeck(app).use {
            until { shown("dashboard-card-services") }
            assertFalse(shown("dashboard-card-calendar"))
            // Measures each card's top edge in root coordinates. A smaller y is higher on screen,
            // so quick actions must come before the queue after the relaunch.
            val top = { tag: String -> compose.onNodeWithTag(tag).fetchSemanticsNode().positionInRoot.y }
            assertTrue(top("dashboard-card-quick_actions") < top("dashboard-card-queue"))
        }
    }
}
