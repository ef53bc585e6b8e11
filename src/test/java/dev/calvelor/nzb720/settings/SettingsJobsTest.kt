/*
 * Covers the settings archive, theme persistence and the app lock from the More screen. Export and
 * import each run in a freshly launched deck. Their document streams are bound to one cache file,
 * so an import reads exactly what the export wrote. `answer` replies to the credential prompt and
 * the document picker in the order they are started, checking each intent's action. Waits allow 60
 * seconds for key derivation. On a timeout, `tap` and `reported` rethrow with the settings tree or
 * the banner text attached.
 */
package dev.calvelor.nzb720.settings

import android.app.Activity.RESULT_OK
import android.app.KeyguardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.calvelor.nzb720.LoopbackServers
import dev.calvelor.nzb720.LoopbackServers.launchDeck
import dev.calvelor.nzb720.MainActivity
import dev.calvelor.nzb720.Nzb720Application
import dev.calvelor.nzb720.StartupState
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.ui.DesignTestTags
import dev.calvelor.nzb720.core.ui.DesignTheme
import dev.calvelor.nzb720.features.settings.BootstrapSettingsStore
import dev.calvelor.nzb720.stubs.SoftwareAndroidKeyStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 3, 41 and 46 (JOBS.md) from MainActivity through More → settings. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    /**
     * A getter, so each test gets the application that Robolectric builds for it.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Nzb720Application>()
    /**
     * Re-resolved on each access, so it follows the graph the application currently holds.
     */
    private val graph get() = app.bootstrapGraph.appGraph

    @Before
    fun device() {
        // The vault and the archive need a keystore before they run.
        SoftwareAndroidKeyStore.install()
        // Export, import and the app lock all confirm the device credential, which needs a secure
        // keyguard.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    }

    // The archive's key derivation (PBKDF2, 600k rounds) takes seconds on a loaded machine.
    private fun until(check: () -> Boolean) = compose.waitUntil(60_000) { compose.waitForIdle(); check() }

    /**
     * Counts matches without asserting on them.
     */
    private fun has(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun more() {
        compose.onNodeWithTag("deck-nav-more").performClick()
        // The settings list must be composed before any scroll or tap on it.
        until { compose.onAllNodes(hasTestTag(DesignTestTags.SETTINGS_SCROLL)).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Scrolls the settings list to [text] and taps it; the design may set a label in capitals. */
    private fun tap(text: String) {
        // The inner `runCatching` turns a failed scroll into false, so `until` keeps retrying. The
        // outer one catches the timeout and rethrows it with the list's printed tree.
        runCatching { until { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, ignoreCase = true)) }.isSuccess } }
            .onFailure {
                // `Int.MAX_VALUE` prints the whole subtree, so every composed item appears in the
                // failure.
                throw AssertionError(compose.onNode(hasScrollToNodeAction()).printToString(Int.MAX_VALUE), it)
            }
        // Matches the label case-insensitively, the same way the scroll found it.
        compose.onNodeWithText(text, ignoreCase = true).performClick()
    }

    /** Waits for the settings banner to say [text]. */
    private fun reported(text: String) = runCatching {
        // Unlike `tap`, this match is case-sensitive, because the banner's full message is
        // compared.
        until { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess }
    }.getOrElse {
        // The banner is the list's first item, so scrolling to index 0 composes it before it is
        // read.
        compose.onNode(hasScrollToNodeAction()).performScrollToIndex(0)
        // Collects every message node's semantics as text for the assertion message.
        val shown = compose.onAllNodes(hasTestTag("settings-message")).fetchSemanticsNodes().map { node -> node.config.toString() }
        throw AssertionError("expected '$text', the settings say $shown", it)
    }

    private fun typePassword(text: String) {
        // The password field lives in the lazy list, so it is scrolled to before typing.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("settings-archive-password"))
        compose.onNodeWithTag("settings-archive-password").performTextInput(text)
    }

    private fun ActivityScenario<MainActivity>.activity(): MainActivity {
        lateinit var activity: MainActivity
        // `onActivity` runs its block on the main thread before returning, so the lateinit is set
        // by the next line.
        onActivity { activity = it }
        return activity
    }

    /** Answers the next activity started for a result (credential confirmation, document picker). */
    private fun MainActivity.answer(action: String, data: Intent? = null): Intent {
        // The started activity is queued asynchronously, so this waits for it first.
        until { shadowOf(this).peekNextStartedActivityForResult() != null }
        val started = shadowOf(this).nextStartedActivityForResult
        // Checked as a substring of the full intent action; the action itself is the failure
        // message.
        assertTrue(started.intent.action, started.intent.action!!.contains(action))
        // The optional data carries the picked document's URI back to the activity.
        shadowOf(this).receiveResult(started.intent, RESULT_OK, data)
        // Lets the result's effects run before the caller goes on.
        compose.waitForIdle()
        return started.intent
    }

    @Test
    fun anExportedArchiveRestoresTheServicesAndAWrongPasswordIsRefused() {
        LoopbackServers.save(app, ServiceKind.SABNZBD)
        // The file that plays the document for both pickers; export writes it and import reads it.
        val archive = File(app.cacheDir, "settings.bin")
        // The document the pickers hand back: a provider's URI whose streams are this file.
        val document = Uri.parse("content://dev.calvelor.nzb720.test.documents/settings.bin")
        /** More → settings archive → [button] with [password], unlocked, on the picked document; then [expected]. */
        fun transfer(button: String, password: String, picker: String, expected: String) = compose.launchDeck(app).use { scenario ->
            val activity = scenario.activity()
            // Every open of the URI for writing gets a new FileOutputStream on the file, which
            // truncates it.
            shadowOf(activity.contentResolver).registerOutputStreamSupplier(document) { archive.outputStream() }
            // Opens for reading get a fresh stream from the start of the same file.
            shadowOf(activity.contentResolver).registerInputStreamSupplier(document) { archive.inputStream() }
            more()
            // The password is typed before the button, which uses it.
            typePassword(password)
            tap(button)
            // The credential prompt comes first and the picker second. `answer` fails if that
            // order changes.
            activity.answer("CONFIRM_DEVICE_CREDENTIAL")
            activity.answer(picker, Intent().setData(document))
            reported(expected)
        }
        transfer("Export settings", "archive-password", "CREATE_DOCUMENT", "Settings exported.")
        // A non-empty file shows the export actually wrote the archive.
        assertTrue(archive.length() > 0)
        // As on a fresh install: no services until the archive is imported.
        runBlocking { graph.configurationStore.remove(graph.configurationStore.list().single().serviceId).getOrThrow() }
        // A wrong password must be refused with its message.
        transfer("Import settings", "wrong-password", "OPEN_DOCUMENT", "The password is wrong or the file is not a settings archive.")
        // The refused import must leave the service list empty.
        assertEquals(emptyList<ServiceKind>(), runBlocking { graph.configurationStore.list() }.map { it.kind })
        transfer("Import settings", "archive-password", "OPEN_DOCUMENT", "Settings imported.")
        // The right password brings back exactly the one exported service.
        assertEquals(listOf(ServiceKind.SABNZBD), runBlocking { graph.configurationStore.list() }.map { it.kind })
    }

    @Test
    fun aThemeChosenInSettingsIsTheLaunchThemeAfterARestart() {
        // Starts in a different theme, so the change to SOFT_UTILITY can be observed.
        compose.launchDeck(app, DesignTheme.ORBITAL_CONSOLE).use {
            more()
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag(DesignTestTags.settingsOption(DesignTheme.SOFT_UTILITY)))
            compose.onNodeWithTag(DesignTestTags.settingsOption(DesignTheme.SOFT_UTILITY)).performClick()
            // Waits until the choice is in the settings store before the deck closes.
            until { graph.settingsStore.settings.value.designTheme == DesignTheme.SOFT_UTILITY }
        }
        // A new store reads only what was persisted, as a later launch would.
        val restarted = BootstrapSettingsStore(app)
        // The snapshot is only meaningful once loading has finished.
        until { restarted.loaded.value }
        assertEquals(DesignTheme.SOFT_UTILITY, restarted.snapshot.value.designTheme)
    }

    @Test
    fun appLockTurnsOnFromSettingsAndLocksNow() {
        compose.launchDeck(app).use { scenario ->
            val activity = scenario.activity()
            more()
            // Turning the lock on while this session has not yet confirmed the credential locks
            // the app straight away.
            tap("Require device unlock")
            // The session has not confirmed the credential yet, so turning the lock on locks.
            until { activity.startupCoordinator.state.value is StartupState.RequireAppUnlock }
            // The lock screen's unlock button starts the credential confirmation answered next.
            compose.onNodeWithTag("app-lock-unlock").performClick()
            activity.answer("CONFIRM_DEVICE_CREDENTIAL")
            // The unlock counts only once the coordinator reaches Ready.
            until { activity.startupCoordinator.state.value is StartupState.Ready }
            more()
            // With the lock on, "Lock now" has to return the app to the unlock state.
            tap("Lock now")
            until { activity.startupCoordinator.state.value is StartupState.RequireAppUnlock }
        }
    }
}
