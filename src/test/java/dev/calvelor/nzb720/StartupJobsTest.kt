/*
 * Drives the app's startup through MainActivity under Robolectric. The tests cover the first-run
 * choice and its persistence, and app lock at start, after a timeout and on demand. They also
 * cover sensitive-operation confirmation, migration failure and retry, the cached shell shown
 * before the operational graph is ready, and foreground refresh with memory trimming. Each test
 * seeds settings or databases before launch, then polls the compose tree or the coordinator's
 * state through until and waitFor. Device-credential prompts are answered by intercepting the
 * intent the activity started for a result.
 */
package dev.calvelor.nzb720

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.KeyguardManager
import android.content.ComponentCallbacks2
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.security.SecretPurpose
import dev.calvelor.nzb720.core.storage.presentation.ServicePublicEntity
import dev.calvelor.nzb720.core.ui.DesignTestTags
import dev.calvelor.nzb720.core.ui.DesignTheme
import dev.calvelor.nzb720.features.settings.AppLockSettings
import dev.calvelor.nzb720.features.settings.BootstrapSettingsStore
import dev.calvelor.nzb720.features.settings.CredentialDraft
import dev.calvelor.nzb720.features.settings.EndpointDraft
import dev.calvelor.nzb720.features.settings.ServiceSetupDraft
import dev.calvelor.nzb720.features.settings.ServiceSetupResult
import dev.calvelor.nzb720.features.settings.SettingsTransferResult
import dev.calvelor.nzb720.features.settings.ThemePreference
import dev.calvelor.nzb720.integration.OperationalGraphReadiness
import dev.calvelor.nzb720.stubs.SoftwareAndroidKeyStore
import java.io.ByteArrayOutputStream
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1-7 (JOBS.md) from the program's start: the manifest's Application, then MainActivity. */
@RunWith(RobolectricTestRunner::class)
class StartupJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Nzb720Application>()
    private val graph get() = app.bootstrapGraph

    @Before
    fun device() {
        SoftwareAndroidKeyStore.install()
        // The device is reported as secure for every test, so the credential prompts below have a
        // device credential to confirm.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    }

    /**
     * Readiness launches the widget and cache refreshes on the graph's scope without waiting; they get a moment to
     * finish before the test's databases close, or they fail in the next test's time.
     */
    @After
    fun letReadinessRefreshesFinish() = Thread.sleep(1_500)

    /**
     * Settings are committed before launch, so the activity reads them at start. With no design
     * the first-run chooser shows, and appLock turns the lock on before the first frame.
     */
    private fun launch(design: DesignTheme? = null, appLock: Boolean = false): ActivityScenario<MainActivity> {
        runBlocking {
            design?.let { graph.bootstrapSettings.commitAppearance(it, ThemePreference.SYSTEM, true) }
            if (appLock) graph.bootstrapSettings.commitAppLock(AppLockSettings(enabled = true))
        }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    private fun ActivityScenario<MainActivity>.activity(): MainActivity {
        // onActivity runs its block on the main thread before returning, so the lateinit is set by
        // the time it is read.
        lateinit var activity: MainActivity
        onActivity { activity = it }
        return activity
    }

    /**
     * Each poll first idles compose and the main looper, then checks; it times out after 10 s.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); check() }

    private fun waitFor(tag: String) = until { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    private val MainActivity.state get() = startupCoordinator.state.value

    /** Answers the device-credential confirmation that the activity started for a result. */
    private fun MainActivity.answerCredential(resultCode: Int) {
        // The prompt is started asynchronously, so the wait lasts until one is pending.
        // nextStartedActivityForResult also removes it, so one call answers exactly one prompt.
        until { shadowOf(this).peekNextStartedActivityForResult() != null }
        val started = shadowOf(this).nextStartedActivityForResult
        assertTrue(started.intent.action!!.contains("CONFIRM_DEVICE_CREDENTIAL"))
        // Delivers the code with no data intent. The idle that follows lets the startup state
        // react before the caller asserts.
        shadowOf(this).receiveResult(started.intent, resultCode, null)
        compose.waitForIdle()
    }

    @Test
    fun firstStartShowsTheChooserAndTheChoicePersists() {
        launch().use {
            waitFor(DesignTestTags.CHOOSER)
            compose.onNodeWithTag(DesignTestTags.startupOption(DesignTheme.SOFT_UTILITY)).performScrollTo().performClick()
            compose.onNodeWithTag(DesignTestTags.CONFIRM).performScrollTo().performClick()
            waitFor("presentation-shell")
        }
        // A fresh store reads the persisted settings, which shows the choice was written rather
        // than only held in memory.
        val restarted = BootstrapSettingsStore(app)
        until { restarted.loaded.value }
        assertEquals(DesignTheme.SOFT_UTILITY, restarted.snapshot.value.designTheme)
        // No design argument this time, so the persisted choice alone must carry startup past the
        // chooser.
        launch().use { scenario ->
            val activity = scenario.activity()
            until { activity.state != StartupState.Loading }
            assertTrue(activity.state == StartupState.AwaitingShell || activity.state is StartupState.Ready)
        }
    }

    @Test
    fun appLockAsksForTheDeviceCredentialAtStartAndAfterTheTimeout() {
        launch(DesignTheme.ORBITAL_CONSOLE, appLock = true).use { scenario ->
            val activity = scenario.activity()
            waitFor("app-lock-gate")
            compose.onNodeWithTag("app-lock-unlock").performClick()
            // A cancel keeps the activity locked and shows the cancellation message; the unlock
            // button stays available for another try.
            activity.answerCredential(RESULT_CANCELED)
            assertTrue(activity.state is StartupState.RequireAppUnlock)
            compose.onNodeWithText("Authentication was cancelled", substring = true).assertExists()
            compose.onNodeWithTag("app-lock-unlock").performClick()
            activity.answerCredential(RESULT_OK)
            waitFor("presentation-shell")
            // A return within the 30 s timeout stays unlocked; one after it asks again.
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            assertFalse(activity.state is StartupState.RequireAppUnlock)
            scenario.moveToState(Lifecycle.State.CREATED)
            // Advances the paused main looper's clock by exactly 30 s while the activity is
            // stopped. Reaching the timeout itself already counts as expired.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
            scenario.moveToState(Lifecycle.State.RESUMED)
            waitFor("app-lock-gate")
        }
    }

    @Test
    fun appLockTurnsOnAndOffAndLocksNow() {
        launch(DesignTheme.PRINTED_CONTROL_SHEET).use { scenario ->
            val activity = scenario.activity()
            until { activity.state is StartupState.Ready }
            runBlocking { graph.appGraph.commitAppLock(AppLockSettings(enabled = true)) }
            // The session has not confirmed the credential yet, so turning the lock on locks.
            waitFor("app-lock-gate")
            compose.onNodeWithTag("app-lock-unlock").performClick()
            activity.answerCredential(RESULT_OK)
            until { activity.state is StartupState.Ready }
            // LockAppRef locks at once, with no timeout, so the gate shows again.
            LockAppRef(activity)()
            waitFor("app-lock-gate")
            // Turning the lock off releases the gate without any credential answer.
            runBlocking { graph.appGraph.commitAppLock(AppLockSettings(enabled = false)) }
            until { activity.state is StartupState.Ready }
        }
    }

    @Test
    fun aSensitiveOperationAsksAgainAndGoesOnOnlyWhenGranted() {
        launch(DesignTheme.SOFT_UTILITY).use { scenario ->
            val activity = scenario.activity()
            until { activity.state is StartupState.Ready }
            var unlocked = 0
            val requestUnlock = RequestSensitiveUnlockRef(activity)
            // The callback must not run on a cancel. The second request, once confirmed, runs it
            // exactly once but asynchronously, hence the wait.
            requestUnlock { unlocked++ }
            activity.answerCredential(RESULT_CANCELED)
            assertEquals(0, unlocked)
            requestUnlock { unlocked++ }
            activity.answerCredential(RESULT_OK)
            until { unlocked == 1 }
        }
        // A sensitive request restored while the app is locked waits behind the unlock asked after it.
        val restored = AuthorizationRequest.SensitiveSettingsOperation("restored", "export")
        val unlock = AuthorizationRequest.AppUnlock("unlock")
        // Built directly and reduced without any activity: inputs loaded, unlock required, and the
        // restored request already queued. The expected effect list holds only the unlock launch.
        val locked = StartupMachine(inputsLoaded = true, designTheme = DesignTheme.SOFT_UTILITY, appUnlockRequired = true, authorizationQueue = listOf(restored))
        assertEquals(listOf(StartupEffect.LaunchAuthorization(unlock)), reduceStartup(locked, StartupEvent.AuthorizationQueued(unlock)).effects)
    }

    @Test
    fun aFailedStartupMigrationOffersRetry() {
        // A legacy database written by a newer version cannot be opened, so the migration fails.
        app.getDatabasePath("nzb720.db").parentFile!!.mkdirs()
        // The parent directory is made first because openOrCreateDatabase does not create it.
        // Setting version writes SQLite's user_version, here 99.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("nzb720.db"), null).use { it.version = 99 }
        launch(DesignTheme.ORBITAL_CONSOLE).use { scenario ->
            val activity = scenario.activity()
            waitFor("startup-migration-recovery")
            // Deleting the bad file before retrying lets the second attempt start from an empty
            // database.
            app.deleteDatabase("nzb720.db")
            compose.onNodeWithText("Try again").performClick()
            until { activity.startupCoordinator.maintenance.value == StartupMaintenanceState.Complete }
            waitFor("deck-nav-host")
        }
    }

    @Test
    fun theCachedShellShowsBeforeTheOperationalGraphIsReady() {
        runBlocking {
            // Seeded before launch, so the shell can only take these rows from the presentation
            // cache.
            graph.presentationDatabase.configurationDao().upsertService(
                ServicePublicEntity("svc-1", "SABNZBD", "Cached SAB", true, "OK", "g1", false, null, null, "f1"),
            )
            // A second service of the same kind and name gets its own row.
            graph.presentationDatabase.configurationDao().upsertService(
                ServicePublicEntity("svc-2", "SABNZBD", "Cached SAB", true, "OK", "g1", false, null, null, "f1"),
            )
        }
        launch(DesignTheme.ORBITAL_CONSOLE).use {
            var readyWhenShown: Boolean? = null
            until {
                // The two rows must show as two separate nodes with the same text.
                val shown = compose.onAllNodes(hasText("SABNZBD: Cached SAB")).fetchSemanticsNodes().size == 2
                // Recorded at the moment the rows first appear. A graph not yet created gives
                // null, and null is not Ready, so that also counts as false.
                if (shown) readyWhenShown = graph.appGraphIfCreated?.operationalReadiness?.value is OperationalGraphReadiness.Ready
                shown
            }
            assertEquals(false, readyWhenShown)
            // The deck still arrives afterwards, once startup goes on.
            waitFor("deck-nav-host")
        }
    }

    @Test
    fun foregroundRefreshFollowsResumeAndStopAndTrimmingDropsSecrets() {
        launch(DesignTheme.ORBITAL_CONSOLE).use { scenario ->
            val activity = scenario.activity()
            // Waits for maintenance, so the save below runs against a finished startup.
            until { activity.startupCoordinator.maintenance.value == StartupMaintenanceState.Complete }
            val appGraph = graph.appGraph
            // A service saved while the app is stopped is not refreshed until the app resumes.
            scenario.moveToState(Lifecycle.State.CREATED)
            val service = ServiceId("sab-1")
            val saved = runBlocking {
                // Saved through the app's own setup path while the activity is only CREATED.
                appGraph.connectionSetup.save(
                    ServiceSetupDraft(service, ServiceKind.SABNZBD, endpoint = EndpointDraft(EndpointId("sab-1-primary"), "https://127.0.0.1:9")),
                    listOf(CredentialDraft(SecretPurpose.API_KEY, "sab-key".toByteArray())),
                )
            }
            assertTrue(saved is ServiceSetupResult.Saved)
            // Idles first, so any refresh triggered by the save has had its chance before the
            // negative check.
            compose.waitForIdle()
            assertFalse(service in appGraph.credentialCapabilities.value)
            scenario.moveToState(Lifecycle.State.RESUMED)
            // Resuming triggers the refresh that adds the service's credential capabilities.
            until { service in appGraph.credentialCapabilities.value }

            // The settings-transfer grant is given, then UI_HIDDEN trimming runs. The export that
            // follows must ask for authorization again, so trimming dropped the grant.
            appGraph.grantSettingsTransferAuthorization()
            app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
            val export = runBlocking { appGraph.settingsTransfer.exportTo(ByteArrayOutputStream(), "password".toCharArray()) }
            assertEquals(SettingsTransferResult.AuthorizationRequired, export)
        }
    }
}
