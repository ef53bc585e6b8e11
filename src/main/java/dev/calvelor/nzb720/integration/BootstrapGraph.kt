/*
 * Holds process-wide startup state: a launch identifier, a bounded timing trace, and lazily built
 * settings, database, repository, app graph and UI dependencies. Each lazy value is synchronized,
 * so concurrent first reads build one instance. The IfCreated accessors and closeIfCreated inspect
 * or close only what was already built, without building anything new.
 */
package dev.calvelor.nzb720.integration

import android.content.Context
import android.os.Process
import android.os.SystemClock
import dev.calvelor.nzb720.core.storage.presentation.PresentationDatabase
import dev.calvelor.nzb720.core.storage.presentation.PresentationRepository
import dev.calvelor.nzb720.features.settings.BootstrapSettingsStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Small process-level handle that records startup timing events and creates its dependencies
 * lazily.
 */
class BootstrapGraph(context: Context) {
    private val applicationContext = context.applicationContext
    /** Identifies this process launch by process id and elapsed realtime at construction. */
    val processLaunchEpoch: String = "${Process.myPid()}-${SystemClock.elapsedRealtimeNanos()}"

    private val mutableTimingTrace = MutableStateFlow<List<AppStartupTraceEvent>>(emptyList())

    val timingTrace: StateFlow<List<AppStartupTraceEvent>> = mutableTimingTrace.asStateFlow()

    private val bootstrapSettingsDelegate = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        BootstrapSettingsStore(applicationContext)
    }
    val bootstrapSettings: BootstrapSettingsStore by bootstrapSettingsDelegate

    /**
     * AppGraph is built on this graph's database, which this graph closes, so AppGraph does not own it.
     */
    private val appGraphDelegate = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Reading bootstrapSettings here builds the settings store if nothing has built it yet.
        AppGraph(
            context = applicationContext,
            // Passed as a provider, so the database is resolved only when it is asked for.
            presentationDatabaseFactory = { presentationDatabase },
            ownsPresentationDatabase = false,
            processLaunchEpoch = processLaunchEpoch,
            bootstrapSettingsStore = bootstrapSettings,
        )
    }
    val appGraph: AppGraph by appGraphDelegate

    private val presentationDatabaseDelegate = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        PresentationDatabase.create(applicationContext)
    }
    val presentationDatabase: PresentationDatabase by presentationDatabaseDelegate

    private val presentationRepositoryDelegate = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Both DAOs come from the shared database, so building the repository also forces the
        // database to be created.
        PresentationRepository(
            configuration = presentationDatabase.configurationDao(),
            snapshots = presentationDatabase.snapshotDao(),
        )
    }
    val presentationRepository: PresentationRepository by presentationRepositoryDelegate

    /**
     * Checks the delegate instead of the property, because reading appGraph would build it.
     */
    val appGraphIfCreated: AppGraph?
        get() = if (appGraphDelegate.isInitialized()) appGraph else null

    private val operationalUiDelegate = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        OperationalUiDependencies(appGraph)
    }
    val operationalUi: OperationalUiDependencies by operationalUiDelegate

    val operationalUiIfCreated: OperationalUiDependencies?
        get() = if (operationalUiDelegate.isInitialized()) operationalUi else null

    /**
     * The timestamp and thread name are taken when record is called, on the caller's thread.
     */
    fun record(name: String, attributes: Map<String, String> = emptyMap()) {
        val event = AppStartupTraceEvent(
            name = name,
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos(),
            threadName = Thread.currentThread().name,
            attributes = attributes,
        )
        // The lock makes read, append and write one step, so two threads recording at once cannot
        // each read the same list and lose an event.
        synchronized(mutableTimingTrace) {
            // With 64 events stored, appending a 65th drops the oldest.
            mutableTimingTrace.value = (mutableTimingTrace.value + event).takeLast(MAX_TRACE_EVENTS)
        }
    }

    fun closeIfCreated() {
        // The app graph closes before the database it uses, so it is never left holding a closed
        // database.
        appGraphIfCreated?.close()
        // The isInitialized check avoids creating a database only to close it.
        if (presentationDatabaseDelegate.isInitialized()) presentationDatabase.close()
    }

    private companion object {
        const val MAX_TRACE_EVENTS = 64
    }
}
