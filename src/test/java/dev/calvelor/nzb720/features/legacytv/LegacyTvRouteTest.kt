/*
 * Opens the LEGACY_TV route for a SickBeard or SickRage service, adds a series under a random TVDB
 * id and checks each change by polling the server's own API. open navigates the deck's
 * NavController, reached by reflection, straight to the route. idle waits for the refresh button
 * to be enabled, which marks that no server operation is running, so each action is preceded by
 * idle. inCardOf and headings limit a control to the card whose heading names the show. For
 * SickRage, withHeaderKey first stores the API key as a custom-header credential and reloads the
 * registry.
 */
package dev.calvelor.nzb720.features.legacytv

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.NavController
import androidx.test.core.app.ApplicationProvider
import dev.calvelor.nzb720.LoopbackServers
import dev.calvelor.nzb720.LoopbackServers.launchDeck
import dev.calvelor.nzb720.MainActivity
import dev.calvelor.nzb720.Nzb720Application
import dev.calvelor.nzb720.core.model.CredentialHandle
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.security.Nzb720KeystoreVaultFactory
import dev.calvelor.nzb720.core.security.SecretPurpose
import dev.calvelor.nzb720.core.security.VaultAccess
import dev.calvelor.nzb720.core.security.VaultBinding
import dev.calvelor.nzb720.core.storage.Nzb720Database
import dev.calvelor.nzb720.core.storage.SqliteVaultRecordStore
import dev.calvelor.nzb720.features.settings.ConfiguredService
import dev.calvelor.nzb720.features.settings.StoredCredential
import dev.calvelor.nzb720.features.shell.LEGACY_TV_ROUTE
import dev.calvelor.nzb720.features.shell.RouteChromeTestTags
import dev.calvelor.nzb720.features.shell.token
import dev.calvelor.nzb720.stubs.SoftwareAndroidKeyStore
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 34 from MainActivity: the LEGACY_TV route against the SickBeard (V1) and SickRage (V2) stand-ins. */
@RunWith(RobolectricTestRunner::class)
class LegacyTvRouteTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Nzb720Application>()
    /**
     * SickBeard's key is also the one used for the SickRage server, both in its stored credential
     * and in the direct series fetch.
     */
    private val key get() = LoopbackServers.env.getValue("NZB720_SICKBEARD_API_KEY")

    @Before
    fun device() = SoftwareAndroidKeyStore.install()

    @Test
    fun sickBeardV1AddsPausesAndSetsQuality() {
        val service = LoopbackServers.save(app, ServiceKind.SICKBEARD)
        // A random six-digit id between 100000 and 999999 keeps repeated runs against a shared
        // server from hitting an existing show.
        val tvdbId = (100_000..999_999).random().toString()
        open(service)
        add(tvdbId)
        // Reads the server's show list again on each call; data holds one object per show.
        val shows = { JSONObject(URL("${url(ServiceKind.SICKBEARD)}/api/$key/?cmd=shows").readText()).getJSONArray("data") }
        until { shows().find("tvdbid", tvdbId) != null }
        // The list shows what the server lists after the header's refresh.
        idle()
        compose.onNode(refresh).performClick()
        // After the refresh, the list is scrolled until the new show's row exists.
        until { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("Show $tvdbId")) }.isSuccess }
        // Each action waits for the previous operation to end: the route refuses actions while one runs.
        idle()
        // The pause button is taken from the new show's own card.
        compose.onNode(inCardOf("Show $tvdbId", hasText("Pause series"))).performScrollTo().performClick()
        until { shows().find("tvdbid", tvdbId)?.getBoolean("paused") == true }
        idle()
        // The card's quality field takes SDTV, and then Set quality sends it.
        compose.onNode(inCardOf("Show $tvdbId", hasSetTextAction() and hasText("Quality profile"))).performScrollTo().performTextInput("SDTV")
        compose.onNode(inCardOf("Show $tvdbId", hasText("Set quality"))).performScrollTo().performClick()
        until { shows().find("tvdbid", tvdbId)?.getString("quality") == "SDTV" }
    }

    @Test
    fun sickRageV2AddsASeries() {
        // The header credential is stored before the route opens.
        val service = LoopbackServers.save(app, ServiceKind.SICKRAGE).withHeaderKey()
        val tvdbId = (100_000..999_999).random().toString()
        open(service)
        add(tvdbId)
        // The V2 API is read with the key in the X-Api-Key header and answers with a plain array
        // of series.
        val series = {
            val connection = URL("${url(ServiceKind.SICKRAGE)}/api/v2/series").openConnection().apply { setRequestProperty("X-Api-Key", key) }
            JSONArray(connection.getInputStream().bufferedReader().readText())
        }
        // V2 series objects use tvdb_id, where V1 shows use tvdbid.
        until { series().find("tvdb_id", tvdbId) != null }
    }

    private fun url(kind: ServiceKind) = LoopbackServers.env.getValue("NZB720_${kind}_URL")

    /**
     * SickRage's V2 API takes its key in a header: the setup's custom-header mode, which the
     * registry prefers to the path key.
     */
    private fun ConfiguredService.withHeaderKey(): ConfiguredService = runBlocking {
        val graph = app.bootstrapGraph.appGraph
        // A vault is built over the app's SQLite record store. put stores the key bytes bound to
        // this service, its endpoint and the CUSTOM_HEADER purpose, and returns the id the
        // credential refers to.
        val vault = Nzb720KeystoreVaultFactory.create(SqliteVaultRecordStore(Nzb720Database(app)))
        val endpointId = endpoint.endpointId
        val vaultId = vault.put(VaultBinding(serviceId, endpointId, SecretPurpose.CUSTOM_HEADER), key.toByteArray(), VaultAccess.OPERATIONAL_SERVICE)
        // The credential points at that vault entry and names the header that carries the key.
        val header = StoredCredential(SecretPurpose.CUSTOM_HEADER, vaultId, CredentialHandle(vaultId.value), endpointId, headerName = "X-Api-Key")
        // The copy with the extra credential is saved first, and only then is the registry rebuilt
        // from the stored list, so the registry sees the new credential. getOrThrow fails the test
        // if saving fails.
        copy(credentials = credentials + header).also {
            graph.configurationStore.upsert(it).getOrThrow()
            graph.registry.replace(graph.configurationStore.list())
        }
    }

    /** Launches the deck and opens the service's LEGACY_TV route as its detail screen does. */
    private fun open(service: ConfiguredService) {
        val scenario = compose.launchDeck(app)
        // Navigation runs inside onActivity, on the main thread, with the service id passed
        // through token.
        scenario.onActivity { it.deckNavController().navigate("$LEGACY_TV_ROUTE/${token(service.serviceId)}") }
        idle()
    }

    /**
     * Matches the refresh button only while it is enabled.
     */
    private val refresh = hasTestTag(RouteChromeTestTags.REFRESH) and isEnabled()

    /** Waits until the route's refresh is enabled again, that is, until no server operation runs. */
    private fun idle() = until { compose.onAllNodes(refresh).fetchSemanticsNodes().isNotEmpty() }

    private fun add(tvdbId: String) {
        // The TVDB field is found by its content description, and hasClickAction keeps the final
        // match to the clickable Add button.
        compose.onNode(hasText("Add series")).performClick()
        compose.onNode(hasContentDescription("TVDB identifier")).performTextInput(tvdbId)
        compose.onNode(hasText("Add") and hasClickAction()).performScrollTo().performClick()
    }

    /**
     * Polls for up to 20 seconds, waiting for Compose to go idle before each check.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); check() }

    /**
     * optString also returns numbers as text, so {"tvdbid": 123456} matches "123456", and an
     * object lacking the field gives an empty string. The first match wins; null means no match.
     */
    private fun JSONArray.find(field: String, value: String): JSONObject? =
        (0 until length()).map(::getJSONObject).firstOrNull { it.optString(field) == value }

    /** [matcher] inside the card headed [title]: the nearest ancestor holding a heading holds that one. */
    private fun inCardOf(title: String, matcher: SemanticsMatcher) = matcher and SemanticsMatcher("in the card of $title") { node ->
        generateSequence(node.parent) { it.parent }.map { it.headings() }.first { it.isNotEmpty() } == listOf(title)
    }

    /**
     * Collects the text of every heading in this node's subtree, this node first and then its
     * children in order. inCardOf compares the nearest non-empty list with listOf(title), so a
     * card holding two headings never matches.
     */
    private fun SemanticsNode.headings(): List<String> =
        (if (config.getOrNull(SemanticsProperties.Heading) != null) config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } else emptyList()) +
            children.flatMap { it.headings() }

    /** The deck's NavController: the lifecycle observer that its NavHost adds to the activity holds it. */
    private fun MainActivity.deckNavController(): NavController {
        // LifecycleRegistry keeps its observers in the private field observerMap; iterating it
        // yields map entries whose keys are the observers.
        val observers = LifecycleRegistry::class.java.getDeclaredField("observerMap").apply { isAccessible = true }.get(lifecycle) as Iterable<*>
        // single() fails if no observer, or more than one, comes from the androidx.navigation
        // package.
        val observer = observers.map { (it as Map.Entry<*, *>).key!! }.single { it.javaClass.name.startsWith("androidx.navigation.") }
        // That observer's only declared field holds the object whose navController field is read
        // next.
        val impl = observer.javaClass.declaredFields.single().apply { isAccessible = true }.get(observer)
        return impl.javaClass.getDeclaredField("navController").apply { isAccessible = true }.get(impl) as NavController
    }
}
