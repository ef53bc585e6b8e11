/*
 * Checks deep links end to end. DeepLinkRouterActivity is started with a VIEW intent the way
 * Android would start it. Whatever it starts next is either launched for real or expected to be
 * absent. route is the shared step: one test follows a search link into MainActivity's search
 * screen, and the other feeds links the router must drop.
 */
package dev.calvelor.nzb720

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.calvelor.nzb720.core.ui.DesignTheme
import dev.calvelor.nzb720.features.settings.ThemePreference
import dev.calvelor.nzb720.stubs.SoftwareAndroidKeyStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 47: a deep link, started as Android starts the router, opens its route in MainActivity. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Nzb720Application>()

    @Before
    fun device() = SoftwareAndroidKeyStore.install()

    /** Starts the router with a VIEW intent and gives back the intent it started, if any. */
    private fun route(link: String): Intent? {
        // setup() drives the router through create, start and resume. It must finish itself in
        // that pass, and nextStartedActivity is null when it started nothing.
        val router = Robolectric.buildActivity(DeepLinkRouterActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        assertTrue(router.isFinishing)
        return shadowOf(router).nextStartedActivity
    }

    @Test
    fun aSearchLinkOpensSearchWithItsQuery() {
        // Commits a design first, so MainActivity skips the first-run chooser and can reach the
        // linked route.
        runBlocking { app.bootstrapGraph.bootstrapSettings.commitAppearance(DesignTheme.SOFT_UTILITY, ThemePreference.SYSTEM, true) }
        val started = route("nzb720://search?q=Paddington")!!
        assertEquals(MainActivity::class.java.name, started.component?.className)
        ActivityScenario.launch<MainActivity>(started).use {
            compose.waitUntil(20_000) {
                // Idling inside each poll lets the route's composition settle before the nodes are
                // read.
                compose.waitForIdle()
                compose.onAllNodes(hasTestTag("search-query") and hasText("Paddington")).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test
    fun aMalformedLinkStartsNothing() {
        // Each link must still leave the router finishing, since route asserts it, while starting
        // nothing. The second link uses another scheme and the third repeats its query key.
        assertNull(route("nzb720://radarr/movie/radarr"))
        assertNull(route("https://radarr/movie/radarr/1"))
        assertNull(route("nzb720://search?q=a&q=b"))
    }
}
