/*
 * Drives service setup, the service detail screen and Wake-on-LAN through the real UI against the
 * loopback servers' TLS endpoints, then checks what was persisted. Saved services are read back
 * through the app graph's configuration store. Secrets are checked by opening a fresh keystore
 * vault over a new database handle. `fillSetup` and `fillRemote` fill the form in a fixed order:
 * kind first, since it decides which fields exist, then address, secrets, the TLS toggle and
 * certificates. `testConnection` returns the result node's semantics as text. Environment lookups
 * are keyed by server name, so the kind and the server name passed in must match entries that
 * exist.
 */
package dev.calvelor.nzb720.settings

import android.app.Activity
import android.app.KeyguardManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import dev.calvelor.nzb720.LoopbackServers
import dev.calvelor.nzb720.LoopbackServers.launchDeck
import dev.calvelor.nzb720.MainActivity
import dev.calvelor.nzb720.Nzb720Application
import dev.calvelor.nzb720.core.model.EndpointRole
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.network.WakeOnLan
import dev.calvelor.nzb720.core.ui.DesignTestTags
import dev.calvelor.nzb720.core.security.Nzb720KeystoreVaultFactory
import dev.calvelor.nzb720.core.security.SecretPurpose
import dev.calvelor.nzb720.core.security.VaultAccess
import dev.calvelor.nzb720.core.security.VaultBinding
import dev.calvelor.nzb720.core.storage.Nzb720Database
import dev.calvelor.nzb720.core.storage.SqliteVaultRecordStore
import dev.calvelor.nzb720.integration.ServiceSetupSemantics
import dev.calvelor.nzb720.stubs.SoftwareAndroidKeyStore
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 8-12 (JOBS.md) from MainActivity through More → settings against the loopback servers' TLS front. */
@RunWith(RobolectricTestRunner::class)
class ServiceConnectionJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each use resolves the application of the current test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Nzb720Application>()
    /**
     * Also re-resolved on each access, so it follows whichever graph the application currently
     * holds.
     */
    private val graph get() = app.bootstrapGraph.appGraph

    @Before
    fun device() {
        SoftwareAndroidKeyStore.install()
        // The detail's polling enrolment asks for device-credential confirmation, which needs a
        // secure keyguard.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    }

    /**
     * Up to 20 seconds per wait, with Compose idled before every check.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); check() }

    /**
     * Counts matches instead of asserting on them, so it can be polled while the node does not yet
     * exist.
     */
    private fun has(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Scrolls before clicking because the setup form is longer than the screen.
     */
    private fun tap(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    /** The setup's actions carry their tag on a column around the button and its summary, so the button is found by its text. */
    private fun press(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()

    /**
     * Scrolls the field into view, then types into it.
     */
    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performScrollTo().performTextInput(text)

    /** More → Add service → [kind], the https address of [server], [secrets] by field tag, and its pinned certificate. */
    private fun fillSetup(kind: ServiceKind, secrets: Map<String, String>, server: String = kind.name) {
        val env = LoopbackServers.env
        compose.onNodeWithTag("deck-nav-more").performClick()
        // The settings list has to exist before it can be scrolled.
        until { has(DesignTestTags.SETTINGS_SCROLL) }
        // The settings list composes lazily, so the add-service entry must be scrolled to before
        // `tap` can find it.
        compose.onNodeWithTag(DesignTestTags.SETTINGS_SCROLL).performScrollToNode(hasTestTag("settings-add-service"))
        tap("settings-add-service")
        until { has(ServiceSetupSemantics.SCREEN) }
        // The tag uses the lowercased kind name; for example RADARR becomes
        // "service-setup-kind-radarr".
        tap("service-setup-kind-${kind.name.lowercase()}")
        // Some kinds show no address field. Typing is skipped then, instead of failing on a
        // missing node.
        if (has(ServiceSetupSemantics.ADDRESS)) type(ServiceSetupSemantics.ADDRESS, env.getValue("NZB720_${server}_HTTPS_URL"))
        secrets.forEach { (tag, value) -> type(tag, value) }
        // Opens the TLS section, so the certificate fields typed into next are composed.
        tap("service-setup-tls-toggle")
        // The environment stores the PEM with literal backslash-n sequences. Replacing them
        // restores real line breaks.
        type(ServiceSetupSemantics.CERTIFICATE_PEM, env.getValue("NZB720_${server}_CERT_PEM").replace("\\n", "\n"))
        type(ServiceSetupSemantics.CERTIFICATE_FINGERPRINT, env.getValue("NZB720_${server}_CERT_SHA256"))
    }

    private fun testConnection(): String {
        press("Test connection")
        // The result node appears only once the test attempt finishes, so this waits for it.
        until { has(ServiceSetupSemantics.TEST_RESULT) }
        // The whole semantics configuration is returned as a string, so callers check for their
        // message as a substring.
        return compose.onNodeWithTag(ServiceSetupSemantics.TEST_RESULT).fetchSemanticsNode().config.toString()
    }

    @Test
    fun addingAServiceTestsItAgainstItsServerAndSavesItWithItsSecretInTheVault() {
        compose.launchDeck(app).use {
            val key = LoopbackServers.env.getValue("NZB720_RADARR_API_KEY")
            fillSetup(ServiceKind.RADARR, mapOf(ServiceSetupSemantics.API_KEY to key))
            val result = testConnection()
            // The message argument carries the full result text into any failure.
            assertTrue(result, "Connected" in result)
            press("Save encrypted connection")
            // Saving returns to the settings list, and the new service's label then appears there.
            until { has(DesignTestTags.SETTINGS_SCROLL) }
            until { compose.onAllNodes(hasText("Radarr")).fetchSemanticsNodes().isNotEmpty() }
            // Reads the stored configuration directly; `single` also catches a duplicate save.
            val saved = runBlocking { graph.configurationStore.list() }.single { it.kind == ServiceKind.RADARR }
            assertEquals(27878, saved.endpoint.origin.port)
            val credential = saved.credentials.single()
            // A new vault over a new database handle, so the secret is read from what was
            // persisted, not from in-memory state.
            val vault = Nzb720KeystoreVaultFactory.create(SqliteVaultRecordStore(Nzb720Database(app)))
            val secret = runBlocking {
                // The binding must name the same service, endpoint and purpose the secret was
                // sealed with. `endpointId!!` fails the test if the credential has no endpoint.
                vault.open(credential.vaultId, VaultBinding(saved.serviceId, credential.endpointId!!, SecretPurpose.API_KEY), VaultAccess.OPERATIONAL_SERVICE)
            }
            // The secret's bytes are reachable only inside `useBytes`; they are compared to the
            // key that was typed.
            assertEquals(key, secret.useBytes { String(it) })
        }
    }

    @Test
    fun aWrongKeyIsReportedAsTheAdapterReportsItAndAnEmptyKeyCannotBeTestedOrSaved() {
        compose.launchDeck(app).use {
            // No secrets are typed, which leaves the key field empty.
            fillSetup(ServiceKind.SONARR, emptyMap())
            // With an empty key, neither action is enabled.
            compose.onNodeWithText("Test connection").assertIsNotEnabled()
            compose.onNodeWithText("Save encrypted connection").assertIsNotEnabled()
            type(ServiceSetupSemantics.API_KEY, "not-the-key")
            val result = testConnection()
            // The test result has to show the rejection message for a wrong key.
            assertTrue(result, "Authentication was rejected by the service" in result)
            // A failed connection test must not have saved the service.
            assertTrue(runBlocking { graph.configurationStore.list() }.none { it.kind == ServiceKind.SONARR })
        }
    }

    /** The remote fallback section: its address and API key, and (the TLS section open) its own pinned certificate. */
    private fun fillRemote(address: String, key: String, kind: ServiceKind) {
        val env = LoopbackServers.env
        // Opens the remote section, so its fields are composed before typing.
        tap("service-setup-remote-toggle")
        // These fields are found by their labels rather than by tags.
        compose.onNodeWithText("Remote HTTPS fallback (optional)").performScrollTo().performTextInput(address)
        compose.onNodeWithText("Remote API key").performScrollTo().performTextInput(key)
        // Index 1 is the remote endpoint's certificate field. Index 0 belongs to the primary
        // endpoint filled by `fillSetup`, so this depends on the primary TLS section being open
        // first.
        compose.onAllNodesWithText("Certificate (PEM)")[1].performScrollTo()
            .performTextInput(env.getValue("NZB720_${kind}_CERT_PEM").replace("\\n", "\n"))
        // The same indexing applies to the fingerprint field: the second match is the remote one.
        compose.onAllNodesWithText("Reviewed SHA-256 fingerprint")[1].performScrollTo().performTextInput(env.getValue("NZB720_${kind}_CERT_SHA256"))
    }

    /** The fallback is the same TLS front under its other name, localhost, which its certificate also names. */
    @Test
    fun aServiceIsSavedWithARemoteFallbackEndpointWithItsOwnCredentialAndCertificate() {
        compose.launchDeck(app).use {
            val key = LoopbackServers.env.getValue("NZB720_RADARR_API_KEY")
            fillSetup(ServiceKind.RADARR, mapOf(ServiceSetupSemantics.API_KEY to key))
            // Same port as the TLS front, reached under its other host name.
            fillRemote("https://localhost:27878", key, ServiceKind.RADARR)
            val result = testConnection()
            assertTrue(result, "Connected" in result)
            press("Save encrypted connection")
            // Waits on the store instead of the UI, since the next reads need the saved row.
            until { runBlocking { graph.configurationStore.list() }.any { it.kind == ServiceKind.RADARR } }
            val saved = runBlocking { graph.configurationStore.list() }.single { it.kind == ServiceKind.RADARR }
            val remote = saved.fallbackEndpoints.single()
            // Compares role and host as a pair, so a mismatch reports both.
            assertEquals(EndpointRole.REMOTE to "localhost", remote.role to remote.origin.host)
            // Every endpoint, the primary and the fallback, must carry its own trust record.
            assertTrue(saved.endpoints.all { it.trustRecordId != null })
            val vault = Nzb720KeystoreVaultFactory.create(SqliteVaultRecordStore(Nzb720Database(app)))
            // Each endpoint needs exactly one credential bound to it, and each credential must
            // open to the same key.
            saved.endpoints.forEach { endpoint ->
                val credential = saved.credentials.single { it.endpointId == endpoint.endpointId }
                val secret = runBlocking {
                    vault.open(credential.vaultId, VaultBinding(saved.serviceId, endpoint.endpointId, SecretPurpose.API_KEY), VaultAccess.OPERATIONAL_SERVICE)
                }
                assertEquals(key, secret.useBytes { String(it) })
            }
        }
    }

    @Test
    fun aFallbackAddressThatIsNotHttpsIsRefusedWithItsMessage() {
        compose.launchDeck(app).use {
            val key = LoopbackServers.env.getValue("NZB720_SONARR_API_KEY")
            fillSetup(ServiceKind.SONARR, mapOf(ServiceSetupSemantics.API_KEY to key))
            // Uses the plain-HTTP address from the environment, which the remote field must
            // refuse.
            fillRemote(LoopbackServers.env.getValue("NZB720_SONARR_URL"), key, ServiceKind.SONARR)
            press("Save encrypted connection")
            // The refusal shows as text on the form; `assertExists` fails if it is absent.
            compose.onNodeWithText("Enter a complete HTTPS remote address and proxy path.").assertExists()
            // A refused save must leave no service of that kind stored.
            assertTrue(runBlocking { graph.configurationStore.list() }.none { it.kind == ServiceKind.SONARR })
        }
    }

    /** More → the service's button → its detail. */
    private fun openDetail(label: String) {
        // The More screen lists saved services; the wait covers composition after navigation.
        compose.onNodeWithTag("deck-nav-more").performClick()
        until { compose.onAllNodes(hasText(label)).fetchSemanticsNodes().isNotEmpty() }
        // Scrolls first in case the service's button sits below the visible part of the list.
        compose.onNodeWithText(label).performScrollTo().performClick()
        until { has("service-detail") }
    }

    @Test
    fun theDetailEnrollsAndRevokesBackgroundPollingAndDeletesTheService() {
        // The returned configuration supplies the service id and the credential vault ids checked
        // at the end.
        val saved = LoopbackServers.save(app, ServiceKind.LIDARR)
        val scenario = compose.launchDeck(app)
        scenario.use {
            openDetail("Lidarr")
            // The first tap enrols the service, which asks for device-credential confirmation.
            detailAction("Background polling")
            lateinit var activity: MainActivity
            scenario.onActivity { activity = it }
            until { shadowOf(activity).peekNextStartedActivityForResult() != null }
            val started = shadowOf(activity).nextStartedActivityForResult
            // Answering RESULT_OK stands in for the user confirming.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
            until { stored(saved.serviceId)?.unattendedPollingEnabled == true }
            // Enrolment adds a POLLING_COPY credential next to the operational one.
            assertTrue(stored(saved.serviceId)!!.credentials.any { it.purpose == SecretPurpose.POLLING_COPY })
            // Enrolling also sets the global unattended-polling consent.
            until { graph.settingsStore.settings.value.privacy.unattendedPollingAllowed }
            // The same control, tapped again, revokes the enrolment.
            detailAction("Background polling")
            until { stored(saved.serviceId)?.unattendedPollingEnabled == false }
            // Revoking removes the polling copy.
            assertTrue(stored(saved.serviceId)!!.credentials.none { it.purpose == SecretPurpose.POLLING_COPY })
            // After revoking, the global consent flag has to be cleared again.
            until { !graph.settingsStore.settings.value.privacy.unattendedPollingAllowed }
            detailAction("Delete service")
            // "Delete" is the confirmation that the delete action brings up.
            compose.onNodeWithText("Delete").performClick()
            until { stored(saved.serviceId) == null }
            // After deletion the screen goes back to the settings list.
            until { has(DesignTestTags.SETTINGS_SCROLL) }
            val vaultRows = SqliteVaultRecordStore(Nzb720Database(app))
            // Looks up every credential captured at save time. None may still have a vault record,
            // so the count must be 0.
            assertEquals(0, saved.credentials.count { runBlocking { vaultRows.find(it.vaultId) } != null })
        }
    }

    /** The detail is a lazy list: its rows below the screen are composed only once scrolled to. */
    private fun detailAction(label: String) {
        // Scrolling the lazy detail list is what composes the row before it is clicked.
        compose.onNodeWithTag("service-detail").performScrollToNode(hasText(label))
        compose.onNodeWithText(label).performClick()
    }

    /**
     * Returns null once the service has been removed; the waits in the detail test rely on that.
     */
    private fun stored(id: ServiceId) = runBlocking { graph.configurationStore.find(id) }

    @Test
    fun wakeOnLanSendsTheMagicPacketToTheServicesBroadcastAddress() {
        val saved = LoopbackServers.save(app, ServiceKind.SABNZBD)
        runBlocking {
            // Stores a MAC and a loopback broadcast address on the service. `getOrThrow` fails the
            // test if the update is refused.
            graph.configurationStore.upsert(saved.copy(wakeOnLanMac = "02:00:5e:10:00:07", wakeOnLanBroadcast = "127.255.255.255")).getOrThrow()
        }
        // The listener is bound before launch, so a packet sent by the tap cannot arrive before
        // anything is listening.
        DatagramSocket(InetSocketAddress("127.255.255.255", WakeOnLan.DEFAULT_PORT)).use { socket ->
            socket.soTimeout = 50
            compose.launchDeck(app).use {
                openDetail("SABnzbd")
                detailAction("Send Wake-on-LAN")
                // A 200-byte buffer has room for the whole packet; `packet.length` then holds the
                // received size.
                val packet = DatagramPacket(ByteArray(200), 200)
                until { runCatching { socket.receive(packet) }.isSuccess }
                // Only the received bytes are compared, by trimming the buffer to `packet.length`,
                // with the packet built for the same MAC.
                assertEquals(WakeOnLan.magicPacket("02:00:5e:10:00:07").toList(), packet.data.copyOf(packet.length).toList())
            }
        }
    }

    /**
     * Every kind through the setup screen, in ServiceKind order so that Bazarr and Trakt find the Radarr added before
     * them to link. NZBGet is the NZBGet 24 stand-in, the version the adapter takes.
     */
    @Test
    fun everyKindIsAddedThroughTheSetupScreenAgainstItsServer() {
        val env = LoopbackServers.env
        compose.launchDeck(app).use {
            ServiceKind.entries.forEach { kind ->
                val server = if (kind == ServiceKind.NZBGET) "NZBGET24" else kind.name
                // Nullable lookup: a missing API key means the kind logs in with other secrets.
                val key = env["NZB720_${server}_API_KEY"]
                val secrets = when {
                    // TRAKT is checked first because its key is required (`!!`) and is typed into
                    // both the key and the password fields.
                    kind == ServiceKind.TRAKT -> mapOf(ServiceSetupSemantics.API_KEY to key!!, ServiceSetupSemantics.PASSWORD to key)
                    key != null -> mapOf(ServiceSetupSemantics.API_KEY to key)
                    // DELUGE takes only a password. Every other kind without an API key takes a
                    // username and a password.
                    kind == ServiceKind.DELUGE -> mapOf(ServiceSetupSemantics.PASSWORD to env.getValue("NZB720_${kind}_PASSWORD"))
                    else -> mapOf(
                        ServiceSetupSemantics.USERNAME to env.getValue("NZB720_${server}_USERNAME"),
                        ServiceSetupSemantics.PASSWORD to env.getValue("NZB720_${server}_PASSWORD"),
                    )
                }
                fillSetup(kind, secrets, server)
                // These kinds link to a service of kind RADARR. Iterating in entry order relies on
                // RADARR having been saved earlier in this loop.
                if (kind == ServiceKind.BAZARR || kind == ServiceKind.TRAKT) {
                    val radarr = runBlocking { graph.configurationStore.list() }.first { it.kind == ServiceKind.RADARR }
                    // The link control's tag carries the linked service's id value.
                    tap("service-setup-link-${radarr.serviceId.value}")
                }
                if (kind == ServiceKind.TRAKT) type("service-setup-trakt-username", env.getValue("NZB720_TRAKT_USERNAME"))
                val result = testConnection()
                // The failure message names the kind, so the kind that failed is visible in the
                // report.
                assertTrue("$kind: $result", "Connected" in result)
                press("Save encrypted connection")
                // Waits both for the row to be stored and for the return to the settings list, so
                // the next kind starts from More.
                until { runBlocking { graph.configurationStore.list() }.any { it.kind == kind } }
                until { has(DesignTestTags.SETTINGS_SCROLL) }
            }
        }
    }
}
