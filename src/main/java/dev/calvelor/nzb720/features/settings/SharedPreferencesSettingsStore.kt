/*
 * Keeps the app's local settings in a private SharedPreferences file and exposes them as
 * StateFlows that change only after a write succeeds or a snapshot is published. The preferences
 * are read once at construction into mutableSettings; after that the flows, not the file, are the
 * current state. General edits go through update, which rewrites every key except the design
 * theme. The design theme has its own path, commitDesignTheme, which writes it alone and reports
 * progress through designCommitState. commitMutex serializes every writer of the two settings
 * flows, so one change can never overwrite another with stale state.
 */
package dev.calvelor.nzb720.features.settings

import android.content.Context
import android.content.SharedPreferences
import dev.calvelor.nzb720.core.ui.DesignTheme
import dev.calvelor.nzb720.core.ui.DesignThemeSerializer
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * When bootstrapAppearanceCommit is non-null it replaces the local design theme write entirely.
 * checkedWriter is used only on the other path, and its default reports the result of a
 * synchronous commit.
 */
class SharedPreferencesSettingsStore internal constructor(
    private val preferences: SharedPreferences,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val checkedWriter: CheckedPreferenceWriter = CheckedPreferenceWriter { editor ->
        editor.commit()
    },
    private val bootstrapAppearanceCommit:
        (suspend (DesignTheme, SettingsState) -> Result<Unit>)? = null,
) : SettingsStore {
    // update, publishBootstrapAppearance and the write step of commitDesignTheme all read
    // mutableSettings and then replace it, so they must run one at a time under this lock.
    private val commitMutex = Mutex()
    // Allows only one design theme commit to be in flight at a time.
    private val designFlight = Mutex()
    // This counter is only changed after designFlight has been acquired, so two increments cannot
    // race. The resulting id tags the Saving and Failed states of one attempt.
    private var designAttemptId = 0L

    // readSettings runs synchronously on whichever thread builds the store.
    private val mutableSettings = MutableStateFlow(readSettings())
    // The selection is the only source of designTheme for update, which copies it into every state
    // it writes.
    private val mutableSelection = MutableStateFlow(mutableSettings.value.designTheme)
    private val mutableDesignCommitState =
        MutableStateFlow<DesignThemeCommitState>(DesignThemeCommitState.Idle)
    override val settings: StateFlow<SettingsState> = mutableSettings.asStateFlow()
    override val selection: StateFlow<DesignTheme?> = mutableSelection.asStateFlow()
    override val designCommitState: StateFlow<DesignThemeCommitState> =
        mutableDesignCommitState.asStateFlow()

    // Uses the application context, so the store holds no reference to a shorter-lived context.
    constructor(
        context: Context,
        ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
        checkedWriter: CheckedPreferenceWriter = CheckedPreferenceWriter { editor -> editor.commit() },
        bootstrapAppearanceCommit: (suspend (DesignTheme, SettingsState) -> Result<Unit>)? = null,
    ) : this(
        context.applicationContext.getSharedPreferences("nzb720.local.settings", Context.MODE_PRIVATE),
        ioDispatcher,
        checkedWriter,
        bootstrapAppearanceCommit
    )

    // The transform sees the latest published state and runs on ioDispatcher under the lock.
    // Because of NonCancellable, a started write finishes even if the caller is cancelled.
    // designTheme is forced back to the current selection, so a transform cannot change it. If the
    // transform throws or the commit fails, the flow keeps its old value.
    override suspend fun update(transform: (SettingsState) -> SettingsState) {
        commitMutex.withLock {
            withContext(NonCancellable + ioDispatcher) {
                val next = transform(mutableSettings.value).copy(
                    designTheme = mutableSelection.value
                )
                if (!writeSettings(next)) {
                    throw IllegalStateException("Could not persist local settings")
                }
                mutableSettings.value = next
            }
        }
    }

    // Publishes to both flows without writing to disk and leaves designCommitState unchanged. It
    // takes the lock so it cannot interleave with update.
    internal suspend fun publishBootstrapAppearance(snapshot: BootstrapSettingsSnapshot) {
        commitMutex.withLock {
            val next = mutableSettings.value.copy(
                designTheme = snapshot.designTheme,
                theme = snapshot.theme,
                dynamicColor = snapshot.dynamicColor,
                appLock = snapshot.appLock
            )
            mutableSelection.value = snapshot.designTheme
            mutableSettings.value = next
        }
    }

    // tryLock makes a second concurrent call fail at once instead of queueing behind the first.
    override suspend fun commitDesignTheme(theme: DesignTheme): Result<Unit> {
        if (!designFlight.tryLock()) {
            return Result.failure(IllegalStateException("An appearance change is already in progress"))
        }
        designAttemptId += 1
        val id = designAttemptId
        // Saving is visible before the write starts, even while the write is still waiting for
        // commitMutex.
        mutableDesignCommitState.value = DesignThemeCommitState.Saving(theme, id)
        // The write, the final state update and the unlock in finally all run even if the caller
        // is cancelled midway.
        return withContext(NonCancellable) {
            try {
                commitMutex.withLock {
                    withContext(ioDispatcher) {
                        // A failure from either persistence path is captured as a failed Result
                        // before the flows are touched, so the flows change only after a
                        // successful write.
                        runCatching {
                            val currentSettings = mutableSettings.value
                            // With a callback, persistence is delegated to it, along with the
                            // current settings. A Result.failure from it is rethrown by getOrThrow
                            // and ends as Failed.
                            bootstrapAppearanceCommit?.let { commit ->
                                commit(theme, currentSettings).getOrThrow()
                            } ?: run {
                                // A false return from the writer makes check throw an
                                // IllegalStateException, which runCatching turns into a failure.
                                check(
                                    checkedWriter.commit(
                                        preferences.edit().putString(
                                            "design_theme_id_v1",
                                            DesignThemeSerializer.encode(theme)
                                        )
                                    )
                                ) {
                                    "Could not persist local appearance"
                                }
                            }
                            // Both flows are set together, so selection and settings.designTheme
                            // agree and later update calls keep this theme.
                            mutableSelection.value = theme
                            mutableSettings.value = currentSettings.copy(designTheme = theme)
                        }
                    }
                }.also { result ->
                    mutableDesignCommitState.value = if (result.isSuccess) {
                        DesignThemeCommitState.Idle
                    } else {
                        // The Failed state carries the same id as the Saving state of this
                        // attempt.
                        DesignThemeCommitState.Failed(theme, id)
                    }
                }
            } finally {
                // Release the flight on every path so a later commit can start.
                designFlight.unlock()
            }
        }
    }

    // Invalid stored values fall back instead of failing. Unknown enum names are dropped or
    // replaced by defaults. A timeout outside SUPPORTED_TIMEOUT_SECONDS becomes 30. Cache values
    // are clamped: a stored size of 4096 reads as 2048, and an age of 0 reads as 1.
    private fun readSettings(): SettingsState {
        // A missing key yields an empty list, and unknown card names are skipped.
        val requestedVisible = preferences.getStringSet(KEY_DASHBOARD_VISIBLE, null)
            ?.mapNotNull { dashboardCardOrNull(it) }
            .orEmpty()
        // The order is stored as comma-joined names. "X,Y" splits into two lookups, and any name
        // that fails to parse is dropped.
        val requestedOrder = preferences
            .getString(KEY_DASHBOARD_ORDER, null)
            ?.split(',')
            ?.mapNotNull { dashboardCardOrNull(it) }
            .orEmpty()
        // Only the normalized result is used, not the raw lists read above.
        val dashboard = normalizeDashboardPreferences(requestedVisible, requestedOrder)
        val visible = dashboard.visibleCards
        val order = dashboard.order
        // This key must match the one written in commitDesignTheme. writeSettings never writes it.
        val designTheme = decodeDesignThemeSelection(
            preferences.getString("design_theme_id_v1", null)
        )
        return SettingsState(
            designTheme = designTheme,
            theme = preferences.getString(KEY_THEME, null)?.let { themeOrNull(it) } ?: ThemePreference.SYSTEM,
            dynamicColor = preferences.getBoolean(KEY_DYNAMIC_COLOR, true),
            dashboard = DashboardPreferences(visible, order),
            privacy = PrivacySettings(
                notificationPreview = preferences.getString(KEY_NOTIFICATION_PREVIEW, null)
                    ?.let { notificationPreviewOrNull(it) } ?: NotificationPreview.GENERIC,
                unattendedPollingAllowed = preferences.getBoolean(KEY_UNATTENDED_POLLING, false)
            ),
            appLock = AppLockSettings(
                enabled = preferences.getBoolean(KEY_APP_LOCK_ENABLED, false),
                timeoutSeconds = preferences.getInt(KEY_APP_LOCK_TIMEOUT_SECONDS, 30)
                    .takeIf { it in AppLockSettings.SUPPORTED_TIMEOUT_SECONDS } ?: 30
            ),
            cache = CacheSettings(
                maxAgeDays = preferences.getInt(KEY_CACHE_AGE_DAYS, 14)
                    .coerceIn(1, 90),
                maxSizeMegabytes = preferences.getInt(KEY_CACHE_SIZE_MB, 256)
                    .coerceIn(32, 2_048),
                cacheArtworkOnMeteredNetwork = preferences.getBoolean(KEY_METERED_ARTWORK, false)
            )
        )
    }

    // All fields except the design theme are written in one editor with a synchronous commit. Its
    // Boolean result decides whether update throws.
    private fun writeSettings(settings: SettingsState): Boolean {
        val saved = preferences.edit().apply {
            putString(KEY_THEME, settings.theme.name)
            putBoolean(KEY_DYNAMIC_COLOR, settings.dynamicColor)
            // A set loses ordering, which is why the order is stored separately under its own key.
            putStringSet(
                KEY_DASHBOARD_VISIBLE,
                settings.dashboard.visibleCards.map(DashboardCard::name).toSet()
            )
            // This must stay in the comma format that readSettings splits on.
            putString(KEY_DASHBOARD_ORDER, settings.dashboard.order.joinToString(",") { it.name })
            putString(KEY_NOTIFICATION_PREVIEW, settings.privacy.notificationPreview.name)
            putBoolean(KEY_UNATTENDED_POLLING, settings.privacy.unattendedPollingAllowed)
            putBoolean(KEY_APP_LOCK_ENABLED, settings.appLock.enabled)
            putInt(KEY_APP_LOCK_TIMEOUT_SECONDS, settings.appLock.timeoutSeconds)
            putInt(KEY_CACHE_AGE_DAYS, settings.cache.maxAgeDays)
            putInt(KEY_CACHE_SIZE_MB, settings.cache.maxSizeMegabytes)
            putBoolean(KEY_METERED_ARTWORK, settings.cache.cacheArtworkOnMeteredNetwork)
        }.commit()
        return saved
    }

    // readSettings and writeSettings share these keys, so renaming one orphans the values already
    // stored. The helpers return null for unknown names instead of letting valueOf throw.
    private companion object {
        const val KEY_THEME = "theme"
        const val KEY_DYNAMIC_COLOR = "dynamic_color"
        const val KEY_DASHBOARD_VISIBLE = "dashboard_visible"
        const val KEY_DASHBOARD_ORDER = "dashboard_order"
        const val KEY_NOTIFICATION_PREVIEW = "notification_preview"
        const val KEY_UNATTENDED_POLLING = "unattended_polling"
        const val KEY_APP_LOCK_ENABLED = "app_lock_enabled"
        const val KEY_APP_LOCK_TIMEOUT_SECONDS = "app_lock_timeout_seconds"
        const val KEY_CACHE_AGE_DAYS = "cache_age_days"
        const val KEY_CACHE_SIZE_MB = "cache_size_mb"
        const val KEY_METERED_ARTWORK = "metered_artwork"

        fun dashboardCardOrNull(value: String): DashboardCard? =
            runCatching { DashboardCard.valueOf(value) }.getOrNull()

        fun themeOrNull(value: String): ThemePreference? =
            runCatching { ThemePreference.valueOf(value) }.getOrNull()

        fun notificationPreviewOrNull(value: String): NotificationPreview? =
            runCatching { NotificationPreview.valueOf(value) }.getOrNull()
    }
}
