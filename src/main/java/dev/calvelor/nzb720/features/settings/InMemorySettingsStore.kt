/*
 * Keeps settings in memory and exposes them as state flows, with one mutex serializing every
 * write. Ordinary updates reapply the committed design theme, so a transform cannot change it.
 * Theme changes go through commitDesignTheme, which runs the injected commit and publishes the
 * theme only if that commit succeeds. A second mutex rejects overlapping theme commits, and the
 * commit state flow reports saving and failure for each attempt.
 */
package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.ui.DesignTheme
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class InMemorySettingsStore(
    initial: SettingsState = SettingsState(),
    private val designCommit: suspend (DesignTheme) -> Result<Unit> = { Result.success(Unit) }
) : SettingsStore {
    private val mutableSettings = MutableStateFlow(initial)
    private val mutableSelection = MutableStateFlow(initial.designTheme)
    private val mutableDesignCommitState = MutableStateFlow<DesignThemeCommitState>(DesignThemeCommitState.Idle)
    private val commitMutex = Mutex()
    private val designFlight = Mutex()
    // Incremented once per accepted commit attempt and carried in the Saving and Failed states, so
    // observers can tell attempts apart.
    private var designAttemptId = 0L

    override val settings: StateFlow<SettingsState> = mutableSettings.asStateFlow()
    override val selection: StateFlow<DesignTheme?> = mutableSelection.asStateFlow()
    override val designCommitState: StateFlow<DesignThemeCommitState> = mutableDesignCommitState.asStateFlow()

    override suspend fun update(transform: (SettingsState) -> SettingsState) {
        commitMutex.withLock {
            // Once the lock is held, the transform and its publish run to completion even if the
            // caller is cancelled.
            withContext(NonCancellable) {
                // The design theme only changes through commitDesignTheme, so keep the committed selection.
                mutableSettings.value = transform(mutableSettings.value)
                    .copy(designTheme = mutableSelection.value)
            }
        }
    }

    override suspend fun commitDesignTheme(theme: DesignTheme): Result<Unit> {
        // Only one design change may be in flight at a time.
        if (!designFlight.tryLock()) {
            // A rejected call returns before changing any state or the attempt id.
            return Result.failure(IllegalStateException("An appearance change is already in progress"))
        }
        val attemptId = ++designAttemptId
        mutableDesignCommitState.value = DesignThemeCommitState.Saving(theme, attemptId)
        try {
            return withContext(NonCancellable) {
                val result = commitMutex.withLock {
                    // runCatching turns both a failed Result, rethrown by getOrThrow, and a thrown
                    // exception into one failure value.
                    runCatching { designCommit(theme).getOrThrow() }.onSuccess {
                        mutableSelection.value = theme
                        mutableSettings.value = mutableSettings.value.copy(designTheme = theme)
                    }
                }
                // On failure the previous selection stays and Failed records the rejected theme
                // and its attempt id; success returns the state to Idle.
                mutableDesignCommitState.value = if (result.isSuccess) DesignThemeCommitState.Idle
                else DesignThemeCommitState.Failed(theme, attemptId)
                result
            }
        } finally {
            // Released in finally, so a thrown exception cannot block later theme commits.
            designFlight.unlock()
        }
    }
}
