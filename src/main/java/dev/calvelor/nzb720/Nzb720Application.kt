/*
 * Application entry point that installs the startup fault gateway, builds the bootstrap graph, and
 * frees graph resources on a UI-hidden memory trim or on termination.
 */
package dev.calvelor.nzb720

import android.app.Application
import android.content.ComponentCallbacks2
import dev.calvelor.nzb720.integration.BootstrapGraph
import dev.calvelor.nzb720.startup.StartupFaultGateway

class Nzb720Application : Application() {
    /**
     * Assigned only in onCreate; the other callbacks check isInitialized before touching it.
     */
    lateinit var bootstrapGraph: BootstrapGraph
        private set

    override fun onCreate() {
        super.onCreate()
        // Installed first, so the event and the graph construction that follow already run with
        // the gateway in place.
        StartupFaultGateway.install(this)
        StartupFaultGateway.event("application_on_create")
        bootstrapGraph = BootstrapGraph(this)
        bootstrapGraph.record("application_on_create")
    }

    // Once the UI is hidden, drop cached secrets from an already created app graph.
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN && ::bootstrapGraph.isInitialized) {
            bootstrapGraph.appGraphIfCreated?.clearEphemeralSecrets()
        }
    }

    override fun onTerminate() {
        if (::bootstrapGraph.isInitialized) {
            bootstrapGraph.closeIfCreated()
        }
        super.onTerminate()
    }
}
