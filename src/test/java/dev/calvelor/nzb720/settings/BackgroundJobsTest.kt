/*
 * Runs the background-polling settings end to end under Robolectric. Each test saves one service
 * against the loopback servers, launches the deck and works the More screen through Compose
 * semantics. Enrolment is finished by returning RESULT_OK to the credential activity that was
 * started for a result. Sync runs are made by creating the job service and starting it directly.
 * Posted notifications, stored settings and JobScheduler's pending jobs are then read back through
 * shadows and the app graph. Every wait goes through `until`, which lets Compose go idle before
 * each check so effects on the main looper have run.
 */
package dev.calvelor.nzb720.settings

import android.Manifest
import android.app.Activity.RESULT_OK
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.calvelor.nzb720.LoopbackServers
import dev.calvelor.nzb720.LoopbackServers.launchDeck
import dev.calvelor.nzb720.MainActivity
import dev.calvelor.nzb720.Nzb720Application
import dev.calvelor.nzb720.background.BackgroundSyncJobService
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.ui.DesignTestTags
import dev.calvelor.nzb720.features.automation.SyncNetworkRequirement
import dev.calvelor.nzb720.stubs.SoftwareAndroidKeyStore
import java.net.URI
import java.util.concurrent.TimeUnit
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

/** Jobs 42, 43, 44 and 45 (JOBS.md) from MainActivity through More → settings against the loopback servers. */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    /** Effects resume on the main looper, as on a device. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    /**
     * A getter rather than a stored value, so each access resolves the application that
     * Robolectric builds for the current test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Nzb720Application>()
    /**
     * Shadow of the notification service; tests read `allNotifications` from it to see what a sync
     * run posted.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun device() {
        // The software keystore has to be in place before anything creates vault keys, or
        // enrolment could not store its polling credential.
        SoftwareAndroidKeyStore.install()
        // A secure keyguard is needed so the app can ask for device-credential confirmation, which
        // enrolment waits on.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // Grants the runtime notification permission up front, so posting from the job service is
        // not refused.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Polls for up to 20 seconds. Each round first waits for Compose to go idle, so recomposition
     * and effects settle before `check` runs. `waitUntil` throws on timeout, which fails the test.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); check() }

    /**
     * Needs both the tag and the scroll-to-node action, so only the scrollable container is
     * matched, not a tagged node without that action.
     */
    private val settingsList get() = compose.onNode(hasTestTag(DesignTestTags.SETTINGS_SCROLL) and hasScrollToNodeAction())

    /** The settings list composes its items, the message banner on top included, only when scrolled to. */
    private fun shown(text: String) = runCatching { settingsList.performScrollToNode(hasText(text, substring = true, ignoreCase = true)) }.isSuccess

    /** The design may set a short label, such as an interval chip's, in capitals. */
    private fun press(label: String) {
        // Scrolling until the label is found is what makes a lazily composed item exist before the
        // click.
        until { shown(label) }
        // `onNodeWithText` demands exactly one match, so two visible nodes with this label would
        // fail here.
        compose.onNodeWithText(label, ignoreCase = true).performClick()
    }

    private fun ActivityScenario<MainActivity>.answerCredential() {
        lateinit var activity: MainActivity
        onActivity { activity = it }
        // The credential prompt is launched asynchronously, so this waits until it is queued
        // before taking it off the shadow's list.
        until { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        // Replying RESULT_OK with no data stands in for the user confirming their credential.
        shadowOf(activity).receiveResult(started.intent, RESULT_OK, null)
    }

    /** More → enrol the one saved service for polling behind the device credential. */
    private fun ActivityScenario<MainActivity>.enrol() {
        compose.onNodeWithTag("deck-nav-more").performClick()
        // The leading space makes the substring match the enrol control's label ending, rather
        // than other text that merely contains the words.
        until { shown(" in background") }
        compose.onNodeWithText(" in background", substring = true).performClick()
        answerCredential()
        // Enrolment is complete only once this banner appears. Callers that run a sync right after
        // rely on that.
        until { shown(" is enrolled for local background polling.") }
    }

    /** Starts the scheduled job as the platform does and waits until it reports itself finished. */
    private fun runScheduledSync() {
        // `create()` runs the service's `onCreate`, as the platform would before delivering a job.
        val service = Robolectric.buildService(BackgroundSyncJobService::class.java).create().get()
        // No scheduler delivers this job in the test, so the parameters are built by hand through
        // the framework constructor.
        val params = JobParameters(null, "", 720, null, null, null, 0, false, false, false, null, null, null)
        // `onStartJob` returns while the work keeps going. The run counts as done only when the
        // service calls `jobFinished`, which the shadow records.
        service.onStartJob(params)
        until { shadowOf(service).isJobFinished }
    }

    /**
     * Adds a job to the SABnzbd stand-in through its API, as another client would, and pauses it: a run polls only
     * what needs attention, which leaves downloading and queued jobs out.
     */
    private fun addPausedSabnzbdJob() {
        val env = LoopbackServers.env
        // Base API address with the key as a query parameter; the `mode` and its arguments are
        // appended per call.
        val api = "${env.getValue("NZB720_SABNZBD_URL")}/api?apikey=${env.getValue("NZB720_SABNZBD_API_KEY")}"
        // `nanoTime` gives each added item a distinct name, so repeated calls within one test
        // never collide.
        val added = URI("$api&mode=addurl&name=http://example.invalid/Background.Sync.${System.nanoTime()}.nzb").toURL().readText()
        // Takes the queue item id from the add response. `!!` fails the test at once if the
        // response carries no id.
        val nzo = Regex("SABnzbd_nzo_[0-9]+").find(added)!!.value
        // Pausing by that id is what turns the item into one a background run reports.
        URI("$api&mode=queue&name=pause&value=$nzo").toURL().readText()
    }

    @Test
    fun aBackgroundRunPostsAGenericNotificationForANewQueueItem() {
        // One saved service is the only one the enrol helper can act on.
        LoopbackServers.save(app, ServiceKind.SABNZBD)
        compose.launchDeck(app).use { scenario ->
            scenario.enrol()
            // The first run happens before the new item exists, so the later run has earlier state
            // to compare against.
            runScheduledSync()
            // Clears whatever the first run posted, so `single()` below sees only the second run's
            // notification.
            app.getSystemService(NotificationManager::class.java)!!.cancelAll()
            addPausedSabnzbdJob()
            runScheduledSync()
            // `single()` fails if there is no notification or more than one, which pins the run to
            // exactly one post.
            val posted = notifications.allNotifications.single()
            assertEquals("Your services have new activity.", shadowOf(posted).contentText)
        }
    }

    @Test
    fun pollingNeedsAnEnrolledServiceAndCountOnlyPreviewSaysHowManyChanged() {
        LoopbackServers.save(app, ServiceKind.SABNZBD)
        compose.launchDeck(app).use { scenario ->
            compose.onNodeWithTag("deck-nav-more").performClick()
            // Turned on before any service is enrolled, the switch has to be refused with the
            // message awaited next.
            press("Allow unattended polling")
            until { shown("Enroll at least one service below before enabling background polling.") }
            press("Count-only notification text")
            scenario.enrol()
            addPausedSabnzbdJob()
            // A single run after enrolment; count-only mode must still report at least the paused
            // item.
            runScheduledSync()
            val text = shadowOf(notifications.allNotifications.single()).contentText.toString()
            // Requires a count with no leading zero. For example "3 items changed on your
            // services." matches, while "0 items…" does not. The failure message is the actual
            // text.
            assert(Regex("[1-9][0-9]* items changed on your services.").matches(text)) { text }
        }
    }

    @Test
    fun cacheLimitsApplyAndClearingEmptiesTheEncryptedCache() {
        LoopbackServers.save(app, ServiceKind.SABNZBD)
        // Grabbed before launch so the cache can be read directly, without going through the UI.
        val repositories = app.bootstrapGraph.appGraph.repositories
        compose.launchDeck(app).use {
            // Waits for the first sync to fill the cache, so clearing it later has rows to remove.
            until { runBlocking { repositories.observeAllEntities().first() }.isNotEmpty() }
            compose.onNodeWithTag("deck-nav-more").performClick()
            press("Keep 7 days")
            until { shown("Cache limits applied") }
            // The chip's effect is checked in the persisted settings, not only in the banner.
            assertEquals(7, app.bootstrapGraph.appGraph.settingsStore.settings.value.cache.maxAgeDays)
            press("Clear encrypted cache")
            until { shown("Encrypted cache cleared;") }
            // Reads the repository's current snapshot through `first()`; it must be empty after
            // the clear.
            assertEquals(emptyList<Any>(), runBlocking { repositories.observeAllEntities().first() })
        }
    }

    @Test
    fun backgroundSyncIsScheduledWithTheChosenIntervalAndConstraints() {
        LoopbackServers.save(app, ServiceKind.SABNZBD)
        val graph = app.bootstrapGraph.appGraph
        // The schedule state the controls write to; each wait below reads its current value.
        val schedule = graph.automationScheduleStore.schedule
        compose.launchDeck(app).use { scenario ->
            // Sync needs consent to unattended polling, which enrolling the first service gives.
            scenario.enrol()
            // Scheduling is gated on this consent flag, so the schedule controls are used only
            // after it is set.
            until { graph.settingsStore.settings.value.privacy.unattendedPollingAllowed }
            // Each control copies the schedule it was drawn with, so the next tap waits for the last one to be saved.
            press("Periodic local polling")
            // Waiting between taps keeps a later control from saving a copy of a schedule that
            // lacks the earlier change.
            until { schedule.value.enabled }
            press("30m")
            until { schedule.value.intervalMinutes == 30 }
            press("Unmetered network only")
            until { schedule.value.networkRequirement == SyncNetworkRequirement.UNMETERED_NETWORK }
        }
        // Read after the scenario closes: the pending job outlives the activity and is kept by the
        // scheduler.
        val job = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs
            .single { it.service.className == BackgroundSyncJobService::class.java.name }
        // 30 minutes is 1,800,000 ms, the value the scheduler must hold for the "30m" choice.
        assertEquals(TimeUnit.MINUTES.toMillis(30), job.intervalMillis)
        // `networkType` is deprecated in newer APIs but still reflects the unmetered constraint
        // set on the job.
        @Suppress("DEPRECATION")
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.networkType)
        // The job has to be periodic and also require a battery that is not low.
        assertTrue(job.isPeriodic && job.isRequireBatteryNotLow)
    }
}
