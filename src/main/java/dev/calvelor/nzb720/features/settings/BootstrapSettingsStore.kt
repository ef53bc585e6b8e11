/*
 * Reads and writes the theme, dynamic colour and app-lock settings straight from
 * SharedPreferences, so startup can use them early. Loading runs once, in the background from
 * init. Until it finishes, snapshot holds the BootstrapSettingsSnapshot defaults and loaded is
 * false. Every commit waits for that load and writes under the same mutex. It updates snapshot
 * only after commit() returns true, so snapshot never shows a value that was not persisted.
 */
package dev.calvelor.nzb720.features.settings

import android.content.Context
import android.content.SharedPreferences
import dev.calvelor.nzb720.core.ui.DesignTheme
import dev.calvelor.nzb720.core.ui.DesignThemeSerializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The appearance and app-lock values that startup needs before the operational graph exists.
 * They live in the same preferences file and under the same keys as [SharedPreferencesSettingsStore],
 * so both stores read one persisted truth.
 */
class BootstrapSettingsStore(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(DesignThemePreferences.FILE_NAME, Context.MODE_PRIVATE)
    /**
     * The mutex serialises the initial read against commits, and commits against each other.
     */
    private val commitMutex = Mutex()
    private val mutableSnapshot = MutableStateFlow(BootstrapSettingsSnapshot())
    private val mutableLoaded = MutableStateFlow(false)

    /** Holds the defaults until [loaded] turns true. */
    val snapshot: StateFlow<BootstrapSettingsSnapshot> = mutableSnapshot.asStateFlow()
    val loaded: StateFlow<Boolean> = mutableLoaded.asStateFlow()

    init {
        // The first read of a preferences file touches disk, so it stays off the caller's thread.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // loaded turns true only while the lock is still held, so a waiting commit cannot
            // start writing until the read has been published.
            commitMutex.withLock {
                mutableSnapshot.value = read()
                mutableLoaded.value = true
            }
        }
    }

    suspend fun commitAppearance(
        designTheme: DesignTheme,
        appTheme: ThemePreference,
        dynamicColor: Boolean,
    ): Result<Unit> = commit({ it.copy(designTheme = designTheme, theme = appTheme, dynamicColor = dynamicColor) }) {
        // The design theme is encoded by DesignThemeSerializer under the key shared with
        // DesignThemePreferences.
        putString(DesignThemePreferences.KEY, DesignThemeSerializer.encode(designTheme))
        putString(KEY_THEME, appTheme.name)
        putBoolean(KEY_DYNAMIC_COLOR, dynamicColor)
    }

    suspend fun commitAppLock(appLock: AppLockSettings): Result<Unit> =
        commit({ it.copy(appLock = appLock) }) {
            putBoolean(KEY_APP_LOCK_ENABLED, appLock.enabled)
            putInt(KEY_APP_LOCK_TIMEOUT_SECONDS, appLock.timeoutSeconds)
        }

    /**
     * Waits for the initial load so it cannot overwrite a newer commit, and publishes only after
     * the synchronous write reports success.
     */
    private suspend fun commit(
        transform: (BootstrapSettingsSnapshot) -> BootstrapSettingsSnapshot,
        write: SharedPreferences.Editor.() -> Unit,
    ): Result<Unit> {
        // Suspends until the initial load has finished; once loaded is true it returns at once.
        loaded.first { it }
        // NonCancellable means that, once started, a caller's cancellation cannot stop a write
        // halfway and leave disk and snapshot out of step.
        return withContext(NonCancellable + Dispatchers.IO) {
            commitMutex.withLock {
                runCatching {
                    // commit() writes synchronously and returns false on failure; check then
                    // throws, runCatching turns that into a failed Result, and snapshot stays
                    // unchanged.
                    check(preferences.edit().apply(write).commit()) { "Could not persist local settings" }
                    // The transform is applied to the current snapshot under the lock, so two
                    // commits that touch different fields both land.
                    mutableSnapshot.value = transform(mutableSnapshot.value)
                }
            }
        }
    }

    private fun read(): BootstrapSettingsSnapshot = BootstrapSettingsSnapshot(
        designTheme = decodeDesignThemeSelection(preferences.getString(DesignThemePreferences.KEY, null)),
        theme = preferences.getString(KEY_THEME, null)
            ?.let { runCatching { ThemePreference.valueOf(it) }.getOrNull() } ?: ThemePreference.SYSTEM,
        dynamicColor = preferences.getBoolean(KEY_DYNAMIC_COLOR, true),
        appLock = AppLockSettings(
            enabled = preferences.getBoolean(KEY_APP_LOCK_ENABLED, false),
            timeoutSeconds = preferences.getInt(KEY_APP_LOCK_TIMEOUT_SECONDS, 30)
                .takeIf { it in AppLockSettings.SUPPORTED_TIMEOUT_SECONDS } ?: 30,
        ),
    )

    private companion object {
        const val KEY_THEME = "theme"
        const val KEY_DYNAMIC_COLOR = "dynamic_color"
        const val KEY_APP_LOCK_ENABLED = "app_lock_enabled"
        const val KEY_APP_LOCK_TIMEOUT_SECONDS = "app_lock_timeout_seconds"
    }
}
