/*
 * Places a home-screen widget through Robolectric's AppWidgetManager shadow and checks what it
 * shows once the app has fetched upcoming items from the RADARR and SONARR servers. The test
 * launches the deck in a chosen theme and creates the widget with its provider and layout. It then
 * polls, rebuilding the widget's views each time, until the detail text has three lines. Then it
 * checks each line's title and the title view's text color.
 */
package dev.calvelor.nzb720.features.widget

import android.appwidget.AppWidgetManager
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import dev.calvelor.nzb720.LoopbackServers
import dev.calvelor.nzb720.LoopbackServers.launchDeck
import dev.calvelor.nzb720.Nzb720Application
import dev.calvelor.nzb720.R
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.ui.DesignTheme
import dev.calvelor.nzb720.stubs.SoftwareAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 48: the home-screen widget, updated as the launcher updates it, fed from Radarr and Sonarr. */
@RunWith(RobolectricTestRunner::class)
class UpcomingMediaWidgetTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Nzb720Application>()

    @Before
    fun device() = SoftwareAndroidKeyStore.install()

    @Test
    fun theWidgetShowsTheNextThreeMoviesAndEpisodesInTheChosenTheme() {
        LoopbackServers.save(app, ServiceKind.RADARR)
        LoopbackServers.save(app, ServiceKind.SONARR)
        // use closes the activity scenario when the block ends, even on failure.
        compose.launchDeck(app, DesignTheme.PRINTED_CONTROL_SHEET).use {
            val widgets = shadowOf(AppWidgetManager.getInstance(app))
            // createWidget runs the provider's update as a launcher would and returns the new
            // widget id.
            val id = widgets.createWidget(UpcomingMediaWidgetProvider::class.java, R.layout.upcoming_media_widget)
            lateinit var detail: TextView
            compose.waitUntil(30_000) {
                compose.waitForIdle()
                // The provider renders what the app stored; a later refresh redraws the placed widget.
                widgets.reconstructWidgetViewAsIfPhoneWasRotated(id)
                detail = widgets.getViewFor(id).findViewById<TextView>(R.id.widget_detail)!!
                // Three lines means three upcoming items have been rendered.
                detail.text.lines().size == 3
            }
            // The stand-ins' soonest: Paddington in Peru and each series' next episode, three days out.
            val titles = listOf("Paddington", "Episode")
            // Each line must name one of the expected titles; assertTrue's message is the line
            // itself, so a failure shows it.
            detail.text.lines().forEach { line -> assertTrue(line, titles.any { line.contains(it) }) }
            // Printed Control Sheet is a light theme: dark ink on its paper.
            assertEquals(0xFF1B1B1F.toInt(), widgets.getViewFor(id).findViewById<TextView>(R.id.widget_title)!!.currentTextColor)
        }
    }
}
