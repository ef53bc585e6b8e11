/*
 * Runs one end-to-end job for Tracearr. It reads activity through a manual refresh, violations
 * through the background job and history through search, and checks the app's repositories,
 * notifications and SQLite file along the way. The steps depend on their order: background polling
 * needs the device-credential answer before runScheduledSync can run, and the cached search hit
 * exists only after the refresh has stored act1. Effects run on the main dispatcher, so until only
 * waits for Compose to go idle and drives no scheduler.
 */
package dev.calvelor.nzb720.features.explore

import android.Manifest
import android.app.Activity.RESULT_OK
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.job.JobParameters
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.calvelor.nzb720.LoopbackServers
import dev.calvelor.nzb720.LoopbackServers.launchDeck
import dev.calvelor.nzb720.MainActivity
import dev.calvelor.nzb720.Nzb720Application
import dev.calvelor.nzb720.background.BackgroundSyncJobService
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.ui.AppDensitySemantics
import dev.calvelor.nzb720.stubs.SoftwareAndroidKeyStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 40 (JOBS.md): Tracearr's activity, violations and history from MainActivity against its stand-in. */
@RunWith(RobolectricTestRunner::class)
class TracearrJobsTest {
    /** Effects resume on the main looper, as on a device. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    private val app get() = ApplicationProvider.getApplicationContext<Nzb720Application>()

    @Before
    fun device() {
        SoftwareAndroidKeyStore.install()
        // Notifications are allowed so the job's notification can be posted and read back from the
        // shadow manager.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        LoopbackServers.online(app)
    }

    /**
     * Read on each use; allNotifications lists everything posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Polls for up to 30 seconds, waiting for Compose to go idle before each check.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); check() }

    /** The service detail is a lazy list: a row below the screen is composed only once scrolled to. */
    private fun inDetail(text: String) =
        runCatching { compose.onNodeWithTag("service-detail").performScrollToNode(hasText(text)) }.isSuccess

    private fun clickInDetail(text: String) {
        until { inDetail(text) }
        // Once the row is composed it is clicked by its text, which must be unique in the tree.
        compose.onNodeWithText(text).performClick()
    }

    /** Answers the device-credential prompt that enrolling for background polling raises. */
    private fun answerCredential(scenario: ActivityScenario<MainActivity>) {
        lateinit var activity: MainActivity
        // The activity is captured inside onActivity, then the test waits until a credential
        // request has been started for a result.
        scenario.onActivity { activity = it }
        until { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // nextStartedActivityForResult takes the request seen above, and receiveResult answers it
        // with RESULT_OK and no data, as a confirmed credential would.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, RESULT_OK, null)
    }

    /** Starts the scheduled job as the platform does and waits until it reports itself finished. */
    private fun runScheduledSync() {
        // The service is built and created through Robolectric and then started directly, as the
        // platform would start it.
        val service = Robolectric.buildService(BackgroundSyncJobService::class.java).create().get()
        service.onStartJob(JobParameters(null, "", 720, null, null, null, 0, false, false, false, null, null, null))
        // onStartJob returns before the work ends, so the test waits until the shadow records that
        // the job finished.
        until { shadowOf(service).isJobFinished }
    }

    private fun timelineRows(itemId: String) =
        SQLiteDatabase.openDatabase(app.getDatabasePath("nzb720.db").path, null, SQLiteDatabase.OPEN_READONLY).use {
            // Counts the timeline rows stored for the tracearr service with the given item id;
            // zero means nothing was kept.
            DatabaseUtils.queryNumEntries(it, "timeline_event", "service_id = ? AND item_id = ?", arrayOf("tracearr", itemId))
        }

    @Test
    fun job40ActivityViolationsAndHistoryReachSearchTheTimelineAndANotification() {
        LoopbackServers.save(app, ServiceKind.TRACEARR)
        // The repositories come from the application's graph, so the test can read cached entities
        // directly.
        val repositories = app.bootstrapGraph.appGraph.repositories
        compose.launchDeck(app).use { scenario ->
            compose.onNodeWithTag("deck-nav-more").performClick()
            until { compose.onAllNodes(hasText("Tracearr")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Tracearr").performScrollTo().performClick()
            until { compose.onAllNodes(hasTestTag("service-detail")).fetchSemanticsNodes().isNotEmpty() }
            // The detail's refresh reads the activity into the encrypted cache.
            compose.onNodeWithTag("route-refresh").performClick()
            // first() takes the current list of cached entities, and runBlocking lets the poll
            // read it; the poll ends once an entity with remote id act1 exists.
            until { runBlocking { repositories.observeAllEntities().first() }.any { it.ref.remoteId.value == "act1" } }
            // The unattended run reads the violations: new ones are told in a notification and kept on the timeline.
            clickInDetail("Background polling")
            answerCredential(scenario)
            // The sync is run only after the setting has been saved as allowing unattended
            // polling.
            until { app.bootstrapGraph.appGraph.settingsStore.settings.value.privacy.unattendedPollingAllowed }
            runScheduledSync()
            // single() requires exactly one posted notification.
            assertEquals("Your services have new activity.", shadowOf(notifications.allNotifications.single()).contentText)
            assertTrue(timelineRows("vio1") > 0)
            // The search finds the cached activity and Tracearr's history live.
            clickInDetail("Search")
            until { compose.onAllNodes(hasTestTag("search-query")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("search-query").performTextInput("Severance")
            compose.onNodeWithTag("search-submit").performClick()
            val results = compose.onNodeWithTag(AppDensitySemantics.root("search-results"))
            // shown scrolls the results list to a node with both the tag and the title, so live
            // and cached results are told apart by their tags.
            val shown = { tag: String, title: String -> runCatching { results.performScrollToNode(hasTestTag(tag) and hasText(title)) }.isSuccess }
            until { shown("search-live-result", "Severance S02E02") && shown("search-cached-result", "Severance S02E03") }
            // The activity's timeline is its Tracearr history.
            compose.onNode(hasTestTag("search-cached-result") and hasText("Severance S02E03")).performClick()
            until { compose.onAllNodes(hasTestTag("item-detail-sections")).fetchSemanticsNodes().isNotEmpty() }
            // The History tab is matched inside the item's sections, so other History text
            // elsewhere does not clash.
            compose.onNode(hasText("History", ignoreCase = true) and hasAnyAncestor(hasTestTag("item-detail-sections"))).performClick()
            val timeline = hasTestTag("density-root:item-timeline")
            // The history entry must show inside the item's timeline.
            until { compose.onAllNodes(hasText("Severance S02E02") and hasAnyAncestor(timeline)).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
