package dev.calvelor.nzb720.indexer

import android.app.KeyguardManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import dev.calvelor.nzb720.LoopbackServers
import dev.calvelor.nzb720.LoopbackServers.launchDeck
import dev.calvelor.nzb720.Nzb720Application
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.features.indexer.IndexerLoadState
import dev.calvelor.nzb720.features.indexer.IndexerSearchUiState
import dev.calvelor.nzb720.features.indexer.IndexerUiEvent
import dev.calvelor.nzb720.integration.runSearch
import dev.calvelor.nzb720.integration.runSendDirect
import dev.calvelor.nzb720.service.indexer.ReleaseSendOptions
import dev.calvelor.nzb720.stubs.SoftwareAndroidKeyStore
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 31 and 32 (JOBS.md): a release searched on Newznab and sent to SABnzbd, through the workspace's runs. */
@RunWith(RobolectricTestRunner::class)
class IndexerJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Nzb720Application>()

    @Before
    fun device() {
        SoftwareAndroidKeyStore.install()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    }

    private fun sabQueue(): String =
        URI("${LoopbackServers.env.getValue("NZB720_SABNZBD_URL")}/api?mode=queue&output=json&apikey=${LoopbackServers.env.getValue("NZB720_SABNZBD_API_KEY")}")
            .toURL().readText()

    @Test
    fun aReleaseFoundOnNewznabIsSentToSabnzbdsQueue() {
        val newznab = LoopbackServers.save(app, ServiceKind.NEWZNAB)
        val sabnzbd = LoopbackServers.save(app, ServiceKind.SABNZBD)
        val queued = mutableListOf<String>()
        compose.launchDeck(app).use {
            val graph = app.bootstrapGraph.appGraph
            runBlocking {
                graph.registry.negotiate(sabnzbd.serviceId)
                val state = mutableStateOf(IndexerSearchUiState())
                runSearch(state, graph.registry.indexerAdapter(newznab.serviceId)!!, IndexerUiEvent.Search("Severance S02E02"), graph, newznab.serviceId)
                assertEquals(state.value.error, IndexerLoadState.READY, state.value.state)
                val release = state.value.releases.single()
                assertTrue(state.value.targets.any { it.serviceId == sabnzbd.serviceId })
                runSendDirect(graph, newznab.serviceId, IndexerUiEvent.SendDirect(release, sabnzbd.serviceId, ReleaseSendOptions()), { _, ids -> queued += ids }, state)
                assertEquals("NZB accepted by sabnzbd.", state.value.sendMessage)
            }
        }
        // The stand-in names an uploaded job after its file, so the job is found by the queue id SABnzbd answered.
        assertTrue(queued.isNotEmpty() && queued.all { sabQueue().contains("\"$it\"") })
    }
}
