/*
 * Connects tests to locally running stub servers. env reads their addresses and secrets from
 * servers.env; save stores a service pointing at one of them; online makes the device look
 * connected; launchDeck opens MainActivity past the chooser. env is lazy and shared by the whole
 * JVM, so its first access also installs the Android HTTP handler. launchDeck returns an open
 * scenario that the caller must close.
 */
package dev.calvelor.nzb720

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import dev.calvelor.nzb720.core.model.CredentialHandle
import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.security.Nzb720KeystoreVaultFactory
import dev.calvelor.nzb720.core.security.SecretPurpose
import dev.calvelor.nzb720.core.security.VaultAccess
import dev.calvelor.nzb720.core.security.VaultBinding
import dev.calvelor.nzb720.core.storage.Nzb720Database
import dev.calvelor.nzb720.core.storage.SqliteVaultRecordStore
import dev.calvelor.nzb720.core.ui.DesignTheme
import dev.calvelor.nzb720.features.settings.ConfiguredEndpoint
import dev.calvelor.nzb720.features.settings.ConfiguredService
import dev.calvelor.nzb720.features.settings.ConfiguredServiceLink
import dev.calvelor.nzb720.features.settings.StoredCredential
import dev.calvelor.nzb720.features.settings.ThemePreference
import java.io.File
import java.net.URI
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The loopback servers that `bash stubs/servers.sh start` runs (addresses and credentials from
 * target/servers/servers.env), services saved against them, and MainActivity launched up to its deck.
 */
object LoopbackServers {
    /**
     * Lines without '=' and lines starting with '#' are dropped. The key is the text before the
     * first '=' and the value is everything after it, untrimmed, so A=b=c gives key A and value
     * b=c. A repeated key keeps its last value.
     */
    val env: Map<String, String> by lazy {
        // A device's HttpURLConnection is Android's okhttp, which sends PATCH (Bazarr's subtitle calls, SickRage V2's
        // edits); the JDK's one that Robolectric leaves in place refuses it. Once a JVM: a later sandbox keeps the first.
        runCatching { URL.setURLStreamHandlerFactory { if (it == "http") com.android.okhttp.HttpHandler() else null } }
        val file = File("target/servers/servers.env")
        // fail throws, so a missing file stops the first test that reads env.
        if (!file.isFile) fail("${file.absolutePath} is missing: run `bash stubs/servers.sh start` first")
        file.readLines().filter { '=' in it && !it.startsWith("#") }.associate { it.substringBefore('=') to it.substringAfter('=') }
    }

    /**
     * Saves a service of [kind] at its server as ConnectionSetupUseCase saves one (rows first, then secrets, then the
     * references), but with the cleartext opt-in that its validator does not carry over (or, [https], at its TLS front
     * with the front's certificate pinned), and hands the registry the saved list. The service's id is the kind's name
     * in lower case; [server] names its servers.env entries.
     */
    fun save(
        app: Nzb720Application,
        kind: ServiceKind,
        links: List<ConfiguredServiceLink> = emptyList(),
        options: Map<String, String> = emptyMap(),
        server: String = kind.name,
        https: Boolean = false,
    ): ConfiguredService = runBlocking {
        val graph = app.bootstrapGraph.appGraph
        val vault = Nzb720KeystoreVaultFactory.create(SqliteVaultRecordStore(Nzb720Database(app)))
        val id = ServiceId(kind.name.lowercase())
        // The key is NZB720_<server>_URL, or NZB720_<server>_HTTPS_URL when https is set. With the
        // default server, kind X reads NZB720_X_URL.
        val origin = URI(env["NZB720_${server}_${if (https) "HTTPS_" else ""}URL"] ?: error("servers.env has no address for $server"))
        val endpointId = EndpointId("${id.value}-primary")
        // Only the TLS front gets a trust record. The PEM is kept on one env line with literal
        // backslash-n pairs, which become newlines here, and getValue throws if either entry is
        // missing.
        val trust = if (!https) null else graph.certificateTrustStore.save(
            endpointId, env.getValue("NZB720_${server}_CERT_PEM").replace("\\n", "\n"), env.getValue("NZB720_${server}_CERT_SHA256"),
        )
        // Cleartext is allowed exactly when the origin's scheme is http.
        val service = ConfiguredService(
            id, kind, kind.name, ConfiguredEndpoint(endpointId, origin, "/", origin.scheme == "http", trustRecordId = trust), emptyList(),
            links = links, options = options,
        )
        // prepare must succeed before any secret is written; getOrThrow turns a failed Result into
        // an exception, which stops the test there.
        graph.configurationStore.prepare(service).getOrThrow()
        // An API key wins. Only without one are a username and a password both required, and a
        // missing one throws.
        val secrets = env["NZB720_${server}_API_KEY"]?.let { mapOf(SecretPurpose.API_KEY to it) }
            ?: mapOf(SecretPurpose.USERNAME to env.getValue("NZB720_${server}_USERNAME"), SecretPurpose.PASSWORD to env.getValue("NZB720_${server}_PASSWORD"))
        val credentials = secrets.map { (purpose, value) ->
            val vaultId = vault.put(VaultBinding(id, endpointId, purpose), value.toByteArray(), VaultAccess.OPERATIONAL_SERVICE)
            StoredCredential(purpose, vaultId, CredentialHandle(vaultId.value), endpointId)
        }
        val saved = service.copy(credentials = credentials)
        graph.configurationStore.upsert(saved).getOrThrow()
        // The registry is replaced with everything the store lists after the upsert.
        graph.registry.replace(graph.configurationStore.list())
        saved
    }

    /** Puts the device online (internet, validated), so searches ask the live services too. */
    fun online(app: Nzb720Application) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Launches MainActivity past the first-run chooser (design theme [design]) and waits for the deck's NavHost. */
    fun ComposeTestRule.launchDeck(app: Nzb720Application, design: DesignTheme = DesignTheme.ORBITAL_CONSOLE): ActivityScenario<MainActivity> {
        // Committed before launch, so the activity starts with a design already chosen and never
        // shows the chooser.
        runBlocking { app.bootstrapGraph.bootstrapSettings.commitAppearance(design, ThemePreference.SYSTEM, true) }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waits up to 20 s, idling the UI before each check.
        waitUntil(20_000) { waitForIdle(); onAllNodes(hasTestTag("deck-nav-host")).fetchSemanticsNodes().isNotEmpty() }
        return scenario
    }
}
