/*
 * Saves one service of every ServiceKind against its loopback server, then builds each adapter
 * through the app's registry, probes it and reads data from it. Failures are gathered into one
 * list per kind rather than stopping at the first, so a single run names every kind that does not
 * work. A kind passes when its probe is Compatible and its read returns at least a set number of
 * items. NZBGet passes only when its probe is Incompatible.
 */
package dev.calvelor.nzb720.integration

import androidx.test.core.app.ApplicationProvider
import dev.calvelor.nzb720.LoopbackServers
import dev.calvelor.nzb720.Nzb720Application
import dev.calvelor.nzb720.core.model.ProbeResult
import dev.calvelor.nzb720.core.model.SearchQuery
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.features.settings.ConfiguredServiceLink
import dev.calvelor.nzb720.features.settings.ConfiguredServiceLinkRole
import dev.calvelor.nzb720.service.discovery.TraktServiceAdapter
import dev.calvelor.nzb720.service.discovery.TraktWatchingNowResult
import dev.calvelor.nzb720.stubs.SoftwareAndroidKeyStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each kind's adapter, as the app's registry builds it from a saved service, against the loopback server that
 * `bash stubs/servers.sh start` runs for that kind (addresses and credentials from target/servers/servers.env).
 */
@RunWith(RobolectricTestRunner::class)
class ServiceKindsByUseTest {
    @Before
    fun installKeystore() = SoftwareAndroidKeyStore.install()

    @Test
    fun everyKindProbesAndRefreshesFromItsServer() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Nzb720Application>()
        val graph = app.bootstrapGraph.appGraph
        // Every kind is saved before any probe, since the Bazarr and Trakt services link to the
        // service with id "radarr", which is the Radarr kind's lowercased name.
        ServiceKind.entries.forEach { kind ->
            LoopbackServers.save(
                app, kind,
                links = if (kind in setOf(ServiceKind.BAZARR, ServiceKind.TRAKT)) {
                    listOf(ConfiguredServiceLink(ConfiguredServiceLinkRole.RADARR, ServiceId("radarr")))
                } else emptyList(),
                options = if (kind == ServiceKind.TRAKT) mapOf("trakt-username" to LoopbackServers.env.getValue("NZB720_TRAKT_USERNAME")) else emptyMap(),
            )
        }

        val searched = setOf(ServiceKind.PROWLARR, ServiceKind.NEWZNAB, ServiceKind.JACKETT, ServiceKind.NZBHYDRA2, ServiceKind.TMDB)
        // Each kind maps to a failure message, or to null when it passes, so failures ends up as
        // the list of kinds that did not work.
        val failures = ServiceKind.entries.mapNotNull { kind ->
            val id = ServiceId(kind.name.lowercase())
            val probe = graph.registry.negotiate(id, force = true)
            // Debian serves NZBGet 21, and the adapter takes major version 24 only: it must say so.
            if (kind == ServiceKind.NZBGET) return@mapNotNull "$kind probe: $probe".takeUnless { probe is ProbeResult.Incompatible }
            // Any probe result other than Compatible, such as unreachable or incompatible, is
            // recorded and the read is skipped.
            if (probe !is ProbeResult.Compatible) return@mapNotNull "$kind probe: $probe"
            val adapter = graph.registry.adapter(id)!!
            // Indexers and TMDB are searched, not synced; Trakt's read is the user's one watching-now item. The
            // servers are seeded with more than one item of each other sort.
            val (items, least) = runCatching {
                when (kind) {
                    ServiceKind.TRAKT -> (adapter as TraktServiceAdapter).client.watching(adapter.username!!)
                        .let { if (it is TraktWatchingNowResult.Active) 1 else 0 } to 1
                    in searched -> adapter.search(SearchQuery("the")).first().results.size to 2
                    else -> adapter.refresh(SyncScope.Full, null).upserts.size to 2
                }
            }.getOrElse { return@mapNotNull "$kind read: $it" }
            "$kind read: $items items".takeIf { items < least }
        }
        // An empty list means every kind probed and read as expected; otherwise the assertion
        // shows each failing kind's message.
        assertEquals("kinds failing against their servers (see `bash stubs/servers.sh status`)", emptyList<String>(), failures)
    }
}
