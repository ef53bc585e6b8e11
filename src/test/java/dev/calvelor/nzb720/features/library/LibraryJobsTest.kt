package dev.calvelor.nzb720.features.library

import android.app.KeyguardManager
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import dev.calvelor.nzb720.LoopbackServers
import dev.calvelor.nzb720.LoopbackServers.launchDeck
import dev.calvelor.nzb720.Nzb720Application
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.stubs.SoftwareAndroidKeyStore
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
        SoftwareAndroidKeyStore.install()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    }

    private fun until(check: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); check() }

    private fun waitFor(tag: String) = until { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    /** Waits until [list] can scroll to the node tagged [tag]. */
    private fun scrollTo(list: String, tag: String) =
        until { runCatching { compose.onNodeWithTag(list).performScrollToNode(hasTestTag(tag)) }.isSuccess }

    private fun waitForText(text: String) =
        until { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun openLibrary(vararg kinds: ServiceKind) {
        kinds.forEach { LoopbackServers.save(app, it) }
        compose.launchDeck(app)
        compose.onNodeWithTag("deck-nav-library").performClick()
        waitFor("library-screen")
    }

    @Test
    fun browsesTheLibraryWithFiltersAndKeepsThePresentation() {
        openLibrary(ServiceKind.RADARR)
        scrollTo("library-grid", "library-entry-1")
        compose.onNodeWithTag("library-grid").performScrollToNode(hasTestTag("library-query"))
        compose.onNodeWithTag("library-query").performTextInput("arriv")
        until { compose.onAllNodes(hasTestTag("library-entry-1")).fetchSemanticsNodes().isEmpty() }
        scrollTo("library-grid", "library-entry-2")
        compose.onNodeWithTag("library-grid").performScrollToNode(hasTestTag("library-filters-toggle"))
        compose.onNodeWithTag("library-filters-toggle").performClick()
        compose.onNodeWithTag("library-grid").performScrollToNode(hasTestTag("library-layout-grid"))
        compose.onNodeWithTag("library-layout-grid").performClick()
        compose.onNodeWithTag("library-grid").performScrollToNode(hasTestTag("library-sort-title_desc"))
        compose.onNodeWithTag("library-sort-title_desc").performClick()
        val preferences = app.bootstrapGraph.appGraph.repositories
        until { runBlocking { preferences.loadArrLibraryPreferences() }.layout == ArrLibraryLayout.GRID }
        assertEquals(ArrLibrarySort.TITLE_DESC, runBlocking { preferences.loadArrLibraryPreferences() }.sort)
    }
}

/** Reads a resource of the stand-in behind [kind] as the service's API sees it. */
internal fun arrResource(kind: ServiceKind, path: String): String {
    val base = LoopbackServers.env.getValue("NZB720_${kind}_URL")
    val connection = URI("$base$path").toURL().openConnection() as HttpURLConnection
    connection.setRequestProperty("X-Api-Key", LoopbackServers.env.getValue("NZB720_${kind}_API_KEY"))
    return connection.inputStream.use { String(it.readBytes()) }
}
