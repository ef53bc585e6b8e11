/*
 * Launches the design-theme test host under Robolectric with a scenario and a theme in its intent,
 * then checks the rendered tree. The empty compose rule attaches to whatever activity
 * ActivityScenario starts. A software keystore is installed before each test. One test shows that
 * a launch wipes the app's local settings file and persists the requested theme. The other walks
 * every theme through the service-detail scenario, checking the saved service's name, address,
 * status and actions.
 */
package dev.calvelor.nzb720.designtheme

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.calvelor.nzb720.DesignThemeHostScenario
import dev.calvelor.nzb720.DesignThemeTestHostActivity
import dev.calvelor.nzb720.activeThemeTag
import dev.calvelor.nzb720.core.ui.DesignTheme
import dev.calvelor.nzb720.stubs.SoftwareAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 49: the test host shows one fixture scenario in the theme it is launched with. */
@RunWith(RobolectricTestRunner::class)
class DesignThemeTestHostActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun device() {
        SoftwareAndroidKeyStore.install()
    }

    @Test
    fun aResetLaunchShowsTheScenarioInItsThemeAndClearsStoredSettings() {
        val preferences = context.getSharedPreferences("nzb720.local.settings", Context.MODE_PRIVATE)
        // commit() writes synchronously, so the key is already stored before the launch that is
        // expected to remove it.
        preferences.edit().putString("stale_setting", "left by an earlier run").commit()
        val theme = DesignTheme.entries.last()
        val intent = DesignThemeTestHostActivity.launchIntent(context, DesignThemeHostScenario.DOWNLOADS_QUEUE_POPULATED, theme)

        ActivityScenario.launch<DesignThemeTestHostActivity>(intent).use { scenario ->
            compose.onNodeWithTag(activeThemeTag(theme)).assertExists()
            compose.onNodeWithText("Fixture queued download").assertExists()
            scenario.onActivity { assertEquals(theme, it.persistedTheme()) }
        }
        // This is checked after use has closed the scenario. The reset happened during the launch,
        // and the stale key written before it must be gone.
        assertFalse(preferences.contains("stale_setting"))
    }

    /** The detail of the fixture service that the host saves for this scenario: its name, address, status and actions. */
    @Test
    fun theServiceDetailScenarioShowsTheFixtureServiceInEachTheme() {
        DesignTheme.entries.forEach { theme ->
            val intent = DesignThemeTestHostActivity.launchIntent(context, DesignThemeHostScenario.SERVICE_DETAIL, theme)
            // Each theme gets its own launch, closed by use before the next one, so the tag and
            // text checks see only that launch's tree.
            ActivityScenario.launch<DesignThemeTestHostActivity>(intent).use {
                compose.onNodeWithTag(activeThemeTag(theme)).assertExists()
                compose.onNodeWithText("Fixture Radarr · Radarr").assertExists()
                compose.onNodeWithText("https://127.0.0.1:1/radarr").assertExists()
                compose.onNodeWithText("Not registered").assertExists()
                compose.onNodeWithText("Test connection").assertExists()
                compose.onNodeWithText("Background polling", substring = true).assertExists()
            }
        }
    }
}
